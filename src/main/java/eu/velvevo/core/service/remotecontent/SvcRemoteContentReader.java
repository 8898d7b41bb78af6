/*
 * Fills a SvcRemoteContentDialog from servlet request parameters, chosen by its action code,
 * parsing each value as CDM or JSON.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcRemoteContentReader extends ReaderParamsBase {

  public static final SvcRemoteContentReader SINGLETON = new SvcRemoteContentReader();

  public static final String PARAM_urls = "urls";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    final SvcRemoteContentDialog vDialog = (SvcRemoteContentDialog) pDialog;
    final String vCdAction = vDialog.getCdAction();
    // GetContent reads one structured object from the request parameter. The URL-list actions
    // share the urls parameter, and TestUrls stores it separately as the URLs to test. Any other
    // action leaves the dialog's parameters untouched.
    if (vCdAction.equals("GetContent")) {
      final String vRequest = pRequest.getParameter("request");
      vDialog.setParamRequest((Map) CdmObjectBuilder.parseCdmOrJson(vRequest));
    } else if (vCdAction.equals("MigrateUrls") || vCdAction.equals("AliasUrls") || vCdAction.equals("CheckReachableUrls")) {
      final String vUrls = pRequest.getParameter(PARAM_urls);
      vDialog.setParamUrls((List) CdmObjectBuilder.parseCdmOrJson(vUrls));
    } else if (vCdAction.equals("TestUrls")) {
      final String vUrls = pRequest.getParameter(PARAM_urls);
      vDialog.setParamUrlsToTest((List) CdmObjectBuilder.parseCdmOrJson(vUrls));
    }
  }
}
