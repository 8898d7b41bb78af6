package eu.velvevo.src.transform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The params of a transform: its type, its params by name, and the transform that follows it in
 * a chain.
 */
public class TfmParams {

  public static TfmParams newTfmParamsOfType(String pTransformType) {
    return new TfmParams(pTransformType);
  }

  protected final String fTransformType;

  /**
   * Keeps the order of first put; putting a name again replaces its value in place.
   */
  protected final Map<String, String> fParams = new LinkedHashMap<String, String>();

  /**
   * Null ends the chain.
   */
  protected TfmParams fNextTransform;

  protected TfmParams(String pTransformType) {
    fTransformType = pTransformType;
  }

  public String getTransformType() {
    return fTransformType;
  }

  public String getParamValue(String pName) {
    return fParams.get(pName);
  }

  public boolean hasParamValue(String pName) {
    return fParams.containsKey(pName);
  }

  public void putParam(String pName, String pValue) {
    fParams.put(pName, pValue);
  }

  /**
   * @return the transform to apply on the result of this one, or null.
   */
  public TfmParams getNextTransform() {
    return fNextTransform;
  }

  public void setNextTransform(TfmParams pNextTransform) {
    fNextTransform = pNextTransform;
  }

  /**
   * @return the last transform of the chain that starts here.
   */
  public TfmParams getLastTransform() {
    TfmParams vLast = this;
    while (vLast.fNextTransform != null) vLast = vLast.fNextTransform;
    return vLast;
  }
}
