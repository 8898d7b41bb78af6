package eu.velvevo.chain.jetty;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;

/**
 * Starts the server: the universes of a config folder (each "*.xml" file of it) on Jetty.
 * Settings (system properties): "velvevo.config" the config folder when no argument gives it,
 * "velvevo.host" (127.0.0.1 by default) and "velvevo.port" (8080 by default, 0 for any free port).
 */
public class InitAppScBean {

  public static final String PROP_config = "velvevo.config";
  public static final String PROP_host = "velvevo.host";
  public static final String PROP_port = "velvevo.port";

  /** Context attribute holding the List&lt;IUniverse&gt;. */
  public static final String ATT_universes = "ScUniverses";

  protected static volatile Server sServer;

  public static Server getServer() {
    return sServer;
  }

  public static void main(String[] pArgs) throws Exception {
    // An argument wins over the property; the default is relative to the working folder.
    String vConfig = pArgs.length > 0 ? pArgs[0] : System.getProperty(PROP_config, "src/main/config");
    // Integer.getInteger gives 8080 when the property is unset or not a number.
    Server vServer = startServer(new File(vConfig), System.getProperty(PROP_host, "127.0.0.1"), Integer.getInteger(PROP_port, 8080));
    LogMgr.publishTrace("Server started on %s", vServer.getURI());
    // Blocks main until the server stops.
    vServer.join();
  }

  /**
   * Loads the universes, then starts the server; it stops their services when it stops.
   */
  public static Server startServer(File pConfigFolder, String pHost, int pPort) throws Exception {
    // Universes load before the server exists, so a load failure leaves no server started.
    final List<IUniverse> vUniverses = UniverseLoader.loadUniverses(pConfigFolder);
    Server vServer = new Server(new InetSocketAddress(pHost, pPort));
    ServletContextHandler vContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    vContext.setContextPath("/");
    // Requests run with it as context class loader: the websocket container finds its services by it.
    vContext.setClassLoader(InitAppScBean.class.getClassLoader());
    vContext.setAttribute(ATT_universes, vUniverses);
    // Each exec frame configures the servlet context when the websocket container is set up, at
    // context start.
    WebSocketServerContainerInitializer.configure(vContext, (pServletContext, pWsContainer) -> {
      for (IUniverse vUniverse : vUniverses) {
        for (IExecFrame vExecFrame : vUniverse.getExecFrames()) vExecFrame.configureServletContext(pServletContext);
      }
    });
    vServer.setHandler(vContext);
    vServer.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
      @Override
      public void lifeCycleStopping(LifeCycle pEvent) {
        // Every loaded universe must be a Universe, or stopping throws ClassCastException.
        for (IUniverse vUniverse : vUniverses) ((Universe) vUniverse).stopServices();
      }
    });
    // A JVM shutdown stops the server, which stops the services through the listener above.
    vServer.setStopAtShutdown(true);
    // Set before start, so getServer gives the server while it is starting.
    sServer = vServer;
    vServer.start();
    return vServer;
  }

  /**
   * @return the port the server listens on.
   */
  public static int getLocalPort(Server pServer) {
    // Only the first connector is read; with port 0 this gives the port actually bound, once
    // started.
    return ((ServerConnector) pServer.getConnectors()[0]).getLocalPort();
  }
}
