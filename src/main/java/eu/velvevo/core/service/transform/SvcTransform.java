package eu.velvevo.core.service.transform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;

/**
 * Transform service, at the code "transform" of a universe: it gives the transform of each type
 * that its config declares.
 */
public class SvcTransform extends SvcBase implements ITransformMgr {

  public static final String SVC_CODE = "transform";

  /**
   * @return the transform service of the universe, or null.
   */
  public static ITransformMgr getTransformMgr(IUniverse pUniverse) {
    // This is null when nothing is declared at "transform". A service there must implement
    // ITransformMgr, or the cast throws.
    return (ITransformMgr) pUniverse.getService(SVC_CODE);
  }

  protected final Map<String, ITransform> fTransforms = new ConcurrentHashMap<String, ITransform>();

  public void addTransform(String pTransformType, ITransform pTransform) {
    // A later transform for the same type replaces the earlier one. A null type or transform
    // throws in ConcurrentHashMap.
    fTransforms.put(pTransformType, pTransform);
  }

  @Override
  public ITransform getTransform(TfmParams pParams) {
    // This is null for a type that was never declared. A null type throws in ConcurrentHashMap.
    return fTransforms.get(pParams.getTransformType());
  }

  /**
   * The service has no action: its dialog refuses any.
   */
  @Override
  public ISvcDialog newDialog() {
    return new SvcDialogBase(this) {
      @Override
      protected String getDefaultCdAction() {
        // With no default action, a request that names no action has nothing to run.
        return null;
      }
    };
  }
}
