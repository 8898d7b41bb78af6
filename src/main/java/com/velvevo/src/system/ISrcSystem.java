package com.velvevo.src.system;

/**
 * A source system: the owner of a tree of source nodes, which give their URIs in it.
 */
public interface ISrcSystem {
}
