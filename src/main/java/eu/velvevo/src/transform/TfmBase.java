package eu.velvevo.src.transform;

/**
 * Base of the transforms; a transform service instantiates them by their no-arg constructor.
 */
public abstract class TfmBase implements ITransform {
}
