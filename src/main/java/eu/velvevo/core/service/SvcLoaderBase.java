package eu.velvevo.core.service;

import eu.velvevo.core.universe.UniverseSubLoaderBase;

/**
 * Base of the loaders of services: the root element creates the service in fCurrentService.
 */
public abstract class SvcLoaderBase extends UniverseSubLoaderBase {

  /**
   * Set by the root element; the child elements of the service add to it.
   */
  protected SvcBase fCurrentService;
}
