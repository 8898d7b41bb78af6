/*
 * Sends a content answer. The setters fill the status, extra headers, content type, download name,
 * date, length and input stream, and xSendDialogResult writes them to the servlet response: status
 * first, then headers, then the body. A field left at its default (null, or -1 for the date and
 * the length) writes nothing. The stream is read to its end and closed during the send.
 */
package eu.velvevo.core.webdav;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.collections.CouplesObjectObject;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

/**
 * Answers a content: its status (200 by default), headers and stream.
 */
public class HttpRespGet extends SenderHttpResponseBase {

  protected int fStatus = HttpServletResponse.SC_OK;

  protected final CouplesObjectObject<String, String> fHeaders = new CouplesObjectObject<String, String>();

  protected String fContentType;

  protected String fDownloadNameFile;

  /**
   * -1 means no Last-Modified header. Any value from 0 is sent as a date in milliseconds.
   */
  protected long fLastModifDate = -1;

  /**
   * -1 leaves the length undeclared. 0 is a real length and is sent.
   */
  protected long fLength = -1;

  protected InputStream fInputStream;

  public int getStatus() {
    return fStatus;
  }

  public void setStatus(int pStatus) {
    fStatus = pStatus;
  }

  /**
   * Headers sent as they are, besides those of the setters.
   */
  public CouplesObjectObject<String, String> getHeaders() {
    return fHeaders;
  }

  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }

  public void setDownloadNameFile(String pName) {
    fDownloadNameFile = pName;
  }

  public void setLastModifDate(long pDate) {
    fLastModifDate = pDate;
  }

  public void setLength(long pLength) {
    fLength = pLength;
  }

  public void setInputStream(InputStream pInputStream) {
    fInputStream = pInputStream;
  }

  /**
   * Sends the content of the blob: its stream is opened here.
   */
  public void setStream(IBlob pBlob) throws Exception {
    // The stream is opened here, not when sending. xSendDialogResult closes it after copying.
    fInputStream = pBlob.newInputStream();
  }

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Status and headers are set before the body, because once the body is written the response
    // may be committed and later headers ignored.
    pResp.setStatus(fStatus);
    for (int i = 0; i < fHeaders.size(); i++) {
      // Entries with a null name are skipped. addHeader keeps repeats, so a name may appear
      // several times.
      if (fHeaders.getKeyByIndex(i) != null) pResp.addHeader(fHeaders.getKeyByIndex(i), fHeaders.getValueByIndex(i));
    }
    if (fContentType != null) pResp.setContentType(fContentType);
    if (fLength >= 0) pResp.setContentLengthLong(fLength);
    if (fLastModifDate >= 0) pResp.setDateHeader("Last-Modified", fLastModifDate);
    // URLEncoder turns spaces into '+', which the filename* form reads literally, so they become
    // '%20': "my file.pdf" is sent as "my%20file.pdf".
    if (fDownloadNameFile != null) pResp.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(fDownloadNameFile, StandardCharsets.UTF_8).replace("+", "%20"));
    if (fInputStream != null) {
      // Both streams are closed by the try-with-resources, even when the copy fails.
      try (InputStream vIn = fInputStream; OutputStream vOut = pResp.getOutputStream()) {
        vIn.transferTo(vOut);
      }
    }
  }
}
