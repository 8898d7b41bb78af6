package eu.velvevo.commons.util.lang;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;

/**
 * Language helpers.
 */
public class LangUtils {

  /**
   * A text in a language; written in JSON as its text.
   */
  public static class Label implements IJsonisable {
    protected final String fLang;
    protected final String fText;

    public Label(String pLang, String pText) {
      fLang = pLang;
      fText = pText;
    }

    @Override
    public void writeJson(IJsonSerializer pJson) {
      // Only the text is written: the language does not appear in the JSON.
      pJson.valString(fText);
    }

    @Override
    public String toString() {
      return fText;
    }
  }
}
