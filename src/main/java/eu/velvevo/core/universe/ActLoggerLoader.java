package eu.velvevo.core.universe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.xml.sax.Attributes;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.actlog.json.ActLoggerJsonFinal;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.chars.IClob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;

/**
 * Gives the universe its activity logger: an ActLoggerJsonFinal that appends each entry, a JSON
 * object a line, to the file of the setting "velvevo.actLogFile" (target/actlog.json by default).
 */
public class ActLoggerLoader extends UniverseSubLoaderBase {

  public static final String PROP_actLogFile = "velvevo.actLogFile";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element is read; children are not handled.
    if (!isRootElt()) return false;
    ActLoggerJsonFinal vLogger = new ActLoggerJsonFinal();
    // A relative path resolves against the working directory.
    vLogger.setOutput(new FileOutput(Paths.get(System.getProperty(PROP_actLogFile, "target/actlog.json"))));
    // The logger is started before the universe gets it, so no entry reaches a logger that has not
    // started.
    vLogger.startActLogger();
    fUniverse.setActLogger(vLogger);
    return true;
  }

  /**
   * Ends each entry and appends it to a file, opened for that entry only: there is nothing to
   * start or stop.
   */
  public static class FileOutput implements ActLoggerJsonFinal.IActLogJsonOutput {

    protected final Path fFile;

    public FileOutput(Path pFile) {
      // The path is made absolute so that getParent is never null; a bare name like "actlog.json"
      // has no parent.
      fFile = pFile.toAbsolutePath();
    }

    @Override
    public synchronized void writeEntryLog(IActLogType pType, IClob pClob, IJsonSerializer pJson) {
      // The entry's JSON object is closed here, before the clob is written out.
      pJson.endObject();
      try {
        // This is done each time in case the folder has gone; a folder that already exists is no
        // error.
        Files.createDirectories(fFile.getParent());
        Files.writeString(fFile, pClob + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException e) {
        // A failure is logged, not thrown, so the activity being logged does not fail because of
        // it.
        LogMgr.publishException(e, "Writing the activity log '%s' failed.", fFile);
      }
    }

    @Override
    public void startActLogger() {
    }

    @Override
    public void stopActLogger() {
    }
  }
}
