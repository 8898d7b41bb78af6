package eu.velvevo.core.service.batch;

import eu.velvevo.commons.syntax.xml.IXmlWriter;

/**
 * The status of a batch, or of one of its tasks, with its rich status in XML.
 */
public interface IBatchStatus {

  public IBatchTask.StatusTask getStatus();

  /**
   * Writes the status as XML elements into pXmlWriter.
   */
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception;
}
