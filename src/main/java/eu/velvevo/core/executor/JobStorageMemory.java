/*
 * Keeps jobs, their tries and their checkpoints in memory, and drives their life cycle for an
 * executor. newJobHandler registers a Handler under a random UUID. newTry adds a JobTry and either
 * launches it through the executor or, while frozen, queues its handler; the executor then reports
 * through tryWorking and tryEnded, which update both the try and the handler's last status.
 * schedule arms a one-thread timer that later calls newTry unless the plan has gone stale. Every
 * method that touches the job map, the queue or the frozen flag is synchronized on the storage,
 * and startStore must run before any launch or schedule, since it sets the executor and creates
 * the timer.
 */
package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.IExecutor.IExecutorInternal;
import eu.velvevo.core.executor.IJobHandler.EJobStatus;
import eu.velvevo.core.executor.IJobHandler.IJobHandlerInternal;
import eu.velvevo.core.executor.IJobHandler.IJobTry;
import eu.velvevo.core.universe.IUniverse.IUniverseInternal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;

/**
 * {@link IJobStorage} held in memory: jobs live until they are deleted or the server stops. A try
 * is launched as soon as it is created, unless the storage is frozen: it then waits in the queue
 * of the storage, in an order that moveJobInQueue changes, until the storage is unfrozen. Planned
 * jobs are launched by a timer thread.
 */
public class JobStorageMemory implements IJobStorage, IJobStorage.IJobScheduler, IJobFinder, IExecutor.IJobExecutorFreezable {

  /**
   * One run of a job. Its fields are written only by the constructor and the synchronized storage
   * methods, and are volatile so the getters can read them without the lock; the times stay -1
   * until reached.
   */
  protected class JobTry implements IJobTry {
    protected final Handler fHandler;
    protected final String fLaunchedBy;
    /**
     * Stays waiting until tryWorking makes it launched, then tryEnded makes it done or failed.
     */
    protected volatile EJobStatus fStatus = EJobStatus.waiting;
    protected volatile long fStarted = -1;
    protected volatile long fFinished = -1;
    protected volatile JobResult fResult;
    protected volatile String fError;

    protected JobTry(Handler pHandler, String pLaunchedBy) {
      fHandler = pHandler;
      fLaunchedBy = pLaunchedBy;
    }

    @Override
    public IJobHandler getJobHandler() {
      return fHandler;
    }

    @Override
    public long getStarted() {
      return fStarted;
    }

    @Override
    public long getFinished() {
      return fFinished;
    }

    @Override
    public String getErrorMessage() {
      return fError;
    }

    @Override
    public JobResult getResult() {
      return fResult;
    }

    @Override
    public String getLaunchedBy() {
      return fLaunchedBy;
    }

    @Override
    public EJobStatus getTryStatus() {
      return fStatus;
    }
  }

  /**
   * A job and its history. fTries is copy-on-write, so getTries and getLastTry can be read without
   * the lock while newTry adds tries under it.
   */
  protected class Handler implements IJobHandlerInternal {
    protected final String fId = UUID.randomUUID().toString();
    protected final IJob fJob;
    protected final Map<String, Object> fOptions;
    protected final String fCreatedBy;
    protected final long fCreated = System.currentTimeMillis();
    protected final List<IJobTry> fTries = new CopyOnWriteArrayList<>();
    /**
     * A plain map, reached only through the synchronized saveCheckpoint and loadCheckpoint.
     */
    protected final Map<String, Object> fCheckpoints = new HashMap<>();
    // Planned until a try is queued, then the status of the last try.
    protected volatile EJobStatus fStatus = EJobStatus.planned;
    /**
     * Set by schedule and never reset when the try launches; toJson writes it only while the
     * status is planned.
     */
    protected volatile long fPlanned = NOT_PLANNED;
    protected volatile long fLastQueued = -1;
    protected volatile long fFirstStarted = -1;
    protected volatile long fLastFinished = -1;

    protected Handler(IJob pJob, Map<String, Object> pOptions, String pCreatedBy) {
      fJob = pJob;
      fOptions = pOptions;
      fCreatedBy = pCreatedBy;
    }

    @Override
    public String getJobId() {
      return fId;
    }

    @Override
    public IJob getJob() {
      return fJob;
    }

    @Override
    public Map<String, Object> getExecuteOptions() {
      return fOptions;
    }

    @Override
    public long getCreated() {
      return fCreated;
    }

    @Override
    public String getCreatedBy() {
      return fCreatedBy;
    }

    @Override
    public long getLastQueued() {
      return fLastQueued;
    }

    @Override
    public long getFirstStarted() {
      return fFirstStarted;
    }

