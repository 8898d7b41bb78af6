package eu.velvevo.core.executor;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.ScException;

import java.util.List;
import java.util.Map;

/**
 * Interface permettant de manipuler une instance de job exécuter par l'executor.
 * A chaque exécution tentée du job, celle ci se mémorise sous la forme d'une "tentative" ({@link IJobTry}). Il est alors possible
 * d'obtenir toutes la liste des tentatives.
 * Les implémentations de {@link IJobHandler} sont initialisées de manière à ne pas consommer des ressources proportionnellement
 * au nombre de tentative d'exécution. Les {@link IJobTry} sont lus à la volée, au besoin, lors de l'appel de {@link #getTries()}
 */
public interface IJobHandler {
  /**
   * -1, the same "absent" marker the time getters below use.
   */
  public static final long NOT_PLANNED = -1;

  /**
   * Each status has a byte code read back by fromValue, so existing codes must never change. New
   * codes must stay within byte range and not reuse 6 to 10 or 11.
   */
  public enum EJobStatus {
    waiting(1),     // en attente d'exécution par un thread worker
    launched(2),      // exécution en cours par un thread worker
    pending(3),     // completionstage du job en cour d'exécution
    done(4),      // fin normale d'exécution
    failed(5),      // échec de l'exécution
    planned(11);    // demande différée

    protected final byte fValue;

    /**
     * An unknown code gives null, not an exception, so callers must handle null.
     */
    public static EJobStatus fromValue(byte pValue) {
      switch(pValue){
      case 1:
        return waiting;
      case 2:
        return launched;
      case 3:
        return pending;
      case 4:
        return done;
      case 5:
        return failed;
      case 11:
        return planned;
      default:
        return null;
      }
    }

    private EJobStatus(int pValue) {
      // Narrowed to byte. A code above 127 would wrap to a negative value and no longer round-trip
      // through fromValue.
      fValue = (byte) pValue;
    }

    public byte getValue() {
      return fValue;
    }

    /**
     * Planned is neither in the queue nor finished.
     */
    public boolean isInQueue() {
      return this == waiting || this == launched || this == pending;
    }

    /**
     * Terminal statuses. A new try can still follow them, since getLastJobStatus reflects the
     * latest try.
     */
    public boolean isFinished() {
      return this == done || this == failed;
    }
  }

  /**
   * Représente une tentative d'exécution du job.
   * Les instances de {@link IJobTry} ne stockent pas leur donnée de manière exclusive, leur durée de vie n'est donc pas modifiable.
   * Ainsi, Il est préférable d'invoquer {@link #getTries()} du {@link IJobHandler} que de mémoriser une {@link IJobTry} en cache.
   */
  public interface IJobTry {
    /**
     * @return Le {@link IJobHandler} de cette tentative
     */
    public IJobHandler getJobHandler();

    /**
     * @return l'heure de démarrage de la tentative
     */
    public long getStarted();

    /**
     * @return l'heure de fin de la tentative
     */
    public long getFinished();

    /**
     * @return si la tentative échoue, {@link #getErrorMessage()} retourne le message d'erreur à l'origine de l'échec, sinon retourne
     *         null
     */
    public String getErrorMessage();

    /**
     * @return le résultat de l'exécution.
     */
    public JobResult getResult();

    /**
     * @return le compte utilisateur à l'origine du lancement de la tentative.
     */
    public String getLaunchedBy();

    /**
     * @return le statut de la tentative
     */
    public EJobStatus getTryStatus();

    /**
     * started and status are always written. launchedBy, result and error are omitted when null,
     * and finished only when greater than 0, so readers must treat those keys as optional.
     */
    public default void toJson(IJsonSerializer pSerializer) {
      pSerializer.startObject();
      pSerializer.key(IJobHandlerInternal.JSONKEY_started).valNumber(getStarted());
      if(getLaunchedBy() != null) pSerializer.key(IJobHandlerInternal.JSONKEY_by).valString(getLaunchedBy());
      pSerializer.key(IJobHandlerInternal.JSONKEY_status).val(getTryStatus());
      if(getFinished() > 0) pSerializer.key(IJobHandlerInternal.JSONKEY_finished).valNumber(getFinished());
      if(getResult() != null) pSerializer.key(IJobHandlerInternal.JSONKEY_result).val(getResult());
      String vErr = getErrorMessage();
      if(vErr != null) pSerializer.key(IJobHandlerInternal.JSONKEY_error).valString(vErr);
      pSerializer.endObject();
    }

  }

  /**
   * @return le code unique du job cote serveur
   */
  public String getJobId();

  /**
   * @return l'instance du job à exécuter.
   */
  public IJob getJob();

