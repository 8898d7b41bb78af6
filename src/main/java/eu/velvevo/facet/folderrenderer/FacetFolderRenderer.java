/*
 * Produces a one-shot XML source made of a single empty root element, whose qualified name and
 * optional namespace are set through setters before use. getFacet ignores the item, sub-item and
 * parameters. It calls buildFolderRenderer, which writes the document as UTF-8 into an in-memory
 * blob, and then wraps the blob's input stream. setQName must run before building, because both
 * tag writes use fQName; it also derives the prefix that the namespace declaration relies on.
 */
package eu.velvevo.facet.folderrenderer;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.stream.Utf8Writer;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.Writer;

public class FacetFolderRenderer extends Facet {
  
  /**
   * Stays null when the qualified name has no colon, which makes any namespace the default one.
   */
  protected String fPrefix = null;
  protected String fQName = null;
  protected String fNs = null;
  
  public FacetFolderRenderer(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }
  
  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    OutputStreamBlob vBuf = buildFolderRenderer();
    return new SrcNodeOneShot(vBuf.getInputStream(true));
  }
  
  public OutputStreamBlob buildFolderRenderer() throws Exception {
    OutputStreamBlob vBuf = new OutputStreamBlob();
    Writer vWriter = new Utf8Writer(vBuf);
    XmlWriterAppendable vXmlW = new XmlWriterAppendable(vWriter);
    vXmlW.writeHeaderXml("UTF-8");
    if(fNs == null){
      vXmlW.writeOpenTag(fQName);
    } else {
      // Example: QName "f:folder" with namespace "urn:x" gives xmlns:f="urn:x", while QName
      // "folder" gives xmlns="urn:x".
      String vNsDecl = fPrefix == null ? "xmlns" : "xmlns:" + fPrefix;
      vXmlW.writeStartTag(fQName);
      vXmlW.writeAttribute(vNsDecl, fNs);
      vXmlW.writeEndOpenTag();
    }
    vXmlW.writeCloseTag(fQName);
    vXmlW.close();
    return vBuf;
  }
  
  public void setNs(String pNs) {
    fNs = pNs;
  }
  
  public void setQName(String pQName) {
    fQName = pQName;
    int vIdx = pQName.indexOf(":");
    // Requiring the index to be above zero means a leading colon, as in ":x", yields no prefix.
    if(vIdx > 0){
      fPrefix = pQName.substring(0, vIdx);
    }
  }
  
  
}
