/*
 * Runs the maintenance dialog. GetMaintenanceMode only checks a permission, and the sender then
 * reports the mode. SetMaintenanceMode builds a mode from the dialog parameter and applies it
 * through the service. Permission checks happen only when enhanced security is enabled, and any
 * other action is passed to the base class.
 */
package eu.velvevo.core.service.maintenance;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

public class SvcMaintenanceDialog extends SvcDialogBase {

  public static final String CDACTION_GetMaintenanceMode = "GetMaintenanceMode";
  public static final String CDACTION_SetMaintenanceMode = "SetMaintenanceMode";
  
  public SvcMaintenanceDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    // A request with no action reads the mode.
    return CDACTION_GetMaintenanceMode;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A sender declared for the frame takes precedence over the default maintenance sender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcMaintenanceSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    if(CDACTION_GetMaintenanceMode.equals(vCdAction)) {
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcMaintenance_Perms.GetMaintenanceMode);
    } else if(CDACTION_SetMaintenanceMode.equals(vCdAction)) {
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcMaintenance_Perms.SetMaintenanceMode);
      String vMsg = getParam();
      IExecFrameHttpServlet.HttpMaintenanceMode vMaintenance = null;
      // A null or empty parameter leaves vMaintenance null, which ends maintenance; e.g. "Back
      // soon" gives a mode that returns HTTP 503 with that message and carries use_inMaintenance
      // as its permission.
      if(vMsg != null && vMsg.length() > 0) {
        vMaintenance = new IExecFrameHttpServlet.HttpMaintenanceMode();
        vMaintenance.fPerm = SvcMaintenance_Perms.use_inMaintenance;
        vMaintenance.fReturnHttpCode = 503;
        vMaintenance.fMsg = new LangUtils.Label("", getParam());
      }
      getService().setMaintenanceMode(vMaintenance);
    } else return super.xExecuteDialog();
    // The dialog returns itself so that the sender can reach the service through getService.
    return this;
  }
  
  @Override
  public SvcMaintenance getService() {
    return (SvcMaintenance)super.getService();
  }
  
}
