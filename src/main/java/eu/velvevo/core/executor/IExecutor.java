package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.IJobHandler.IJobTry;
import eu.velvevo.core.universe.IUniverse.IUniverseInternal;

import java.util.Map;
import java.util.concurrent.Executor;

import org.xml.sax.Attributes;

/**
 * Executes jobs and tracks them through handlers. IAdaptable exposes optional capabilities such as
 * IJobFinder, IScheduler or IJobExecutorFreezable.
 */
public interface IExecutor extends Executor, IAdaptable {
  /**
   * Keys of the exec options map passed to executeJob.
   */
  public static final String EXECOPTION_noRecovery = "noRecovery";
  public static final String EXECOPTION_autoRetry = "autoRetry";
  public static final String EXECOPTION_remoteExec = "remoteExec";

  /**
   * Déclenche l'exécution d'une tâche.
   *
   * @param pRunnable
   *          La tâche à exécuter
   */
  @Override
  public void execute(Runnable pRunnable);


  /**
   * Creates a handler for the job and queues its first try. It returns without waiting for the job
   * to run.
   */
  public IJobHandler executeJob(IJob pJob, Map<String, Object> pExecOptions);

  /**
   * Queues one more try for an existing handler, launched on behalf of the current user. Returns
   * true only if the try was created.
   */
  public boolean forceExecuteJob(IJobHandler pJobHandler);

  /**
   * Null when no job has this id.
   */
  public IJobHandler getJobById(String pJobId);

  /**
   * {@link IExecutor} permettant de suspendre ou de relancer le lancement des jobs en attente.
   *
   */
  public interface IJobExecutorFreezable {
    /**
     * True while launching of waiting jobs is suspended.
     */
    public boolean isFrozen();

    /**
     * True suspends the launching of waiting jobs; false resumes it.
     */
    public void freezeLaunchJob(boolean pFrozen);
  }

  /**
   * Interface de travail entre l'univers et l'executeur.
   *
   */
  public interface IExecutorInternal extends IExecutor {

    /**
     * Les données d'environnement, envoyées à chaque Job pour lui permettre de faire face à une demande de login.
     *
     * @return l'environnement
     */
    public Map<String, ? extends Object> getEnvironment();

    /**
     * Affecte l'environnement, envoyées à chaque Job pour lui permettre de faire face à une demande de login.
     *
     * @param pEnvironment
     *          l'environnement
     */
    public void setEnvironment(Map<String, ? extends Object> pEnvironment);

    /**
     * Ajoute si nécessaire un reader des paramètres de l'executeur.
     *
     * @param pUniverse
     * @param pDataResolver
     * @param pInitContext
     * @param pAttributes
     * @return
     */
    public IFragmentSaxHandler initFromXml(IUniverseInternal pUniverse, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes);

    /**
     * Prépare et démarre l'exécuteur, au plus tard après l'initialisation des équipements.
     *
     * @param pJobStorage
     *          le storage de cet exécuteur
     */
    public void startExecutor(IJobStorage pJobStorage);

    /**
     * A appeler lors de l'arrêt de l'univers, une fois que tous les équipements sont arretés.
     */
    public void stopExecutor();

    /**
     * Demande le lancement d'un {@link IJob}, ce lancement n'entraine pas la compléttion du {@link IJobStorage#tryWorking(IJobTry)}
     *
     * @param pJobTry
     *          le job
     */
    public void launch(IJobTry pJobTry);

  }
}
