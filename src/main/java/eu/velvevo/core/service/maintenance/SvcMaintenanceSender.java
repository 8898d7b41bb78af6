/*
 * Answers maintenance dialogs by reporting the service's current mode. When no mode is set it
 * sends status 204 with no body; otherwise it writes a JSON object whose msg key holds the mode's
 * message label.
 */
package eu.velvevo.core.service.maintenance;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcMaintenanceSender extends SenderHttpResponseBase {

  public static final SvcMaintenanceSender SINGLETON = new SvcMaintenanceSender();
  
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // The cast requires a SvcMaintenanceDialog, which is the dialog type this sender is chosen for
    // by default.
    SvcMaintenance vSvc = ((SvcMaintenanceDialog) pDialog).getService();
    IExecFrameHttpServlet.HttpMaintenanceMode vMaintenance = vSvc.getMaintenanceMode();
    if(vMaintenance == null) {
      sendSimpleStatus(204, pResp);
    } else {
      pResp.setContentType("application/json; charset=UTF-8");
      // Try-with-resources closes the writer even if serializing fails.
      try (Writer vWriter = getWriterUTF8(pResp)){
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        vJsonWriter.startObject();
        vJsonWriter.key("msg").val(vMaintenance.fMsg);
        vJsonWriter.endObject();
      }
    }
  }
}