    @Override
    public long getLastFinished() {
      // Returns -1 unless the last status isFinished, even when an earlier try did end, so an old
      // end time is not reported while a new try waits or runs.
      return fStatus.isFinished() ? fLastFinished : -1;
    }

    @Override
    public IJobTry getLastTry() {
      return fTries.isEmpty() ? null : fTries.get(fTries.size() - 1);
    }

    @Override
    public EJobStatus getLastJobStatus() {
      return fStatus;
    }

    @Override
    public long getPlanned() {
      return fPlanned;
    }

    @Override
    public int getAutoRetries() {
      // Always 0: each try comes from a newTry call, either direct or through a planned launch.
      return 0;
    }

    @Override
    public List<IJobTry> getTries() {
      return fTries;
    }

    /**
     * The job with its tries; pFull adds the props of the job.
     */
    @Override
    public void toJson(IJsonSerializer pSerializer, boolean pFull) {
      pSerializer.startObject();
      pSerializer.key(JSONKEY_id).valString(fId);
      // A null signature leaves the key out. createdBy is likewise left out when null, and
      // lastQueued while it is still -1.
      String vSgn = IJobHandlerInternal.computeFullJobSgn(fJob);
      if(vSgn != null) pSerializer.key(JSONKEY_jobSgn).valString(vSgn);
      pSerializer.key(JSONKEY_created).valNumber(fCreated);
      if(fCreatedBy != null) pSerializer.key(JSONKEY_createdBy).valString(fCreatedBy);
      if(fLastQueued > 0) pSerializer.key(JSONKEY_lastQueued).valNumber(fLastQueued);
      pSerializer.key(JSONKEY_lastStatus).val(fStatus);
      if(fStatus == EJobStatus.planned) pSerializer.key(JSONKEY_planned).valNumber(fPlanned);
      pSerializer.key(JSONKEY_tries).startArray();
      for(IJobTry vTry : fTries) vTry.toJson(pSerializer);
      pSerializer.endArray();
      if(pFull) {
        pSerializer.key(JSONKEY_jobProps);
        fJob.writeJson(pSerializer);
      }
      pSerializer.endObject();
    }
  }

  /**
   * LinkedHashMap keeps the order of creation, which findJobs returns.
   */
  protected final Map<String, Handler> fJobs = new LinkedHashMap<>();
  /**
   * Tries queued while frozen, not yet launched.
   */
  protected final LinkedList<Handler> fQueue = new LinkedList<>();
  protected IExecutorInternal fExecutor;
  protected ScheduledExecutorService fTimer;
  /**
   * Read and written only under the storage lock.
   */
  protected boolean fFrozen;

  @Override
  public synchronized IJobHandlerInternal newJobHandler(IJob pJob, Map<String, Object> pOptions, String pAccount) {
    // The job is stored at once, with status planned and no try, so findJobs sees it before
    // anything runs.
    Handler vHandler = new Handler(pJob, pOptions, pAccount);
    fJobs.put(vHandler.fId, vHandler);
    return vHandler;
  }

  @Override
  public synchronized IJobHandlerInternal getJobById(String pJobId) {
    return fJobs.get(pJobId);
  }

  /**
   * Refused (null) while the job is in the queue.
   */
  @Override
  public synchronized IJobTry newTry(IJobHandlerInternal pJobHandler, String pAccount) {
    Handler vHandler = (Handler) pJobHandler;
    // A job whose last status isInQueue already has a try pending or running, so a second try is
    // refused.
    if(vHandler.fStatus.isInQueue()) return null;
    JobTry vTry = new JobTry(vHandler, pAccount);
    vHandler.fTries.add(vTry);
    vHandler.fStatus = EJobStatus.waiting;
    vHandler.fLastQueued = System.currentTimeMillis();
    // While frozen, the handler rather than the try is queued; freezeLaunchJob later launches the
    // getLastTry of each queued handler.
    if(fFrozen) fQueue.add(vHandler);
    else fExecutor.launch(vTry);
    return vTry;
  }

  @Override
  public synchronized void tryWorking(IJobTry pJobTry) {
    JobTry vTry = (JobTry) pJobTry;
    vTry.fStarted = System.currentTimeMillis();
    vTry.fStatus = EJobStatus.launched;
    vTry.fHandler.fStatus = EJobStatus.launched;
    // fFirstStarted keeps the start of the first try only; later tries change just their own
    // fStarted.
    if(vTry.fHandler.fFirstStarted < 0) vTry.fHandler.fFirstStarted = vTry.fStarted;
  }

