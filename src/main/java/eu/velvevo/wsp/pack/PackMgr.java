/*
 * Stores workspace packs as files named after their code in one folder. installPack copies the
 * stream to a temp file in that folder, reads the code from the zip's pack.properties, checks it,
 * then moves the temp file onto "<code>.wsppack". getPack and listAllPacks turn existing files
 * back into Pack objects, whose install date is the file's modification time. The folder is
 * created on the first install; until then listing gives an empty list.
 */
package eu.velvevo.wsp.pack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collections.IPredicate;

/**
 * Packs kept as files "&lt;code&gt;.wsppack" in a folder. A pack is a zip archive whose entry
 * "pack.properties" gives its code (property "code"); the file is kept as it was sent.
 */
public class PackMgr implements IPackMgr {

  public static final String EXT_pack = ".wsppack";
  public static final String ENTRY_props = "pack.properties";
  public static final String PROP_code = "code";

  /** Codes are file names: letters, digits, '_', '-' and '.'. */
  protected static final String CODE_PATTERN = "[\\w.-]+";

  protected final Path fFolder;

  public PackMgr(Path pFolder) {
    fFolder = pFolder;
  }

  @Override
  public IPack getPack(String pCode) throws IOException {
    // The pattern limits a code to a single file name. A null code, or one holding '/' such as
    // "a/b", gives null without touching the disk.
    if (pCode == null || !pCode.matches(CODE_PATTERN)) return null;
    Path vFile = fFolder.resolve(pCode + EXT_pack);
    return Files.isRegularFile(vFile) ? new Pack(pCode, vFile) : null;
  }

  @Override
  public IPack installPack(InputStream pStream, boolean pReplace) throws IOException {
    Files.createDirectories(fFolder);
    // The temp file is made in the target folder so that the final move stays inside that folder.
    Path vTmp = Files.createTempFile(fFolder, "install", ".tmp");
    try {
      Files.copy(pStream, vTmp, StandardCopyOption.REPLACE_EXISTING);
      String vCode;
      // A stream that is not a zip makes ZipFile throw. The finally block still deletes the temp
      // file.
      try (ZipFile vZip = new ZipFile(vTmp.toFile())) {
        ZipEntry vEntry = vZip.getEntry(ENTRY_props);
        if (vEntry == null) throw LogMgr.newException("The pack has no entry '%s'.", ENTRY_props);
        Properties vProps = new Properties();
        try (InputStream vIn = vZip.getInputStream(vEntry)) {
          vProps.load(vIn);
        }
        vCode = vProps.getProperty(PROP_code);
      }
      if (vCode == null || !vCode.matches(CODE_PATTERN)) throw LogMgr.newException("Invalid pack code '%s'.", vCode);
      Path vFile = fFolder.resolve(vCode + EXT_pack);
      // With pReplace true, an existing pack of the same code is overwritten by the move.
      if (!pReplace && Files.exists(vFile)) throw LogMgr.newException("The pack '%s' is already installed.", vCode);
      Files.move(vTmp, vFile, StandardCopyOption.REPLACE_EXISTING);
      return new Pack(vCode, vFile);
    } finally {
      // After a successful move the temp file is gone and this does nothing. After any failure it
      // removes the partial copy.
      Files.deleteIfExists(vTmp);
    }
  }

  @Override
  public void uninstallPack(IPack pPack) throws IOException {
    Files.deleteIfExists(pPack.getSourceFile());
  }

  @Override
  public List<IPack> listAllPacks(IPredicate<IPack> pFilter) throws IOException {
    List<IPack> vPacks = new ArrayList<IPack>();
    if (!Files.isDirectory(fFolder)) return vPacks;
    try (DirectoryStream<Path> vFiles = Files.newDirectoryStream(fFolder, "*" + EXT_pack)) {
      for (Path vFile : vFiles) {
        String vName = vFile.getFileName().toString();
        // The code is the file name without ".wsppack", so "docs.wsppack" gives "docs". It is not
        // checked against CODE_PATTERN.
        IPack vPack = new Pack(vName.substring(0, vName.length() - EXT_pack.length()), vFile);
        if (pFilter == null || pFilter.match(vPack)) vPacks.add(vPack);
      }
    }
    // Sorted after filtering, by code in natural String order.
    vPacks.sort(Comparator.comparing(IPack::getCodePack));
    return vPacks;
  }

  /**
   * A pack file; its install date is the date of the file. Written in JSON as {"code", "installDate"}.
   */
  public static class Pack implements IPack {

    protected final String fCode;
    protected final Path fFile;
    protected final long fInstallDate;

    /**
     * Reads the file date at once, so the constructor throws IOException when the file is gone.
     */
    public Pack(String pCode, Path pFile) throws IOException {
      fCode = pCode;
      fFile = pFile;
      fInstallDate = Files.getLastModifiedTime(pFile).toMillis();
    }

    @Override
    public String getCodePack() {
      return fCode;
    }

    @Override
    public Path getSourceFile() {
      return fFile;
    }

    @Override
    public long getInstallDate() {
      return fInstallDate;
    }

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.startObject();
      pJson.key("code").valString(fCode);
      pJson.key("installDate").valNumber(fInstallDate);
      pJson.endObject();
    }
  }
}
