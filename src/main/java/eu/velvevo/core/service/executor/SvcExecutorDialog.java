/*
 * Runs one executor action per dialog: the setters fill the params, xExecuteDialog picks the
 * branch from the action code, checks its permissions, calls the executor or the job storage, and
 * leaves the outcome in fJobHandler, fJobDeleted or fJobOffsetAfterMove for the getters. FindJobs,
 * FindMyJobs and GetStats only check their permission there; the job search is done by findJobs,
 * which reads fParamCriterions. Unless the exec frame declares its own, the params come from
 * SvcExecutorReader and the result goes out through SvcExecutorSender. Unknown actions fall
 * through to the base dialog.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobFinder;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.IJobHandler.EJobStatus;
import eu.velvevo.core.executor.IJobHandler.IJobHandlerInternal;
import eu.velvevo.core.executor.IJobStorage.IJobScheduler;
import eu.velvevo.core.executor.IScheduler;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The actions of the executor service. The permission of each action is checked under enhanced
 * security; the permission of a job definition always.
 */
public class SvcExecutorDialog extends SvcDialogBase {

  public static final String CDACTION_CreateJob = "CreateJob";
  public static final String CDACTION_GetJob = "GetJob";
  public static final String CDACTION_ForceExecuteJob = "ForceExecuteJob";
  public static final String CDACTION_ScheduleJob = "ScheduleJob";
  public static final String CDACTION_DeleteJob = "DeleteJob";
  public static final String CDACTION_MoveJobInQueue = "MoveJobInQueue";
  public static final String CDACTION_FindJobs = "FindJobs";
  public static final String CDACTION_FindMyJobs = "FindMyJobs";
  public static final String CDACTION_GetStats = "GetStats";
  public static final String CDACTION_FreezeExecutor = "FreezeExecutor";

  /**
   * Key of the job definition code in the jobDatas of CreateJob; the props of the job are under
   * "jobProps".
   */
  public static final String JOBDATAS_jobDef = "jobDef";

  /**
   * Keys of the criterions: statuses (a list of names), creator account (FindJobs only), regexp
   * of the signature, bounds of the creation time (ms), max count; "inQueue" lists the queue
   * from "first".
   */
  public static final String CRITERION_status = "status";
  public static final String CRITERION_account = "account";
  public static final String CRITERION_sgn = "sgn";
  public static final String CRITERION_createdBefore = "createdBefore";
  public static final String CRITERION_createdAfter = "createdAfter";
  public static final String CRITERION_max = "max";
  public static final String CRITERION_inQueue = "inQueue";
  public static final String CRITERION_first = "first";

  /**
   * Job id used by GetJob, ForceExecuteJob, ScheduleJob, DeleteJob and MoveJobInQueue.
   */
  protected String fParamJobId;
  /**
   * Left at 0, CreateJob queues the job at once, while ScheduleJob passes the 0 on to the
   * scheduler as it is.
   */
  protected long fParamPlannedDate;
  /**
   * For CreateJob, a CDM or JSON object; for MoveJobInQueue, the target position as text.
   */
  protected String fParamJobDatas;
  protected Map<String, Object> fParamCriterions;

  /**
   * Stays null when getJobById finds no job; the actions that need a job then do nothing more.
   */
  protected IJobHandler fJobHandler;
  /**
   * True only when DeleteJob found the job and the storage reported it deleted.
   */
  protected boolean fJobDeleted;
  /**
   * Whatever moveJobInQueue returned; it stays 0 when the job was not found.
   */
  protected int fJobOffsetAfterMove;

  public SvcExecutorDialog(SvcExecutor pService) {
    super(pService);
  }

