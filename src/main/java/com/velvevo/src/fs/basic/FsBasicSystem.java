package com.velvevo.src.fs.basic;

import java.io.File;
import java.io.IOException;

import com.velvevo.src.system.ISrcSystem;

/**
 * A source system over a folder: its nodes are the files and folders under the root (see
 * FsBasicFactory).
 */
public class FsBasicSystem implements ISrcSystem {

  /** The root folder, canonical. */
  public File fRoot;

  public void initRoot(String pRootPath) throws IOException {
    // Canonical, as node files are, so their paths start with it and its length can be cut off.
    fRoot = new File(pRootPath).getCanonicalFile();
  }
}
