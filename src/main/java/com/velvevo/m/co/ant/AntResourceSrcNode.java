package com.velvevo.m.co.ant;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.tools.ant.types.resources.FileResource;

import com.velvevo.src.ISrcNode;

/**
 * Ant type "srcNode": a file resource of Ant seen as a source node, e.g. the source of a
 * transform.
 */
public class AntResourceSrcNode extends FileResource implements ISrcNode {

  @Override
  public String getSrcUri() {
    // A "file:" URI, which SrcFeatureAlternateUrl.getFilePath can turn back into the path.
    return getFile().toURI().toString();
  }

  @Override
  public int getContentStatus() {
    // The folder test comes first; a missing file gives -1, as in the ISrcNode codes.
    return isDirectory() ? 2 : isExists() ? 1 : -1;
  }

  @Override
  public InputStream newInputStream(boolean pBuffered) throws Exception {
    InputStream vIn = getInputStream();
    return pBuffered ? new BufferedInputStream(vIn) : vIn;
  }
}
