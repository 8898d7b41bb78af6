/*
 * Writes the dialog's outcome as UTF-8 JSON. If no failure was stored, ListPacks yields an array
 * of all packs, UninstallPack an empty 200 body, and any other action an object holding the
 * dialog's pack under the key "pack". A stored failure becomes a 503 when its type is Warning, and
 * a 500 otherwise.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.pack.IPack;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminPackSender extends SenderHttpResponseBase {

  public static final SvcAdminPackSender SINGLETON = new SvcAdminPackSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcAdminPackDialog vDialog = (SvcAdminPackDialog) pDialog;
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    try {
      String vCdAction = vDialog.getCdAction();
      if (vDialog.getMessageException() == null) {
        if (vCdAction.equals(SvcAdminPackDialog.CDACTION_ListPacks)) {
          pResp.setStatus(HttpServletResponse.SC_OK);
          // The list is fetched at send time from the pack manager, not during execution.
          List<IPack> vListPacks = vDialog.getRepository().getPackMgr().listAllPacks(null);
          vJsonWriter.startArray();
          for (IPack vPack : vListPacks) {
            vJsonWriter.val(vPack);
          }
          vJsonWriter.endArray();
        } else if (vCdAction.equals(SvcAdminPackDialog.CDACTION_UninstallPack)) {
          pResp.setStatus(HttpServletResponse.SC_OK);
        } else {
          // Covers InfoPack, InstallPack and any action handled by the base dialog.
          pResp.setStatus(HttpServletResponse.SC_OK);
          vJsonWriter.startObject();
          vJsonWriter.key("pack").val(vDialog.getPack());
          vJsonWriter.endObject();
        }
      } else {
        if (vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Warning) {
          sendMsgWithStatus(503, vDialog.getMessageException(), pResp);
        } else {
          sendError500(vDialog.getMessageException(), pResp);
        }
      }
    } catch (Exception e) {
      // A failure while writing only sets status 500, and the finally block still closes the
      // writer.
      pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LogMgr.publishException(e);
    } finally {
      vWriter.close();
    }
  }
}
