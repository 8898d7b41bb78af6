package eu.velvevo.wsp.repos;

/**
 * A service that holds a repository.
 */
public interface IRepositoryHandler {

  /**
   * SvcRepository returns itself.
   */
  public IRepository getRepository();
}
