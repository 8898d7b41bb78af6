package eu.velvevo.core.execframe;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

/**
 * Base of the loaders of the parts of an exec frame (an auth connector...), named by class in a
 * "type" attribute: a public no-arg constructor; the root element creates the loaded object.
 */
public abstract class ExecFrameSubLoaderBase<T> extends FragmentSaxHandlerBase {

  /**
   * Set by the parent loader before it hands over the element, as ExecFrameWebSocketLoader does.
   */
  protected IExecFrame fExecFrame;

  public void setExecFrame(IExecFrame pExecFrame) {
    fExecFrame = pExecFrame;
  }

  /**
   * The parent reads this right after initSaxHandlerForElement, so it must already exist by then.
   */
  public abstract T getLoadedObject();
}