  @Override
  public synchronized void tryEnded(IJobTry pJobTry, JobResult pResult, String pErrorMessage) {
    JobTry vTry = (JobTry) pJobTry;
    vTry.fResult = pResult;
    vTry.fError = pErrorMessage;
    vTry.fFinished = System.currentTimeMillis();
    // Only a result whose success is finished counts as done. A null result, such as the one
    // moveJobInQueue passes, or any other success value makes the try failed, with the error
    // message kept beside it.
    vTry.fStatus = pResult != null && pResult.getJobSuccess() == JobResult.EJobSucess.finished ? EJobStatus.done : EJobStatus.failed;
    vTry.fHandler.fStatus = vTry.fStatus;
    vTry.fHandler.fLastFinished = vTry.fFinished;
  }

  /**
   * Refused (false) while the job runs or waits in the executor.
   */
  @Override
  public synchronized boolean deleteJob(IJobHandler pJobHandler) {
    Handler vHandler = (Handler) pJobHandler;
    // A job that isInQueue but is not in the storage queue was handed to the executor and is kept.
    // One still in the storage queue is dropped from it along with the job. A handler that was
    // already deleted gives false.
    if(vHandler.fStatus.isInQueue() && !fQueue.contains(vHandler)) return false;
    fQueue.remove(vHandler);
    return fJobs.remove(vHandler.fId) != null;
  }

  /**
   * Moves a job in the queue of the storage (jobs queued while frozen). A negative position ends
   * its try as failed. Returns its new position, -1 when it is out of the queue.
   */
  @Override
  public synchronized int moveJobInQueue(IJobHandler pJobHandler, int pPosition) {
    // Example: with the queue [A, B, C], moving C to 0 gives [C, A, B] and returns 0. Moving A to
    // 9 first removes A, then clamps 9 to the remaining size 2, giving [B, C, A] and returning 2.
    if(!fQueue.remove(pJobHandler)) return -1;
    if(pPosition < 0) {
      // The job was just taken out of the queue, so this failed try is never launched. tryEnded
      // locks the same storage that this thread already holds, so the call does not block.
      tryEnded(pJobHandler.getLastTry(), null, "Removed from the queue.");
      return -1;
    }
    int vPosition = Math.min(pPosition, fQueue.size());
    fQueue.add(vPosition, (Handler) pJobHandler);
    return vPosition;
  }

  /**
   * Checkpoints live on the handler, so a later try of the same job loads what an earlier try
   * saved, while the keys of different jobs never collide.
   */
  @Override
  public synchronized void saveCheckpoint(IJobTry pJobTry, String pKey, Object pState) {
    ((JobTry) pJobTry).fHandler.fCheckpoints.put(pKey, pState);
  }

  @Override
  public synchronized Object loadCheckpoint(IJobTry pJobTry, String pKey) {
    return ((JobTry) pJobTry).fHandler.fCheckpoints.get(pKey);
  }

  /**
   * No data is stored with the jobs.
   */
  @Override
  public ISrcContent getDatas(IJobTry pJobTry, String pSrcKey) {
    return null;
  }

  @Override
  public void startStore(IExecutorInternal pExecutor) {
    fExecutor = pExecutor;
    // One daemon thread named JobScheduler runs the planned launches one after another and does
    // not keep the JVM alive.
    fTimer = Executors.newSingleThreadScheduledExecutor(pRunnable -> {
      Thread vThread = new Thread(pRunnable, "JobScheduler");
      vThread.setDaemon(true);
      return vThread;
    });
  }

  @Override
  public void stopStore() {
    // shutdownNow drops the launches not yet due; the jobs themselves stay in memory.
    fTimer.shutdownNow();
  }

  @Override
  public IFragmentSaxHandler initFromXml(IUniverseInternal pUniverse, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
    return null;
  }

