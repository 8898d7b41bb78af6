/*
 * Wraps one file as a node outside any system: its URI is the file's file: URI, and writing,
 * listing and lookup keep the ISrcNode defaults.
 */
package com.velvevo.src.fs.mini;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import com.velvevo.src.ISrcNode;

/**
 * Source nodes over single files, outside of any source system.
 */
public class FsMiniFactory {

  public static ISrcNode newContentFromCanonicalFile(final File pFile) {
    return new ISrcNode() {
      @Override
      public String getSrcUri() {
        return pFile.toURI().toString();
      }

      @Override
      public int getContentStatus() {
        return pFile.isFile() ? 1 : pFile.isDirectory() ? 2 : -1;
      }

      @Override
      public InputStream newInputStream(boolean pBuffered) throws Exception {
        // A missing file or a folder makes the opening throw, where a basic node returns null.
        InputStream vIn = new FileInputStream(pFile);
        return pBuffered ? new BufferedInputStream(vIn) : vIn;
      }

      @Override
      public String toString() {
        return getSrcUri();
      }
    };
  }
}
