package eu.velvevo.core.service.batch;

/**
 * A task of a batch, read from its element then run in a batch context.
 */
public interface IBatchTask extends IBatchStatus {

  /**
   * Waiting until the task runs, Pending while it runs, then Finished or Failed.
   */
  public static enum StatusTask {
    Waiting, Pending, Finished, Failed
  }

  /**
   * Must be set before run; the task reads its variables and universe from it.
   */
  public void setContext(BatchContext pContext);

  public void run();

  /**
   * @return true when the task must run in the thread of its caller.
   */
  public boolean isSynchRequired();
}
