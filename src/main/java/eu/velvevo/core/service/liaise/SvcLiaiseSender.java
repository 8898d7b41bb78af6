/*
 * Sends the HTTP response for liaise dialogs: for the ListClients action it writes the dialog's
 * client endpoints as a JSON array, and for any other action it sends a bare 200 status.
 * serializeClients is a public static helper, so it can also write the same array for one caller
 * while leaving out a given endpoint.
 */
package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.execframe.websocket.ScEndPoint;

import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcLiaiseSender extends SenderHttpResponseBase {

  public static final SvcLiaiseSender SINGLETON = new SvcLiaiseSender();

  
  /** Json => [{account:id1, clId:clId1, clLabel:"..."},
   *            {account:id1, clId:clId3},
   *            ...]
   * clLabel n'est pas écrit quand il est nul.
   * pExclude, s'il n'est pas nul, est exclu de la liste.
   */
  public static void serializeClients(IJsonSerializer pJson, Collection<ScEndPoint> pClients, Map<String, Object> pParams, ScEndPoint pExclude) {
    pJson.startArray();
    for(ScEndPoint vEndPoint : pClients) {
      // Endpoints are compared by reference, so only that exact instance is skipped; a null
      // pExclude skips nothing unless the collection holds a null entry.
      if(vEndPoint == pExclude) continue;
      pJson.startObject();
      // Each endpoint becomes one JSON object, e.g. an endpoint with no label gives {account:...,
      // clId:...} and no clLabel key.
      pJson.key(IUser.PROP_account).valString(vEndPoint.getAccount());
      pJson.key("clId").valString(vEndPoint.getClId());
      String vLabel = vEndPoint.getClLabel();
      if(vLabel != null) pJson.key("clLabel").valString(vLabel);
      pJson.endObject();
    }
    pJson.endArray();
  }

  

  /* (non-Javadoc)
   * @see eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase#xSendDialogResult(eu.velvevo.core.dialog.IDialog, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcLiaiseDialog vDialog = (SvcLiaiseDialog) pDialog;
    // The action code must not be null here, because equals is called on it.
    if(vDialog.getCdAction().equals("ListClients")) {
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      try {
        IJsonSerializer vJson = new JsonSerializer(vWriter);
        // Passing null as the exclusion lists every client of the dialog.
        serializeClients(vJson, vDialog.getClients(), vDialog.getParamDatas(), null);
      }
      finally {
        // Closing in finally releases the response writer even when serializing throws.
        vWriter.close();
      }
    }
    else sendSimpleStatus(200, pResp);
  }
}
