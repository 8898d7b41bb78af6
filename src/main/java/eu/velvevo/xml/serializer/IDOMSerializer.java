package eu.velvevo.xml.serializer;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * A IDOMSerializer is able to serialize a DOM Node.
 */
public interface IDOMSerializer {


  /**
   * Serializes the DOM node.
   */
  public void serialize(Node node) throws IOException;


}
