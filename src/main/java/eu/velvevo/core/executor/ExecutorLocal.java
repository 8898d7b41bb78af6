/*
 * Runs jobs locally on a thread pool, while an external job storage keeps the job records, their
 * tries and their lifecycle. startExecutor must come first: it creates a ForkJoinPool if none was
 * set and starts the storage, which calls launch() for each try to run. launch wraps the try in a
 * JobWrapper and submits it; the wrapper marks the try working, runs the job synchronously or
 * asynchronously, reports the end to the storage, and serves as the job's session for checkpoints
 * and data. stopExecutor drains the pool, then stops and releases the storage; a null fJobStorage
 * marks the stopped state.
 */
package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.IExecutor.IExecutorInternal;
import eu.velvevo.core.executor.IJob.IJobAsync;
import eu.velvevo.core.executor.IJob.IJobSession;
import eu.velvevo.core.executor.IJobHandler.IJobHandlerInternal;
import eu.velvevo.core.executor.IJobHandler.IJobTry;
import eu.velvevo.core.executor.IJobStorage.IJobScheduler;
import eu.velvevo.core.universe.IUniverse.IUniverseInternal;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;

/**
 * {@link IExecutor} basique, déléguant le travail à un {@link ForkJoinPool}.
 * Le store est délégué à un {@link IJobStorage} externe
 *
 */
public class ExecutorLocal implements IExecutorInternal, IScheduler {
  /**
   * Handed to every job through setContext; JobAbstract.getUniverse reads the universe from it
   * under "ScUniverse".
   */
  protected Map<String, ? extends Object>   fEnvironment;
  protected IJobStorage                     fJobStorage;
  protected ExecutorService                 fThreadExecutor;
  /**
   * Seconds stopExecutor waits for running tasks; initFromXml can override it with the
   * awaitTerminationInS attribute.
   */
  protected int                             fThreadAwaitTermination      = 300;
  protected AtomicInteger                   fThreadNameCounter           = new AtomicInteger(1);

  /**
   * Wrapper d'un job, la classe en charge d'implémenter la logique commune a tous les jobs, et surtout d'interagir avec le
   * {@link IJobStorage} pour notifier de la bonne ou mauvaise exécution du job.
   */
  protected class JobWrapper implements Runnable, IJobSession {
    /**
     * The try this wrapper runs; every storage call and every session answer made by the wrapper
     * is keyed on it.
     */
    protected IJobTry fJobTry;

    public JobWrapper(IJobTry pJobTry) {
      fJobTry = pJobTry;
    }

    @SuppressWarnings("cast")
    @Override
    public void run() {
      // The storage is read into a local once, so the same instance serves the whole run,
      // including the async completion callback, even if stopExecutor clears the field meanwhile.
      IJobStorage vJobStorage = fJobStorage;
      if(vJobStorage == null) return; // Store déjà arrêté, toutes les phases seront considérées comme fini
      // tryWorking is the first storage call of the run and tryEnded the last, as IJobStorage
      // requires.
      vJobStorage.tryWorking(fJobTry);
      try {
        IJob vJob = fJobTry.getJobHandler().getJob();
        vJob.setContext(this, fEnvironment);
        // For async jobs the try ends only when the returned stage completes, so the pool thread
        // is freed at once; a failed stage is logged and recorded as an error message with a null
        // result.
        if(vJob instanceof IJobAsync) {
          //@formatter:off
          ((IJobAsync) vJob).callAsync()
            .whenComplete((pResult, pExc) -> {
              if(pExc != null) {
                ILogMsg vMsg = LogMgr.getMessage(pExc);
                vJobStorage.tryEnded(fJobTry, null, vMsg.readAsTextFormat(true));
                LogMgr.publishMessage(vMsg);
              } else vJobStorage.tryEnded(fJobTry, pResult, null);
            });
          //@formatter:on
        } else vJobStorage.tryEnded(fJobTry, vJob.call(), null);
      } catch (Throwable e) {
        // Any throwable from setup or a synchronous call is logged and ends the try with its text;
        // Errors are then rethrown to the pool, while exceptions stop here.
        ILogMsg vMsg = LogMgr.getMessage(e);
        LogMgr.publishMessage(vMsg);
        vJobStorage.tryEnded(fJobTry, null, vMsg.readAsTextFormat(true));
        if(e instanceof Error) throw (Error) e;
      }
    }

    @Override
    public String getOnBehalfOfUserAccount() {
      // Falls back to the handler's creator when the try carries no launch account, as with the
      // first try queued by executeJob, which passes null.
      String vAccount = fJobTry.getLaunchedBy();
      if(vAccount == null) vAccount = fJobTry.getJobHandler().getCreatedBy();
      return vAccount;
    }

    @Override
    public Object loadCheckpoint(String pKey) {
      return fJobStorage.loadCheckpoint(fJobTry, pKey);
    }

    @Override
    public void saveCheckpoint(String pKey, Object pState) {
      fJobStorage.saveCheckpoint(fJobTry, pKey, pState);
    }

    @Override
    public ISrcContent getDatas(String pKey) {
      return fJobStorage.getDatas(fJobTry, pKey);
    }

  }

