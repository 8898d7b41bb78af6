package eu.velvevo.core.executor;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.universe.IUniverse;

/**
 * A job that works in the universe of its environment, on behalf of the user of its session.
 */
public abstract class JobUniverse extends JobBasic {

  @Override
  public JobResult call() throws Exception {
    IUniverse vUniverse = getUniverse();
    // The thread session opens before the user is set, and the finally block ends it even when
    // executeJob throws.
    vUniverse.startThreadSession();
    try {
      ThreadUser.setUser(vUniverse.getUser(fJobSession.getOnBehalfOfUserAccount()));
      return executeJob();
    } finally {
      vUniverse.endThreadSession();
    }
  }

  protected abstract JobResult executeJob() throws Exception;
}
