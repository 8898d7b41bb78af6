/*
 * Writes the 207 multistatus body of a PROPFIND answer from an SvcSrcDavDialog. Each node of
 * getPropNodes() gets one D:response. Its href is built from the request's context and servlet
 * paths, the dialog's root path and the node URI. The node is then described either as a
 * collection or by an empty resourcetype with its length and, when found, its MIME type. Every
 * response ends with a last-modified date and a 200 status.
 */
package eu.velvevo.core.service.srcdav;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the multistatus (207) of a PROPFIND: for each node, its href, its type (a collection, or
 * its length and MIME type) and its last modification.
 */
public class SvcSrcDavSender extends SenderHttpResponseBase {

  public static final SvcSrcDavSender SINGLETON = new SvcSrcDavSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // The cast throws ClassCastException for any dialog that is not an SvcSrcDavDialog.
    SvcSrcDavDialog vDialog = (SvcSrcDavDialog) pDialog;
    // Prefix of every href, e.g. context "/app", servlet "/dav" and root "/r" give "/app/dav/r".
    String vBase = pReq.getContextPath() + pReq.getServletPath() + vDialog.getPathRoot();
    pResp.setStatus(207);
    pResp.setContentType("application/xml; charset=UTF-8");
    // The try-with-resources closes the writer only after the closing multistatus tag is written.
    try (Writer vWriter = getWriterUTF8(pResp)) {
      IXmlWriter vXml = new XmlWriterAppendable(vWriter);
      vXml.writeHeaderXml(null);
      vXml.writeStartTag("D:multistatus");
      vXml.writeAttribute("xmlns:D", "DAV:");
      vXml.writeEndOpenTag();
      for (ISrcNode vNode : vDialog.getPropNodes()) {
        // A node whose content status is 2 is written as a collection: its href gets a trailing
        // slash and its resourcetype holds D:collection.
        boolean vFolder = vNode.getContentStatus() == 2;
        vXml.writeOpenTag("D:response");
        // This URI constructor quotes characters illegal in a path, and getRawPath keeps them
        // quoted, so "/app/dav/r/a b" is sent as "/app/dav/r/a%20b".
        xWriteProp(vXml, "D:href", new URI(null, null, vBase + vNode.getSrcUri() + (vFolder ? "/" : ""), null).getRawPath());
        vXml.writeOpenTag("D:propstat");
        vXml.writeOpenTag("D:prop");
        if (vFolder) {
          vXml.writeOpenTag("D:resourcetype");
          vXml.writeEmptyTag("D:collection");
          vXml.writeCloseTag("D:resourcetype");
        } else {
          vXml.writeEmptyTag("D:resourcetype");
          xWriteProp(vXml, "D:getcontentlength", String.valueOf(vNode.getContentLength()));
          String vMime = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vNode.getSrcUri());
          // When no MIME type is found for the URI, getcontenttype is left out.
          if (vMime != null) xWriteProp(vXml, "D:getcontenttype", vMime);
        }
        // RFC 1123 form in UTC, e.g. a last modification of 0 ms gives "Thu, 1 Jan 1970 00:00:00
        // GMT".
        xWriteProp(vXml, "D:getlastmodified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(vNode.getLastModif()).atOffset(ZoneOffset.UTC)));
        vXml.writeCloseTag("D:prop");
        // All properties of a node share one propstat, always reported as 200.
        xWriteProp(vXml, "D:status", "HTTP/1.1 200 OK");
        vXml.writeCloseTag("D:propstat");
        vXml.writeCloseTag("D:response");
      }
      vXml.writeCloseTag("D:multistatus");
    }
  }

  protected static void xWriteProp(IXmlWriter pXml, String pName, String pText) {
    pXml.writeOpenTag(pName);
    pXml.writeText(pText);
    pXml.writeCloseTag(pName);
  }
}
