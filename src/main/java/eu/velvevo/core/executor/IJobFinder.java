/*
 * Queries over stored job handlers, filtered by a set of statuses, the creating account and a
 * signature regular expression. countJobs gets its count by walking the whole findJobs result,
 * passing -1 for both creation bounds and Integer.MAX_VALUE as the limit, so its cost grows with
 * the number of matches.
 */
package eu.velvevo.core.executor;

import eu.velvevo.core.executor.IJobHandler.EJobStatus;

import java.util.EnumSet;
import java.util.Iterator;

public interface IJobFinder {
  public Iterator<IJobHandler> findJobs(EnumSet<EJobStatus> pStatus, String pAccountCreator, String pRegexpSgn, int pMaxResults);

  public Iterator<IJobHandler> findJobs(EnumSet<EJobStatus> pStatus, String pAccountCreator, String pRegexpSgn, long pCreatedBefore, long pCreatedAfter, int pMaxResults);

  public Iterator<IJobHandler> findJobsInQueue(EnumSet<EJobStatus> pStatus, String pAccountCreator, String pRegexpSgn, int pFirstIndex, int pMaxResults);

  public int countInQueueJobs();

  public int countFailedJobs();

  public default int countJobs(EnumSet<EJobStatus> pStatus, String pAccountCreator, String pRegexpSgn) {
    Iterator<IJobHandler> vIt = findJobs(pStatus, pAccountCreator, pRegexpSgn, -1L, -1L, Integer.MAX_VALUE);
    int vResult = 0;
    while(vIt.hasNext()) {
      vResult++;
      vIt.next();
    }
    return vResult;
  }
}
