package eu.velvevo.core.execframe;

import javax.servlet.ServletContext;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.universe.IUniverse;

/**
 * Base of the exec frames. A subclass has a public constructor (IUniverseInternal, String code).
 */
public abstract class ExecFrameBase implements IExecFrame {

  protected final IUniverse.IUniverseInternal fUniverse;

  protected final String fCode;

  /**
   * Subclasses keep this signature, as the class comment requires.
   */
  public ExecFrameBase(IUniverse.IUniverseInternal pUniverse, String pCode) {
    fUniverse = pUniverse;
    fCode = pCode;
  }

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  /**
   * @return the loader that reads the params of this exec frame from its config element, or null.
   */
  public FragmentSaxHandlerBase injectParams() {
    // Null by default: the exec frame reads no params from its config element.
    return null;
  }

  /**
   * Does nothing by default.
   */
  @Override
  public void configureServletContext(ServletContext pServletContext) {
  }
}
