package eu.velvevo.core.service.executor;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues, schedules and runs the jobs of its job definitions with its executor, which keeps them
 * in its job storage. The executor starts with the service and stops with it.
 */
public class SvcExecutor extends SvcBase {

  /**
   * The job environment key of the universe (see JobAbstract.getUniverse).
   */
  public static final String ENV_universe = "ScUniverse";

  /**
   * A job definition: the code that CreateJob names, the job class, the permission needed to
   * create its jobs, its exec options and its static props, added over the props of each job.
   */
  public static class JobDef {
    protected String fCode;
    protected Class<? extends IJob> fJobClass;
    protected IPermission fPerm;
    protected Map<String, Object> fExecOptions;
    protected Map<String, Object> fStaticProps;

    public String getCode() {
      return fCode;
    }

    public void setCode(String pCode) {
      fCode = pCode;
    }

    public Class<? extends IJob> getJobClass() {
      return fJobClass;
    }

    public void setJobClass(Class<? extends IJob> pJobClass) {
      fJobClass = pJobClass;
    }

    public IPermission getPerm() {
      return fPerm;
    }

    public void setPerm(IPermission pPerm) {
      fPerm = pPerm;
    }

    public Map<String, Object> getExecOptions() {
      return fExecOptions;
    }

    public void setExecOptions(Map<String, Object> pExecOptions) {
      fExecOptions = pExecOptions;
    }

    public Map<String, Object> getStaticProps() {
      return fStaticProps;
    }

    public void setStaticProps(Map<String, Object> pStaticProps) {
      fStaticProps = pStaticProps;
    }

    /**
     * Creates the map on first use, so callers can add static props; getStaticProps then returns
     * this same map.
     */
    public Map<String, Object> getOrCreateStaticProps() {
      if (fStaticProps == null) fStaticProps = new HashMap<>();
      return fStaticProps;
    }
  }

  /**
   * Kept as the internal interface for startExecutor and stopExecutor, but exposed only as
   * IExecutor.
   */
  protected IExecutor.IExecutorInternal fExecutor;
  protected IJobStorage fJobStorage;
  protected Map<String, JobDef> fJobDefs = new HashMap<>();

  public IExecutor getExecutor() {
    return fExecutor;
  }

  public void setExecutor(IExecutor.IExecutorInternal pExecutor) {
    fExecutor = pExecutor;
  }

  public IJobStorage getJobStorage() {
    return fJobStorage;
  }

  public void setJobStorage(IJobStorage pJobStorage) {
    fJobStorage = pJobStorage;
  }

  public void addJobDef(JobDef pJobDef) {
    // The code is the key that CreateJob looks up; a definition with the same code replaces the
    // earlier one.
    fJobDefs.put(pJobDef.getCode(), pJobDef);
  }

  /**
   * Null when no job definition has this code.
   */
  public JobDef getJobDef(String pCode) {
    // HashMap accepts a null key, so without this check a definition added with a null code would
    // be found for a null code.
    return pCode != null ? fJobDefs.get(pCode) : null;
  }

  @Override
  public SvcExecutorDialog newDialog() {
    return new SvcExecutorDialog(this);
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // Set before startExecutor, so the environment is in place when the executor starts on the job
    // storage.
    fExecutor.setEnvironment(Collections.singletonMap(ENV_universe, getUniverse()));
    fExecutor.startExecutor(fJobStorage);
  }

  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    fExecutor.stopExecutor();
  }
}