  @Override
  public SvcExecutor getService() {
    return (SvcExecutor) super.getService();
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetStats;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A params initializer declared in the exec frame wins over the shared reader.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcExecutorReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcExecutorSender.SINGLETON;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    boolean vEnhanced = ScSecurity.isEnhancedSecurity();
    IExecutor vExecutor = getService().getExecutor();
    if (CDACTION_CreateJob.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.CreateJob);
      // The action permission is checked before the job datas are parsed.
      Map<String, Object> vDatas = (Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(fParamJobDatas);
      SvcExecutor.JobDef vJobDef = getService().getJobDef((String) vDatas.get(JOBDATAS_jobDef));
      // A missing jobDef code also ends here, since getJobDef gives null for a null code.
      if (vJobDef == null) throw LogMgr.newException("Unknown job definition '%s' in service '%s'.", vDatas.get(JOBDATAS_jobDef), getService().getSvcCode());
      // The definition's own permission is checked whether or not enhanced security is on.
      if (vJobDef.getPerm() != null) getUniverse().checkPermission(vJobDef.getPerm());
      Map<String, Object> vProps = (Map<String, Object>) vDatas.get(IJobHandlerInternal.JSONKEY_jobProps);
      if (vProps == null) vProps = new HashMap<>();
      // Static props are put after the caller's props, so they win on a shared key: caller {a:1}
      // with static {a:2} gives a=2.
      if (vJobDef.getStaticProps() != null) vProps.putAll(vJobDef.getStaticProps());
      // getConstructor only finds a public no-arg constructor, so a job class without one fails
      // here.
      IJob vJob = vJobDef.getJobClass().getConstructor().newInstance().initFromJson(vProps);
      // Exec options of the definition replace the job's defaults as a whole; the two maps are not
      // merged.
      Map<String, Object> vOptions = vJobDef.getExecOptions() != null ? vJobDef.getExecOptions() : vJob.getDefaultExecOptions();
      // A date plans the job, without one it is queued at once.
      if (fParamPlannedDate > 0) fJobHandler = vExecutor.getAdapted(IScheduler.class).scheduleJob(vJob, fParamPlannedDate, vOptions);
      else fJobHandler = vExecutor.executeJob(vJob, vOptions);
    } else if (CDACTION_GetJob.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.GetJob);
      fJobHandler = vExecutor.getJobById(fParamJobId);
    } else if (CDACTION_ForceExecuteJob.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.ForceExecuteJob);
      fJobHandler = vExecutor.getJobById(fParamJobId);
      if (fJobHandler != null) vExecutor.forceExecuteJob(fJobHandler);
    } else if (CDACTION_ScheduleJob.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.ScheduleJob);
      fJobHandler = vExecutor.getJobById(fParamJobId);
      // The date goes to the storage's scheduler as given, including 0 when no date was set.
      if (fJobHandler != null) getService().getJobStorage().getAdapted(IJobScheduler.class).schedule((IJobHandlerInternal) fJobHandler, fParamPlannedDate);
    } else if (CDACTION_DeleteJob.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.DeleteJob);
      fJobHandler = vExecutor.getJobById(fParamJobId);
      if (fJobHandler != null) fJobDeleted = getService().getJobStorage().deleteJob(fJobHandler);
    } else if (CDACTION_MoveJobInQueue.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.MoveJobInQueue);
      fJobHandler = vExecutor.getJobById(fParamJobId);
      // jobDatas is the new position: 0 at the head, -1 out of the queue.
      if (fJobHandler != null) fJobOffsetAfterMove = getService().getJobStorage().moveJobInQueue(fJobHandler, ObjectConverter.getInt(fParamJobDatas, 0));
    } else if (CDACTION_FindJobs.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.FindJobs);
    } else if (CDACTION_FindMyJobs.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.FindMyJobs);
    } else if (CDACTION_GetStats.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.GetStats);
    } else if (CDACTION_FreezeExecutor.equals(vCdAction)) {
      if (vEnhanced) getUniverse().checkPermission(SvcExecutor_Perms.FreezeExecutor);
      // Freezes, or resumes with param "false".
      vExecutor.getAdapted(IExecutor.IJobExecutorFreezable.class).freezeLaunchJob(!"false".equals(getParam()));
    } else return super.xExecuteDialog();
    // Returning this lets the sender read the results through the getters.
    return this;
  }

  /**
   * The jobs that match the criterions; FindMyJobs keeps those that the user created.
   */
  public Iterator<IJobHandler> findJobs() {
    IJobFinder vFinder = getService().getExecutor().getAdapted(IJobFinder.class);
    // Without criterions nothing is filtered and the max stays Integer.MAX_VALUE.
    Map<String, Object> vCrit = fParamCriterions != null ? fParamCriterions : Collections.<String, Object>emptyMap();
    EnumSet<EJobStatus> vStatus = null;
    // vStatus stays null when no status criterion is given.
    if (vCrit.get(CRITERION_status) != null) {
      vStatus = EnumSet.noneOf(EJobStatus.class);
      for (Object vName : (List<?>) vCrit.get(CRITERION_status)) vStatus.add((EJobStatus) ObjectConverter.getEnum(vName, EJobStatus.class, null));
    }
    // FindMyJobs ignores any account criterion and always uses the context user's account.
    String vAccount = CDACTION_FindMyJobs.equals(getCdAction()) ? getContextUser().getAccount() : (String) vCrit.get(CRITERION_account);
    String vSgn = (String) vCrit.get(CRITERION_sgn);
    int vMax = (int) xGetLong(vCrit, CRITERION_max, Integer.MAX_VALUE);
    // Only a Boolean TRUE selects the queue search, not the string "true"; it uses "first"
    // (default 0) and ignores the creation bounds.
    if (Boolean.TRUE.equals(vCrit.get(CRITERION_inQueue))) return vFinder.findJobsInQueue(vStatus, vAccount, vSgn, (int) xGetLong(vCrit, CRITERION_first, 0), vMax);
    // The creation bounds default to -1 when absent.
    return vFinder.findJobs(vStatus, vAccount, vSgn, xGetLong(vCrit, CRITERION_createdBefore, -1), xGetLong(vCrit, CRITERION_createdAfter, -1), vMax);
  }

  protected long xGetLong(Map<String, Object> pCrit, String pKey, long pDefault) {
    Object vValue = pCrit.get(pKey);
    // Going through toString accepts numbers and numeric strings alike: an Integer 50 becomes
    // "50", then 50.
    return vValue != null ? ObjectConverter.getLong(vValue.toString()) : pDefault;
  }

  public void setParamJobId(String pJobId) {
    fParamJobId = pJobId;
  }

  public void setParamPlannedDate(long pPlannedDate) {
    fParamPlannedDate = pPlannedDate;
  }

  public void setParamJobDatas(String pJobDatas) {
    fParamJobDatas = pJobDatas;
  }

  public void setParamCriterions(Map<String, Object> pCriterions) {
    fParamCriterions = pCriterions;
  }

  public IJobHandler getJobHandler() {
    return fJobHandler;
  }

  public boolean isJobDeleted() {
    return fJobDeleted;
  }

  public int getJobOffsetAfterMove() {
    return fJobOffsetAfterMove;
  }
}
