package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.IExecutor.IExecutorInternal;
import eu.velvevo.core.executor.IJobHandler.IJobHandlerInternal;
import eu.velvevo.core.executor.IJobHandler.IJobTry;
import eu.velvevo.core.universe.IUniverse.IUniverseInternal;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Persists handlers and their tries. For one try the executor calls newTry, then tryWorking first
 * and tryEnded last, with checkpoints and data only in between. ExecutorLocal passes either a
 * result with a null message, or a null result with an error message. It reads a null newTry as a
 * refused try, and calls startStore only after it has stored this storage as its own.
 */
public interface IJobStorage extends IAdaptable {
  /**
   * Enregistre un nouveau {@link IJobHandler} dans le store
   *
   * @param pJob
   *          le job de ce handler
   * @param pOptions
   *          les options du handler
   * @param pAccount
   *          compte utilisateur à l'origine de la création du job
   * @return le job créé
   */
  public IJobHandlerInternal newJobHandler(IJob pJob, Map<String, Object> pOptions, String pAccount);

  /**
   *
   * @param pJobId
   *          l'identifiant du job à récupérer
   * @return le job, null si non trouvée
   */
  public IJobHandlerInternal getJobById(String pJobId);

  /**
   * Enregistre une nouvelle tentative d'exécution pour un handler
   *
   * @param pJobHandler
   *          le {@link IJobHandlerInternal}
   * @param pAccount
   *          compte utilisateur à l'origine du lancement de la tentative
   * @return Le handle de la nouvelle tentative
   */
  public IJobTry newTry(IJobHandlerInternal pJobHandler, String pAccount);

  /**
   * L'appel de cette collback doit être le premier appel au store lors de l'exécution du job.
   *
   * @param pJobTry
   */
  public void tryWorking(IJobTry pJobTry);

  /**
   * L'appel de cette collback doit être le dernier appel au store lors de l'exécution du job.
   *
   * @param pJobTry
   *          l'essai qui se termine
   * @param pResult
   *          le résultat de l'exécution
   * @param pErrorMessage
   *          le message d'erreur s'il y en a une
   */
  public void tryEnded(IJobTry pJobTry, JobResult pResult, String pErrorMessage);

  /**
   * Efface un job
   *
   * @param pJobHandler
   *          {@link IJobHandlerInternal}
   * @return true si la suppression a pu se faire
   */
  public boolean deleteJob(IJobHandler pJobHandler);

  /**
   * Déplace un job dans la queue
   *
   * @param pJobHandler
   *          {@link IJobHandlerInternal}
   * @param pPosition
   *          la nouvelle position: 0: en tête, 1: après le premier, etc, -1: retirer le job de la queue
   */
  public int moveJobInQueue(IJobHandler pJobHandler, int pPosition);

  /**
   * Enregistre une information dans le contexte de l'exécution du job courant
   *
   * @param pJobTry
   *          le job
   * @param pKey
   *          la clé d'enregistrement
   * @param pState
   *          l'information à enregistrer
   */
  public void saveCheckpoint(IJobTry pJobTry, String pKey, Object pState);

  /**
   * lit une information dans le contexte de l'exécution du job courant
   *
   * @param pJobTry
   *          le job
   * @param pKey
   *          la clé d'enregistrement
   */
  public Object loadCheckpoint(IJobTry pJobTry, String pKey);

  /**
   * Récupère les données connexes au job. Ces donnes peuventt changent au cours du temps tant que le job n'a pas reçu son tryEnded()
   *
   * @param pJobTry
   * @param pSrcKey
   * @return le source des donnéesdu job
   */
  public ISrcContent getDatas(IJobTry pJobTry, String pSrcKey);

  /**
   * à invoquer après avoir initialisé l'{@link IUniverseInternal} associé
   */
  public void startStore(IExecutorInternal pExecutor);

  /**
   * à invoquer juste avant d'arrêter l'{@link IUniverseInternal} associé
   */
  public void stopStore();

  /**
   * Same role as the executor's initFromXml: reads the storage's configuration attributes.
   */
  public IFragmentSaxHandler initFromXml(IUniverseInternal pUniverse, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes);

  /**
   * {@link IJobStorage} permettant de placer un job dans la queue du store, appropriée à l'exécution du job à une heure planifiée.
   */
  public interface IJobScheduler {
    /**
     * ExecutorLocal calls this right after newJobHandler and ignores the returned boolean.
     */
    public boolean schedule(IJobHandlerInternal pJobHandler, long pStartTime);
  }

}
