package eu.velvevo.commons.stream.chars;

/**
 * A large text held in memory.
 */
public interface IClob extends CharSequence {
}
