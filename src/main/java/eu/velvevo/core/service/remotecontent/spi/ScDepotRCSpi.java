/*
 * HTTP provider that treats every URL as a depot and never requires the X-ScPortal header in
 * getContent.
 */
package eu.velvevo.core.service.remotecontent.spi;

import com.velvevo.src.ISrcNode;

import eu.velvevo.src.transform.TransformVolatileException;

import java.net.URL;

public class ScDepotRCSpi extends HttpRCSpi {

  @Override
  public boolean isFromScDepot(URL pUrl) {
    return true;
  }
  
  @Override
  public ISrcNode getContent(URL pUrl, boolean pRequireDepot, int pRedirectCounter) throws TransformVolatileException {
    // pRequireDepot is forced to false, so depot queries succeed without the header.
    return super.getContent(pUrl, false, pRedirectCounter);
  }
}