  /**
   * @return les options de l'exécution lors de la création du job
   */
  public Map<String, Object> getExecuteOptions();

  /**
   * @return l'heure de création du job
   */
  public long getCreated();

  /**
   * @return le compte utilisateur à l'origine de la création de la demande d'exécution du job.
   */
  public String getCreatedBy();

  /**
   * @return l'heure de création de la dernière tentative d'exécution mise en queue, s'il y en a une, -1 si pas de queuing
   */
  public long getLastQueued();

  /**
   * @return l'heure de premier démarrage d'une tentative, ou -1 si pas de démarrage
   */
  public long getFirstStarted();

  /**
   * @return l'heure de fin de la dernière tentative lorsqu'on est dans un état terminal, -1 si pas de fin ou si on est dans un état
   *         non terminal
   */
  public long getLastFinished();

  /**
   * @return La dernière tentative d'exécution, null si le job n'a jamais été tenté
   */
  public IJobTry getLastTry();

  /**
   * Récupère rapidement le statut de la dernière tentative d'exécution.
   * C'est le statuts du {@link IJobHandler} lui-même. Deux cas se produisent:
   * <ul>
   * <li>Le job n'a jamais été tentée alors que le {@link IJobHandler} a été crée, ce qui n'est pour le moment produit par la mise en
   * route du scheduler.</li>
   * <li>Le job a été tenté une ou plusieurs fois, et le statut est celui du {@link IJobHandler}, c'est à dire le statut de la
   * dernière tentative.</li>
   * </ul>
   * C'est également le statut de la {@link IJobTry} retourne par {@link #getLastTry()}
   *
   * @return le statut du job
   */
  public EJobStatus getLastJobStatus();

  /**
   * @return l'heure à laquelle le job doit tenter d'être exécuté si {@link #getLastJobStatus()} est {@link EJobStatus#planned}, la valeur
   *         est ignorée pour les autres statuts
   */
  public long getPlanned();

  /**
   * The time a job sorts by depends on its status: queue time while queued, end time once
   * finished, start time while planned. A null status throws NullPointerException from the switch,
   * not ScException.
   */
  public default long getSortedTime() {
    switch(getLastJobStatus()){
    case waiting:
    case launched:
    case pending:
      return getLastQueued();
    case done:
    case failed:
      return getLastFinished();
    case planned:
      return getPlanned();
    default:
      throw new ScException("Job status unknown: "+getLastJobStatus());
    }
  }

  /**
   * @return les nombres d'essais restants du jobs
   */
  public int getAutoRetries();

  /**
   * Récupère les tentatives d'exécution au moment ou cette méthode est invoquée.
   *
   * @return la collection des tentative d'exécution
   */
  public List<IJobTry> getTries();

  /**
   * pFull chooses between a summary and the full form.
   */
  public void toJson(IJsonSerializer pSerializer, boolean pFull);

  public interface IJobHandlerInternal extends IJobHandler {
    public static String PROPS_uiRulesSgn = "rulesSgn";

    /**
     * Null when there is no job or no signature. Each UI rule is appended after "#": signature "s"
     * with rules ["a","b"] gives "s#a#b".
     */
    static String computeFullJobSgn(IJob pJob) {
      if(pJob == null || pJob.getJobSgn() == null) return null;
      String vUiRuleSgnSuffix = "";
      Map<String, Object> vJobProps = pJob.getProps();
      if(vJobProps != null && vJobProps.containsKey(PROPS_uiRulesSgn)) {
        List<String> vUiRules = (List<String>) vJobProps.get(PROPS_uiRulesSgn);
        for (String vRule : vUiRules)
          vUiRuleSgnSuffix += "#" + vRule;
      }
      return pJob.getJobSgn() + vUiRuleSgnSuffix;
    }

    /**
     * Keys of the handler JSON.
     */
    public static final String JSONKEY_id = "id";
    public static final String JSONKEY_jobSgn = "jobSgn";
    public static final String JSONKEY_created = "created";
    public static final String JSONKEY_createdBy = "createdBy";
    public static final String JSONKEY_lastQueued = "lastQueued";
    public static final String JSONKEY_lastStatus = "lastStatus";
    public static final String JSONKEY_planned = "planned";
    public static final String JSONKEY_tries = "tries";

    /**
     * Keys of one try object, written by IJobTry.toJson.
     */
    public static final String JSONKEY_started = "started";
    public static final String JSONKEY_by = "by";
    public static final String JSONKEY_status = "status";
    public static final String JSONKEY_finished = "finished";
    public static final String JSONKEY_result = "result";
    public static final String JSONKEY_error = "error";

    public static final String JSONKEY_jobProps = "jobProps";

  }

}
