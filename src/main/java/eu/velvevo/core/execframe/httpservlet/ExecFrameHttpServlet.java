package eu.velvevo.core.execframe.httpservlet;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.ExecFrameBase;
import eu.velvevo.core.execframe.httpservlet.servlets.SingleServiceServlet;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.IUniverse;

/**
 * HTTP exec frame: each service of the universe is served by a SingleServiceServlet at the
 * service path + '/' + its URN.
 */
public class ExecFrameHttpServlet extends ExecFrameBase implements IExecFrameHttpServlet {

  /** Path of the services in the servlet context, ex "/web". */
  protected String fPublicServicePath = "";

  protected IAuthConnector fAuthConnector;

  protected IHttpRequestConnector fHttpRequestConnector = new HttpRequestConnector(this);

  /**
   * Volatile, so other threads see a new mode at once without taking a lock.
   */
  protected volatile HttpMaintenanceMode fMaintenanceMode;

  public ExecFrameHttpServlet(IUniverse.IUniverseInternal pUniverse, String pCode) {
    super(pUniverse, pCode);
  }

  /**
   * Only the joining slash is added. Path "/web" with URN "doc" gives "/web/doc"; the default
   * empty path gives "/doc".
   */
  public String buildUrlService(IService pService) {
    return fPublicServicePath + '/' + pService.getSvcUrn();
  }

  @Override
  public void configureServletContext(ServletContext pServletContext) {
    for (IService vSvc : getUniverse().getServices()) {
      // Names must be unique in the servlet context. They join the universe, frame and service
      // codes with '~', so equal codes would collide.
      ServletRegistration.Dynamic vServlet = pServletContext.addServlet(getUniverse().getUniverseCode() + "~" + getCode() + "~" + vSvc.getSvcCode(), new SingleServiceServlet().setService(vSvc).setUniverse(getUniverse(), this));
      vServlet.addMapping(buildUrlService(vSvc) + "/*");
      // Multipart requests give their parts (the content of a WebDAV PUT by POST).
      vServlet.setMultipartConfig(new MultipartConfigElement(""));
    }
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    return new ExecFrameHttpServletLoader(this);
  }

  /**
   * Only one trailing slash is dropped. "/web/" gives "/web", "/" gives "", "/web//" gives
   * "/web/", and null gives "".
   */
  public void setPublicServicePath(String pPath) {
    // enleve le / de la fin
    fPublicServicePath = pPath == null ? "" : pPath.endsWith("/") ? pPath.substring(0, pPath.length() - 1) : pPath;
  }

  @Override
  public IAuthConnector getAuthConnector() {
    return fAuthConnector;
  }

  @Override
  public IHttpRequestConnector getHttpRequestConnector() {
    return fHttpRequestConnector;
  }

  @Override
  public HttpMaintenanceMode getMaintenanceMode() {
    return fMaintenanceMode;
  }

  @Override
  public void setMaintenanceMode(HttpMaintenanceMode pMaintenanceMode) {
    fMaintenanceMode = pMaintenanceMode;
  }
}
