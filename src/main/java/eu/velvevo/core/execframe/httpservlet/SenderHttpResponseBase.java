/*
 * Writes dialog results and bare replies into HTTP responses. The static helpers set a status and,
 * when asked, a plain-text UTF-8 body. sendDialogResult is the entry that HttpRequestConnector
 * calls with the executed dialog, and it passes straight to the subclass's xSendDialogResult.
 */
package eu.velvevo.core.execframe.httpservlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.dialog.IDialog;

/**
 * Base of what sends the result of a dialog as an HTTP response.
 */
public abstract class SenderHttpResponseBase {

  /**
   * Wraps the byte stream rather than the response's own writer, so the text is always encoded as
   * UTF-8 whatever encoding the response holds.
   */
  public static Writer getWriterUTF8(HttpServletResponse pResp) throws IOException {
    return new OutputStreamWriter(pResp.getOutputStream(), StandardCharsets.UTF_8);
  }

  public static void sendSimpleStatus(int pStatus, HttpServletResponse pResp) {
    pResp.setStatus(pStatus);
  }

  public static void sendError500(ILogMsg pMsg, HttpServletResponse pResp) throws IOException {
    sendMsgWithStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, pMsg, pResp);
  }

  /**
   * Sends the status with the message as plain text.
   */
  public static void sendMsgWithStatus(int pStatus, ILogMsg pMsg, HttpServletResponse pResp) throws IOException {
    pResp.setStatus(pStatus);
    pResp.setContentType("text/plain; charset=UTF-8");
    // Closing the writer flushes the text and closes the response stream. With a null message the
    // body is empty, but the status and content type are still sent.
    try (Writer vWriter = getWriterUTF8(pResp)) {
      if (pMsg != null) vWriter.write(pMsg.readAsTextFormat(false));
    }
  }

  public void sendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    xSendDialogResult(pDialog, pReq, pResp);
  }

  public abstract void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;
}
