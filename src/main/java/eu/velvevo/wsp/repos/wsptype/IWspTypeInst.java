package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.syntax.xml.IXmlWriter;

import java.util.List;

/**
 * The type of a workspace, with its options.
 */
public interface IWspTypeInst extends IWspTypeRef {

  /**
   * parseWspMeta gives an empty list when the file has no option.
   */
  public List<? extends IWspTypeRef> getOptions();

  /**
   * Writes the type as &lt;wspType key lang version&gt; holding an &lt;option key lang
   * version/&gt; an option.
   */
  public void writeXml(IXmlWriter pWriter);
}
