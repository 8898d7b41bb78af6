/*
 * Writes the result of a SvcRemoteContentDialog as a UTF-8 JSON response, choosing the dialog
 * getter by action code. MigrateUrls, AliasUrls and CheckReachableUrls emit their result as a JSON
 * array, while TestUrls serialises its result as a single value. Other actions, such as
 * GetContent, write no body here.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcRemoteContentSender extends SenderHttpResponseBase {
  public static final SvcRemoteContentSender SINGLETON = new SvcRemoteContentSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    final SvcRemoteContentDialog vDialog = (SvcRemoteContentDialog) pDialog;
    try {
      final String vCdAction = vDialog.getCdAction();
      if (vCdAction.equals("MigrateUrls")) {
        pResp.setContentType("application/json; charset=UTF-8");
        // The try-with-resources closes the writer, flushing the JSON, before the branch ends.
        try (final Writer vWriter = getWriterUTF8(pResp)) {
          final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          vJsonWriter.valArray(vDialog.getMigratedUrls());
        }
      } else if (vCdAction.equals("AliasUrls")) {
        pResp.setContentType("application/json; charset=UTF-8");
        try (final Writer vWriter = getWriterUTF8(pResp)) {
          final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          vJsonWriter.valArray(vDialog.getAliasedUrls());
        }
      } else if (vCdAction.equals("CheckReachableUrls")) {
        pResp.setContentType("application/json; charset=UTF-8");
        try (final Writer vWriter = getWriterUTF8(pResp)) {
          final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          vJsonWriter.valArray(vDialog.getReachableUrls());
        }
      } else if (vCdAction.equals("TestUrls")) {
        pResp.setContentType("application/json; charset=UTF-8");
        try (final Writer vWriter = getWriterUTF8(pResp)) {
          final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          vJsonWriter.val(vDialog.getTestedUrls());
        }
      }
    } catch (Exception e) {
      pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LogMgr.publishException(e);
    }
  }
}
