package com.velvevo.src.feature.transform;

import com.velvevo.src.aspect.ISrcAspectDef;

/**
 * Transforms of source nodes.
 */
public class SrcFeatureTransform {

  /** The aspect that gives the transform manager (ITransformMgr) of a node. */
  public static final ISrcAspectDef TRANSFORMMGR_ASPECT = new ISrcAspectDef() {};
}
