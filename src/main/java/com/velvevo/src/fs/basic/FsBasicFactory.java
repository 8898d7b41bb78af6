/*
 * Maps the files under the canonical root of an FsBasicSystem to source nodes: each node keeps its
 * system and a canonical file, and answers status, dates, streams and listing straight from the
 * file system. findNodeByUri checks that a URI stays below the root, and it and listChildrenNodes
 * make new nodes over the same system.
 */
package com.velvevo.src.fs.basic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeConflict;

import eu.velvevo.commons.util.lang.TunneledException;

/**
 * The nodes of an FsBasicSystem. A node's URI is its path from the root, "/" separated ("" for the
 * root); a node may have no file yet (content status -1), such as the target of a creation.
 */
public class FsBasicFactory {

  public static ISrcNode newNodeFromCanonicalFile(FsBasicSystem pSystem, File pFile) {
    return new FsBasicNode(pSystem, pFile);
  }

  protected static class FsBasicNode implements ISrcNode {

    protected final FsBasicSystem fSystem;

    protected final File fFile;

    protected FsBasicNode(FsBasicSystem pSystem, File pFile) {
      fSystem = pSystem;
      fFile = pFile;
    }

    @Override
    public String getSrcUri() {
      // The root path is cut from the file path: root /data/ws and file /data/ws/a/b.xml give
      // /a/b.xml, and the root itself gives an empty string; on Windows the backslashes turn into
      // slashes.
      return fFile.getPath().substring(fSystem.fRoot.getPath().length()).replace(File.separatorChar, '/');
    }

    @Override
    public int getContentStatus() {
      return fFile.isFile() ? 1 : fFile.isDirectory() ? 2 : -1;
    }

    @Override
    public long getLastModif() {
      return fFile.exists() ? fFile.lastModified() : -1;
    }

    @Override
    public long getContentLength() {
      return fFile.isFile() ? fFile.length() : -1;
    }

    @Override
    public void createFolder() throws Exception {
      Files.createDirectory(fFile.toPath());
    }

    @Override
    public void deleteNode() throws Exception {
      try (Stream<Path> vPaths = Files.walk(fFile.toPath())) {
        // Reverse order of paths puts each child before its folder, so every folder is empty when
        // its turn comes; a node without file makes walk throw.
        for (Path vPath : (Iterable<Path>) vPaths.sorted(Comparator.reverseOrder())::iterator) Files.delete(vPath);
      }
    }

    /**
     * @return null when the node is no file.
     */
    @Override
    public InputStream newInputStream(boolean pBuffered) throws Exception {
      if (!fFile.isFile()) return null;
      InputStream vIn = new FileInputStream(fFile);
      return pBuffered ? new BufferedInputStream(vIn) : vIn;
    }

    @Override
    public OutputStream newOutputStream(boolean pBuffered) throws Exception {
      // Missing parent folders are made before the file is opened; an existing file is emptied.
      fFile.getParentFile().mkdirs();
      OutputStream vOut = new FileOutputStream(fFile);
      return pBuffered ? new BufferedOutputStream(vOut) : vOut;
    }

    @Override
    public void listChildrenNodes(List<ISrcNode> pList) {
      File[] vFiles = fFile.listFiles();
      if (vFiles == null) return;
      // Files sort by path name, giving the children in name order.
      Arrays.sort(vFiles);
      for (File vFile : vFiles) pList.add(new FsBasicNode(fSystem, vFile));
    }

    /**
     * A URI that leads out of the root (with "..") gives SrcNodeConflict.URI_OUT_OF_SCOPE.
     */
    @Override
    public ISrcNode findNodeByUri(String pUri) {
      try {
        // Canonicalizing resolves .. and links: with root /data/ws, the URI /../x gives /data/x,
        // which fails the prefix test and is refused; the separator in that test also refuses
        // /data/wsx.
        File vFile = new File(fSystem.fRoot, pUri).getCanonicalFile();
        if (!vFile.equals(fSystem.fRoot) && !vFile.getPath().startsWith(fSystem.fRoot.getPath() + File.separator)) return SrcNodeConflict.URI_OUT_OF_SCOPE;
        return new FsBasicNode(fSystem, vFile);
      } catch (IOException e) {
        // An I/O failure is passed on unchecked, since the method declares no exception.
        throw TunneledException.wrap(e);
      }
    }

    @Override
    public String toString() {
      return fFile.getPath();
    }
  }
}
