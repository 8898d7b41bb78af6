/*
 * Request reader that, only for InstallPack, hands the raw request body to the dialog as the pack
 * upload; other actions read nothing here.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminPackReader extends ReaderParamsBase {

  /**
   * Shared instance the dialog returns as its default initializer.
   */
  public static final SvcAdminPackReader SINGLETON = new SvcAdminPackReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcAdminPackDialog vDialog = (SvcAdminPackDialog) pDialog;
    String vCdAction = pDialog.getCdAction();
    if (vCdAction.equals(SvcAdminPackDialog.CDACTION_InstallPack)) {
      vDialog.setParamStream(pRequest.getInputStream());
    }
  }
}
