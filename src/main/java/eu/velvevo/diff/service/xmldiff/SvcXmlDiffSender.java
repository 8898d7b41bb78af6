/*
 * Writes the outcome of an XML diff dialog to the HTTP response. An error held by the dialog
 * becomes a 500 reply. Otherwise each difference is serialized as XML inside one root diff
 * element. The serializer declares namespaces itself, so the root element only passes its
 * namespace URI and qualified name.
 */
package eu.velvevo.diff.service.xmldiff;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.serializer.xerces.impl.XMLSerializer;
import eu.velvevo.xml.utils.SaxAttributes;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcXmlDiffSender extends SenderHttpResponseBase {

  /** Le singleton pour envoyer le résultat du diff XML */
  public static final SvcXmlDiffSender SINGLETON = new SvcXmlDiffSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcXmlDiffDialog vDialog = (SvcXmlDiffDialog) pDialog;

    // Returning here skips all XML output, and no content type has been set at this point.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }

    List<IDifference> vDifferences = vDialog.getDiff();

    pResp.setContentType("text/xml; charset=UTF-8");
    try {
      // The same attribute object is passed to the root element and to every difference.
      SaxAttributes vAtts = new SaxAttributes(8);
      Writer vWriter = new Utf8BufferedWriter(pResp.getOutputStream());
      OutputFormat vFormat = new OutputFormat();
      XMLSerializer vXmlSerializer = new XMLSerializer(vWriter, vFormat);
      vXmlSerializer.autoDeclareNamespaces(true);
      vXmlSerializer.startDocument();

      vXmlSerializer.startElement("velvevo.eu:diff:1.0", "diff", "sd:diff", vAtts);
      for (IDifference vDiff : vDifferences) {
        // Each difference writes itself in wildcard mode into the open root element, in list
        // order, and gets the same format object the serializer was built with.
        vDiff.toXmlB2C(vXmlSerializer, vAtts, IDifference.EXpMode.wildcard, vFormat);
      }

      vXmlSerializer.endElement("velvevo.eu:diff:1.0", "diff", "sd:diff");
      vXmlSerializer.endDocument();
      vWriter.close();
    } catch (Exception e) {
      // The writer is closed only when every step succeeds. On failure the stack trace is printed
      // and a new exception with a generic message is thrown instead.
      e.printStackTrace();
      throw LogMgr.newException("Diff result writing error");
    }
  }
}
