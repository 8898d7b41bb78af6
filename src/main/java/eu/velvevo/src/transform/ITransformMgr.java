package eu.velvevo.src.transform;

/**
 * Gives the transform of a type.
 */
public interface ITransformMgr {

  /**
   * @return the transform of the type of the params, null when the type is unknown.
   */
  public ITransform getTransform(TfmParams pParams);
}
