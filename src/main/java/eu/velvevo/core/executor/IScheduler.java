package eu.velvevo.core.executor;

import java.util.Map;

/**
 * An {@link IExecutor} that can run a job at a planned time.
 */
public interface IScheduler {

  /**
   * Creates a handler for the job, planned for pStartTime (ms since the epoch).
   */
  public IJobHandler scheduleJob(IJob pJob, long pStartTime, Map<String, Object> pOptions);
}
