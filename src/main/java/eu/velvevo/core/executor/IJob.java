package eu.velvevo.core.executor;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;

/**
 * A job run by an {@link IExecutor}: its props are its JSON, and each try calls it once the
 * executor has given it its session and environment.
 */
public interface IJob extends IAdaptable, IJsonisable, Callable<JobResult> {

  /**
   * The signature that finders match, null for none.
   */
  public String getJobSgn();

  public Map<String, Object> getProps();

  /**
   * Called by the executor before each try.
   */
  public void setContext(IJobSession pJobSession, Map<String, ? extends Object> pEnv);

  /**
   * Exec options used when none are given, null for none.
   */
  public Map<String, Object> getDefaultExecOptions();

  public IJob initFromJson(Map<String, Object> pJson);

  @Override
  public void writeJson(IJsonSerializer pJson);

  @Override
  public JobResult call() throws Exception;

  /**
   * A job whose try ends when the returned stage completes.
   */
  public interface IJobAsync extends IJob {
    /**
     * Used for async jobs in place of call.
     */
    public CompletionStage<JobResult> callAsync();
  }

  /**
   * The try that runs the job.
   */
  public interface IJobSession {
    /**
     * The account that the job runs for, null for none.
     */
    public String getOnBehalfOfUserAccount();

    public Object loadCheckpoint(String pKey);

    /**
     * JobStorageMemory keeps checkpoints on the job itself, so every try of the job shares them by
     * key.
     */
    public void saveCheckpoint(String pKey, Object pState);

    public ISrcContent getDatas(String pKey);
  }
}
