/*
 * Builds Java values from XON SAX events with two parallel stacks: fValues holds the containers
 * being filled and fKeys the key attribute of each open element. Each start element pushes a new
 * Map, List or StringBuilder, and text is collected into a StringBuilder on top. Each end element
 * pops both stacks and adds the finished value to its parent, or stores it as the loaded object
 * when nothing is left open.
 */
package eu.velvevo.commons.syntax.xon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

/**
 * XON: JSON values written in XML. &lt;map&gt; holds entries (each child has a "key" attribute),
 * &lt;list&gt; holds items, &lt;str&gt; holds its text. For example:
 * &lt;list&gt;&lt;map&gt;&lt;str key="account"&gt;jdoe&lt;/str&gt;&lt;/map&gt;&lt;/list&gt;.
 */
public class XonParser {

  public static final String TAG_map = "map";
  public static final String TAG_list = "list";
  public static final String TAG_str = "str";
  public static final String ATT_key = "key";

  /**
   * Reads a XON value: Map, List or String.
   */
  public static class XonSaxHandler extends FragmentSaxHandlerBase {

    /** The values being read, from the outermost: Map, List or StringBuilder. */
    protected final List<Object> fValues = new ArrayList<Object>();

    protected final List<String> fKeys = new ArrayList<String>();

    protected Object fLoadedObject;

    public Object getLoadedObject() {
      return fLoadedObject;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Any element other than map, list or str stops the reading with an error.
      if (pLocalName == TAG_map) fValues.add(new LinkedHashMap<String, Object>());
      else if (pLocalName == TAG_list) fValues.add(new ArrayList<Object>());
      else if (pLocalName == TAG_str) fValues.add(new StringBuilder());
      else throw LogMgr.newException("Unknown XON element '%s'.", pQName);
      // The key is pushed even when absent, as null, so both stacks keep the same depth.
      fKeys.add(pAttributes.getValue(ATT_key));
      return true;
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) {
      // Text is kept only inside a str element, so spaces between the children of a map or list
      // are dropped.
      if (!fValues.isEmpty() && fValues.get(fValues.size() - 1) instanceof StringBuilder) {
        ((StringBuilder) fValues.get(fValues.size() - 1)).append(pCh, pStart, pLength);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
      Object vValue = fValues.remove(fValues.size() - 1);
      String vKey = fKeys.remove(fKeys.size() - 1);
      // A str value becomes a String when its element ends; an empty str gives an empty string.
      if (vValue instanceof StringBuilder) vValue = vValue.toString();
      // Inside a map the child's key is used, null when it has none; inside a list the key is
      // ignored.
      if (fValues.isEmpty()) fLoadedObject = vValue;
      else if (fValues.get(fValues.size() - 1) instanceof Map) ((Map<String, Object>) fValues.get(fValues.size() - 1)).put(vKey, vValue);
      else ((List<Object>) fValues.get(fValues.size() - 1)).add(vValue);
    }
  }
}
