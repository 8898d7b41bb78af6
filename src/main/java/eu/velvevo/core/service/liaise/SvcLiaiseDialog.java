/*
 * Lists the clients connected to the service's websocket exec frame: ListClients, also the default
 * action, checks its permission under enhanced security, stores the service's client collection in
 * fClients, and the sender reads it back through getClients. Other actions go to the base dialog.
 */
package eu.velvevo.core.service.liaise;

import java.util.Collection;
import java.util.Map;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.websocket.ScEndPoint;
import eu.velvevo.core.service.SvcDialogBase;

/**
 * ListClients (the default action): the connected websocket clients, sent by SvcLiaiseSender.
 */
public class SvcLiaiseDialog extends SvcDialogBase {

  public static final String CDACTION_ListClients = "ListClients";

  protected Collection<ScEndPoint> fClients;

  public SvcLiaiseDialog(SvcLiaise pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ListClients;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_ListClients.equals(getCdAction())) {
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcLiaise_Perms.list_allClients);
      // Asked from the exec frame named in the service config on each call; no copy is made here.
      fClients = getService().getClients();
    } else return super.xExecuteDialog();
    return this;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A result writer declared in the exec frame wins over the shared sender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcLiaiseSender.SINGLETON;
  }

  public Collection<ScEndPoint> getClients() {
    return fClients;
  }

  /**
   * @return the param read as a JSON object, or null without param.
   */
  public Map<String, Object> getParamDatas() {
    // The parsed value is cast unchecked, so a param that is not an object fails only where the
    // map is used.
    return (Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(getParam());
  }

  @Override
  public SvcLiaise getService() {
    return (SvcLiaise) super.getService();
  }
}
