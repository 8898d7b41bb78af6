package eu.velvevo.src.transform;

/**
 * A transform: reads a source and writes a result, both of the classes that it allows.
 */
public interface ITransform {

  /**
   * transform takes Object; these checks tell which classes the given params accept.
   */
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams);

  public boolean isResAllowed(Class pClassRes, TfmParams pParams);

  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception;

  public String getMimeType(TfmParams pParams) throws Exception;

  public String getFileExtension(TfmParams pParams) throws Exception;
}
