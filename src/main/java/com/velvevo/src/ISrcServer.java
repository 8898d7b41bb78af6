package com.velvevo.src;

/**
 * A server of source nodes, such as the private data folder of a workspace.
 */
public interface ISrcServer {
}
