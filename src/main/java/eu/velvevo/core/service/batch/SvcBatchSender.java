/*
 * Sends a batch dialog's rich status as a UTF-8 XML response. It sets the content type, writes the
 * XML header, then lets the dialog write its tree of task statuses.
 */
package eu.velvevo.core.service.batch;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

/**
 * Sends the rich status of the batch as XML.
 */
public class SvcBatchSender extends SenderHttpResponseBase {

  public static final SvcBatchSender SINGLETON = new SvcBatchSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    pResp.setContentType("application/xml; charset=UTF-8");
    // The writer is closed once the status is written, including when buildRichStatus throws. The
    // dialog passed in must be an SvcBatchDialog, or the cast fails.
    try (Writer vWriter = getWriterUTF8(pResp)) {
      XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(vWriter);
      vXmlWriter.writeHeaderXml("UTF-8");
      ((SvcBatchDialog) pDialog).buildRichStatus(vXmlWriter);
    }
  }
}
