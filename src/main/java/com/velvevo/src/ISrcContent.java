package com.velvevo.src;

/**
 * A content of a source, handed on as it is.
 */
public interface ISrcContent {
}
