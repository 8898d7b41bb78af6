/*
 * Holds a workspace's title and optional type, read from and written to XML. parseWspMeta runs one
 * namespace-aware SAX pass that collects the title, the type reference and the option references.
 * It builds a WspTypeInst only when a type element was met. writeXml writes the root element and
 * leaves the type to the type's own writeXml.
 */
package eu.velvevo.wsp.repos.wspmeta;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeRef;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The metadata of a workspace, as kept in its ".wspmeta" file: &lt;wspMeta title&gt; with its
 * type (see IWspTypeInst.writeXml), if it has one.
 */
public class WspMeta {

  public static final String TAG_wspMeta = "wspMeta";

  protected String fTitle;

  protected IWspTypeInst fWspType;

  public static WspMeta parseWspMeta(InputStream pIn) throws Exception {
    WspMeta vMeta = new WspMeta();
    List<IWspTypeRef> vOptions = new ArrayList<IWspTypeRef>();
    // A one-element array lets the anonymous handler set the type, since the locals it captures
    // must stay effectively final.
    IWspTypeRef[] vType = new IWspTypeRef[1];
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.newSAXParser().parse(pIn, new DefaultHandler() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        if (pLocalName == TAG_wspMeta) {
          vMeta.setTitle(pAtts.getValue("title"));
        } else if (pLocalName == WspTypeInst.TAG_wspType) {
          vType[0] = xParseRef(pAtts);
        } else if (pLocalName == WspTypeInst.TAG_option) {
          // Options are collected wherever they appear. If no type element is met, they are
          // dropped.
          vOptions.add(xParseRef(pAtts));
        }
      }
    });
    if (vType[0] != null) vMeta.setWspType(new WspTypeInst(vType[0], vOptions));
    return vMeta;
  }

  protected static IWspTypeRef xParseRef(Attributes pAtts) {
    String vVersion = pAtts.getValue("version");
    // A missing version attribute gives a null version, so ScVersion is not built.
    return new WspTypeRef(pAtts.getValue("key"), pAtts.getValue("lang"), vVersion != null ? new ScVersion(vVersion) : null);
  }

  public String getTitle() {
    return fTitle;
  }

  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }

  public IWspTypeInst getWspType() {
    return fWspType;
  }

  public void setWspType(IWspTypeInst pWspType) {
    fWspType = pWspType;
  }

  public void writeXml(IXmlWriter pWriter) {
    pWriter.writeHeaderXml(null);
    pWriter.writeStartTag(TAG_wspMeta);
    pWriter.writeAttribute("title", fTitle);
    // Without a type, the root is closed as an empty tag, as in <wspMeta title="..."/>.
    if (fWspType == null) {
      pWriter.writeEndEmptyTag();
    } else {
      pWriter.writeEndOpenTag();
      fWspType.writeXml(pWriter);
      pWriter.writeCloseTag(TAG_wspMeta);
    }
  }
}
