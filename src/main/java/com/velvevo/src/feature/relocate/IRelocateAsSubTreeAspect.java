package com.velvevo.src.feature.relocate;

import com.velvevo.src.aspect.ISrcAspectDef;

/**
 * A node that can be taken as the root of its own sub tree.
 */
public interface IRelocateAsSubTreeAspect {

  /**
   * Compared by identity in getAspect, so this single instance is the key.
   */
  public static final ISrcAspectDef TYPE = new ISrcAspectDef() {};
}
