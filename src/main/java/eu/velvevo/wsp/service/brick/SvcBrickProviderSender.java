/*
 * Turns the outcome of a brick provider dialog into an HTTP response. A stored error always gives
 * status 500. GetBrick streams the found local file or answers 404, and GetIndex writes a
 * plain-text list with one line per resource.
 */
package eu.velvevo.wsp.service.brick;

import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.res.IRes;

import java.io.File;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcBrickProviderSender extends SenderHttpResponseBase {
  
  public static final SvcBrickProviderSender SINGLETON = new SvcBrickProviderSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcBrickProviderDialog vDialog = (SvcBrickProviderDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    if(vDialog.getError() != null) { // if there is an error
      sendError500(vDialog.getError(), pResp); // => error 500
      return;
    }
    // An action other than GetBrick or GetIndex leaves the response untouched here.
    if (vCdAction.equals(SvcBrickProviderDialog.CDACTION_GetBrick)) {
      IRes vRes = vDialog.getRes();
      // A resource without a local file is handled like a missing one and gets 404.
      if(vRes != null && vRes.getLocalFile() != null) {
        // Stream
        HttpRespGet vGetResult = new HttpRespGet();
        File vFile = vRes.getLocalFile();
        // The length, last-modified date, content type derived from the file name and download
        // name all come from the same file that is streamed.
        vGetResult.setStream(SrcFeatureStreams.wrapSrcAsBlob(FsMiniFactory.newContentFromCanonicalFile(vFile)));
        vGetResult.setLength(vFile.length());
        vGetResult.setLastModifDate(vFile.lastModified());
        vGetResult.setContentType(MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vFile.getName()));
        vGetResult.setDownloadNameFile(vFile.getName());
        vGetResult.sendDialogResult(pDialog, pReq, pResp);
      } else {
        // => error 404
        pResp.setStatus(404);
      }
    } else if (vCdAction.equals(SvcBrickProviderDialog.CDACTION_GetIndex)) {
      pResp.setStatus(200);
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vWriter = pResp.getWriter();
      List<IRes> vListRes = vDialog.getListRes();
      // Each line is the version, then an underscore and the language when it is non-empty, then
      // .brick; a resource whose version prints as 3.3.1 with language fr gives 3.3.1_fr.brick,
      // and with no language gives 3.3.1.brick.
      for (IRes vRes : vListRes) {
        // version
        vWriter.append(vRes.getVersion().toString());
        // _lang
        if(vRes.getLang() != null && vRes.getLang().length() > 0) {
          vWriter.append('_');
          vWriter.append(vRes.getLang());
        }
        vWriter.append(".brick");
        vWriter.append('\n');
      }
    }
  }
}
