package eu.velvevo.wsp.provider;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The definition of a workspace, given by its provider: its code, its content and generation
 * roots, and its metadata (title, type).
 */
public interface IWspDefinition {

  /**
   * The content root; getSrcRootGen gives the root of the generated files. deleteWsp keeps both
   * unless "deleteContent" or "deleteGen" is true.
   */
  public ISrcNode getSrcRootContent();

  public ISrcNode getSrcRootGen();

  /**
   * The code under which IWspProvider.getWspDefinition finds this definition; WspUri prefixes ref
   * URIs with it.
   */
  public String getWspCode();

  public String getWspAliasCode();

  public String getWspTitle();

  public IWspTypeInst getWspType();

  /**
   * WspMeta holds the title and type, in the form written by writeWspMeta.
   */
  public WspMeta buildWspMeta();

  public Element getWspProperties(Object... pOptions);

  public IWspProvider getWspProvider();

  public ISrcServer getPrivateDataFolder(String pSrcUri) throws Exception;

  public void updateWspType(IWspTypeInst pWspType);

  public void writeWspMeta(WspMeta pWspMeta);

  public Object getWspParam(String pKeyParam);

  /**
   * @param pOptions "title": the new title.
   */
  public void updateWspParams(Map<String, Object> pOptions);

  /**
   * @param pDeleteParams "deleteContent", "deleteGen": true to delete these folders too.
   */
  public void deleteWsp(Map<String, Object> pDeleteParams) throws Exception;

  public boolean isIdAware();

  public DOMCanonizer.ECanonizerMode getXmlCanonizerMode();

  public boolean isPublicWsp();

  public void exportConfig(IXmlWriter pWriter, Map<String, Object> pOptions);

  public List<Object> listDependencies();

  public String canonizeRefUri(String pRefUri);
}
