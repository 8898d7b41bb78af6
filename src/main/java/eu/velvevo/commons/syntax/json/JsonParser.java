package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;

/**
 * Reads a JSON text as objects (Map, List, String, Number, Boolean, null).
 */
public class JsonParser {

  public Object parseValue(String pJson) {
    // Null or blank text gives null.
    return CdmObjectBuilder.parseCdmOrJson(pJson);
  }
}