  @SuppressWarnings("unchecked")
  @Override
  public void execute(Runnable pCommand) {
    fThreadExecutor.execute(pCommand);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // IJobFinder and IJobExecutorFreezable come straight from the storage; IScheduler is offered
    // only when the storage adapts to IJobScheduler; every other type gives null.
    if(pInterface == IJobFinder.class) return fJobStorage.getAdapted(pInterface);
    if(pInterface == IScheduler.class) {
      // Dans le cas ou le storage est lui même adapté à {@link IJobScheduler} on délèguera les appels de {@link #scheduleJob} à celui ci.
      if(fJobStorage.getAdapted(IJobScheduler.class) != null) return (T) this;
    }
    if(pInterface == IJobExecutorFreezable.class) return (T) fJobStorage.getAdapted(IJobExecutorFreezable.class);
    return null;
  }

  @Override
  public IJobHandler executeJob(IJob pJob, Map<String, Object> pExecOptions) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = vUser != null ? vUser.getAccount() : null;
    // The creating account is that of the current thread user, or null without one; the handler is
    // stored first, then a first try with no launch account is queued at once.
    IJobHandlerInternal vHandler = fJobStorage.newJobHandler(pJob, pExecOptions, vAccount);
    fJobStorage.newTry(vHandler, null);
    return vHandler;
  }

  @Override
  public boolean forceExecuteJob(IJobHandler pJobHandler) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = vUser != null ? vUser.getAccount() : null;
    // Returns true only when the storage accepted a new try, recorded as launched by the current
    // user.
    return fJobStorage.newTry(((IJobHandlerInternal) pJobHandler), vAccount) != null;
  }

  @Override
  public IJobHandler scheduleJob(IJob pJob, long pStartTime, Map<String, Object> pOptions) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = vUser != null ? vUser.getAccount() : null;
    // The storage's scheduler is non-null only when this was reached through getAdapted(IScheduler.class).
    // The schedule() result is not checked.
    IJobHandlerInternal vHandler = fJobStorage.newJobHandler(pJob, pOptions, vAccount);
    fJobStorage.getAdapted(IJobScheduler.class).schedule(vHandler, pStartTime);
    return vHandler;
  }

  @Override
  public IJobHandler getJobById(String pJobId) {
    return fJobStorage.getJobById(pJobId);
  }


  @Override
  public synchronized void startExecutor(IJobStorage pJobStorage) {
    // fJobStorage is set only by this method and cleared only by stopExecutor, so a second start
    // without a stop fails.
    if(fJobStorage != null) throw new ScException("Already started.");
    // The pool size is the processor count capped at 1024; the final true puts the pool in async
    // (FIFO) mode for tasks that are never joined.
    if(fThreadExecutor == null) fThreadExecutor = new ForkJoinPool(Math.min(1024, Runtime.getRuntime().availableProcessors()), ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);
    fJobStorage = pJobStorage;
    // The field is assigned before the storage starts, because the storage may call launch() right
    // away and launch reads it on failure.
    fJobStorage.startStore(this);
  }

  @Override
  public synchronized void stopExecutor() {
    // With no pool, nothing is done, so the storage is stopped only when a pool exists.
    if(fThreadExecutor != null) {
      try {
        fThreadExecutor.shutdown();
        fThreadExecutor.awaitTermination(fThreadAwaitTermination, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        LogMgr.publishException(e, "Thread interrupted!", ILogMsg.LogType.Info);
      }
      // After the wait the pool is dropped whether or not all tasks ended; a wrapper that starts
      // after fJobStorage is cleared returns without touching the storage.
      fThreadExecutor = null;
      fJobStorage.stopStore();
      fJobStorage = null;
    }
  }

  @Override
  public void launch(IJobTry pJobTry) {
    try {
      execute(new JobWrapper(pJobTry));
    } catch (Throwable e) {
      // If submission fails, for instance because a shut-down pool rejects the task, the try is
      // ended with the error so it does not stay launched; the throwable is then rethrown wrapped.
      fJobStorage.tryEnded(pJobTry, null, LogMgr.peekMessage(e).readAsTextFormat(true));
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public Map<String, ? extends Object> getEnvironment() {
    return fEnvironment;
  }

  @Override
  public void setEnvironment(Map<String, ? extends Object> pEnvironment) {
    fEnvironment = pEnvironment;
  }

  @Override
  public IFragmentSaxHandler initFromXml(IUniverseInternal pUniverse, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
    // The current value is passed to getInt as the fallback; null is returned because no nested
    // XML reader is needed.
    fThreadAwaitTermination = ObjectConverter.getInt(pAttributes.getValue("awaitTerminationInS"), fThreadAwaitTermination);
    return null;
  }


  public ExecutorService getThreadExecutor() {
    return fThreadExecutor;
  }

  public void setThreadExecutor(ExecutorService pThreadExecutor) {
    fThreadExecutor = pThreadExecutor;
  }

  public int getThreadAwaitTermination() {
    return fThreadAwaitTermination;
  }

  public void setThreadAwaitTermination(int pThreadAwaitTermination) {
    fThreadAwaitTermination = pThreadAwaitTermination;
  }

}
