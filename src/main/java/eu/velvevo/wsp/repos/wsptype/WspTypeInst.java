/*
 * Pairs a type reference with a list of option references and writes both as XML: a wspType
 * element with key, lang and version attributes, holding one empty option element per option, or
 * left empty when there are no options.
 */
package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.syntax.xml.IXmlWriter;

import java.util.List;

public class WspTypeInst extends WspTypeRef implements IWspTypeInst {

  public static final String TAG_wspType = "wspType";
  public static final String TAG_option = "option";

  protected final List<IWspTypeRef> fOptions;

  /**
   * The type of pType with these options.
   */
  public WspTypeInst(IWspTypeRef pType, List<IWspTypeRef> pOptions) {
    super(pType.getKey(), pType.getLang(), pType.getVersion());
    fOptions = pOptions;
  }

  @Override
  public List<IWspTypeRef> getOptions() {
    return fOptions;
  }

  @Override
  public void writeXml(IXmlWriter pWriter) {
    xWriteRef(pWriter, TAG_wspType, this);
    if (fOptions.isEmpty()) {
      pWriter.writeEndEmptyTag();
    } else {
      pWriter.writeEndOpenTag();
      for (IWspTypeRef vOption : fOptions) {
        xWriteRef(pWriter, TAG_option, vOption);
        pWriter.writeEndEmptyTag();
      }
      pWriter.writeCloseTag(TAG_wspType);
    }
  }

  /**
   * Opens the tag and writes the three attributes but leaves the tag open, so each caller ends it
   * itself; a null version is passed on as a null value.
   */
  protected static void xWriteRef(IXmlWriter pWriter, String pTag, IWspTypeRef pRef) {
    pWriter.writeStartTag(pTag);
    pWriter.writeAttribute("key", pRef.getKey());
    pWriter.writeAttribute("lang", pRef.getLang());
    pWriter.writeAttribute("version", pRef.getVersion() != null ? pRef.getVersion().toString() : null);
  }
}
