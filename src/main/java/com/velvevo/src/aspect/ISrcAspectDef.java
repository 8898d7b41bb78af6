package com.velvevo.src.aspect;

/**
 * The definition of an aspect of a source node (ISrcNode.getAspect): the constants of the
 * features are compared by identity.
 */
public interface ISrcAspectDef {
}
