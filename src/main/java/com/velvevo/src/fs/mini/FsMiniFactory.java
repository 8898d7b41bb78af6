package com.velvevo.src.fs.mini;

import java.io.File;

import com.velvevo.src.ISrcNode;

/**
 * Source nodes over single files, outside of any source system.
 */
public class FsMiniFactory {

  public static ISrcNode newContentFromCanonicalFile(File pFile) {
    final String vUri = pFile.toURI().toString();
    return new ISrcNode() {
      @Override
      public String getSrcUri() {
        return vUri;
      }

      @Override
      public String toString() {
        return vUri;
      }
    };
  }
}
