/*
 * Lets an Ant build run one XSLT transform: Ant sets the three fields through add, setStyle and
 * setOut while it configures the task, then calls execute, which reads the node by its URI and
 * writes the result into the out file.
 */
package com.velvevo.m.co.ant;

import java.io.File;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

import com.velvevo.src.ISrcNode;

/**
 * Ant task "transform": transforms its nested source node (srcNode) with the XSLT stylesheet
 * "style" into the file "out".
 */
public class TransformTask extends Task {

  protected ISrcNode fSrc;

  protected File fStyle;

  protected File fOut;

  public void add(AntResourceSrcNode pSrc) {
    fSrc = pSrc;
  }

  public void setStyle(File pStyle) {
    fStyle = pStyle;
  }

  public void setOut(File pOut) {
    fOut = pOut;
  }

  @Override
  public void execute() throws BuildException {
    // All three are checked first, so a missing one fails the build with the task's location.
    if (fSrc == null || fStyle == null || fOut == null) throw new BuildException("transform needs a srcNode, a style and an out.", getLocation());
    try {
      TransformerFactory.newInstance().newTransformer(new StreamSource(fStyle)).transform(new StreamSource(fSrc.getSrcUri()), new StreamResult(fOut));
    } catch (Exception e) {
      throw new BuildException(e, getLocation());
    }
  }
}