  /**
   * Plans the job; refused (false) while it is in the queue. A past time launches it at once.
   */
  @Override
  public synchronized boolean schedule(IJobHandlerInternal pJobHandler, long pStartTime) {
    Handler vHandler = (Handler) pJobHandler;
    if(vHandler.fStatus.isInQueue()) return false;
    vHandler.fStatus = EJobStatus.planned;
    vHandler.fPlanned = pStartTime;
    // Example: planned 5000 ms ahead, the delay is 5000 ms; planned 2000 ms in the past, max gives
    // a delay of 0, so it launches at once. Each call arms a new task, and xLaunchPlanned tells
    // the stale ones apart.
    fTimer.schedule(() -> xLaunchPlanned(vHandler, pStartTime), Math.max(0, pStartTime - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    return true;
  }

  /**
   * Unless the job was deleted, launched or planned again meanwhile.
   */
  protected synchronized void xLaunchPlanned(Handler pHandler, long pStartTime) {
    // Three checks: the job is still planned (no newTry has launched it meanwhile), it is planned
    // for this very time (it was not rescheduled), and it is still stored under its id (it was not
    // deleted). The try gets a null launcher account.
    if(pHandler.fStatus == EJobStatus.planned && pHandler.fPlanned == pStartTime && fJobs.get(pHandler.fId) == pHandler) newTry(pHandler, null);
  }

  @Override
  public synchronized boolean isFrozen() {
    return fFrozen;
  }

  /**
   * Unfreezing launches the tries of the queue, in its order.
   */
  @Override
  public synchronized void freezeLaunchJob(boolean pFrozen) {
    fFrozen = pFrozen;
    if(!pFrozen) {
      // Launching happens under the lock and in queue order, and the queue is cleared only after
      // each try has gone to the executor. Freezing leaves the tries already in the executor
      // alone.
      for(Handler vHandler : fQueue) fExecutor.launch(vHandler.getLastTry());
      fQueue.clear();
    }
  }

  @Override
  public Iterator<IJobHandler> findJobs(EnumSet<EJobStatus> pStatus, String pAccountCreator, String pRegexpSgn, int pMaxResults) {
    // -1 for both bounds means no date filter.
    return findJobs(pStatus, pAccountCreator, pRegexpSgn, -1L, -1L, pMaxResults);
  }

  /**
   * In the order of creation; a negative bound is no bound.
   */
  @Override
  public synchronized Iterator<IJobHandler> findJobs(EnumSet<EJobStatus> pStatus, String pAccountCreator, String pRegexpSgn, long pCreatedBefore, long pCreatedAfter, int pMaxResults) {
    List<IJobHandler> vResult = new ArrayList<>();
    for(Handler vHandler : fJobs.values()) {
      // pMaxResults caps the list; a value of zero or below returns nothing, since the empty
      // list's size 0 already reaches it.
      if(vResult.size() >= pMaxResults) break;
      // Both bounds are exclusive: with pCreatedAfter at 1000, a job created at 1000 is left out.
      if(xMatches(vHandler, pStatus, pAccountCreator, pRegexpSgn) && (pCreatedBefore < 0 || vHandler.fCreated < pCreatedBefore) && (pCreatedAfter < 0 || vHandler.fCreated > pCreatedAfter)) vResult.add(vHandler);
    }
    return vResult.iterator();
  }

  /**
   * The jobs in the executor, by queue time, then those of the queue of the storage.
   */
  @Override
  public synchronized Iterator<IJobHandler> findJobsInQueue(EnumSet<EJobStatus> pStatus, String pAccountCreator, String pRegexpSgn, int pFirstIndex, int pMaxResults) {
    List<IJobHandler> vQueue = new ArrayList<>();
    for(Handler vHandler : fJobs.values()) {
      // Jobs in the executor are those that isInQueue but are not in the storage queue. They are
      // sorted by last queue time, and the storage queue follows in its own order before
      // filtering.
      if(vHandler.fStatus.isInQueue() && !fQueue.contains(vHandler)) vQueue.add(vHandler);
    }
    vQueue.sort(Comparator.comparingLong(IJobHandler::getLastQueued));
    vQueue.addAll(fQueue);
    vQueue.removeIf(pHandler -> !xMatches((Handler) pHandler, pStatus, pAccountCreator, pRegexpSgn));
    // The long sum keeps pFirstIndex + pMaxResults from overflowing, for example with pMaxResults
    // at Integer.MAX_VALUE. With 5 matching jobs, first index 3 and max 10, the sublist runs from
    // 3 to 5 and gives two jobs; a first index past the end gives none.
    return vQueue.subList(Math.min(pFirstIndex, vQueue.size()), (int) Math.min((long) pFirstIndex + pMaxResults, vQueue.size())).iterator();
  }

  @Override
  public synchronized int countInQueueJobs() {
    // Counts the stored jobs by their last status, not their tries.
    return (int) fJobs.values().stream().filter(pHandler -> pHandler.fStatus.isInQueue()).count();
  }

  @Override
  public synchronized int countFailedJobs() {
    return (int) fJobs.values().stream().filter(pHandler -> pHandler.fStatus == EJobStatus.failed).count();
  }

  protected boolean xMatches(Handler pHandler, EnumSet<EJobStatus> pStatus, String pAccountCreator, String pRegexpSgn) {
    if(pStatus != null && !pStatus.contains(pHandler.fStatus)) return false;
    // Each null filter accepts every job.
    if(pAccountCreator != null && !pAccountCreator.equals(pHandler.fCreatedBy)) return false;
    String vSgn = IJobHandlerInternal.computeFullJobSgn(pHandler.fJob);
    // The regex must match the whole full signature, and a job without a signature fails any
    // regex.
    return pRegexpSgn == null || (vSgn != null && vSgn.matches(pRegexpSgn));
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Only the interfaces this storage implements are served, by the storage itself; any other
    // interface gives null.
    return pInterface.isInstance(this) ? pInterface.cast(this) : null;
  }
}
