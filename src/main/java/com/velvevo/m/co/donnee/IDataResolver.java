package com.velvevo.m.co.donnee;

/**
 * Resolves the data that a loader reads; handed on to the loaders as it is.
 */
public interface IDataResolver {
}
