/*
 * A daemon thread that asks registered IMemoryOwner objects to release memory when the garbage
 * collector signals pressure. It holds a soft reference to a throwaway object tied to a reference
 * queue. Once the collector clears it, run wakes, derives a byte target from the heap size and a
 * maximum priority from free memory, then calls freeMemory on every owner at priority 1, 2 and
 * upward until the target is met or the maximum is passed, and arms a fresh soft reference. The
 * static initializer scales the thresholds to large heaps and starts the shared thread at class
 * load. forceFreeMemory runs one pass at a chosen priority on demand.
 */
package eu.velvevo.commons.mem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.List;

public class MemoryMgr extends Thread {
  public static final TracePoint sTrace = TraceMgr.register(MemoryMgr.class.getName(), null, true);

  public static int sPercentBytesToRemoveByCycle = 5;
  public static int sMaxBytesToRemoveByCycle = 20000000;

  public static int sMinBytesToRemoveByCycle = 1000000;

  /**
   * When free memory exceeds this, the cycle frees nothing.
   */
  public static int sThresholdFreeMemPriority1 = 50000000;

  /**
   * When free memory is at or below this, owners may be asked up to priority 10.
   */
  public static int sThresholdFreeMemPriority10 = 1000000;

  /**
   * Cycles do nothing unless the total heap exceeds this.
   */
  public static int sMinTotalMem = 30000000;

  protected static MemoryMgr sSingleton;

  protected static SecuredBag<IMemoryOwner> sMemoryOwners;

  /**
   * Sentinel soft reference to an otherwise unreachable object; fQueue receives it once the
   * collector clears it.
   */
  protected SoftReference<Object> fRef;

  protected ReferenceQueue<Object> fQueue;

  static {
    long vTotalMem = Runtime.getRuntime().totalMemory();
    if (vTotalMem > 100000000) {
      // Integer division, so the factor is a whole number: a 250,000,000-byte heap gives 2 and
      // doubles the limits, while a 199,999,999-byte heap gives 1 and leaves them unchanged.
      float vK = vTotalMem / 100000000;
      sMaxBytesToRemoveByCycle *= vK;
      sMinBytesToRemoveByCycle *= vK;
      sThresholdFreeMemPriority1 *= vK;
      sThresholdFreeMemPriority10 *= vK;
    }

    sMinTotalMem = 30000000;
    sSingleton = new MemoryMgr();
    sMemoryOwners = new SecuredBag<IMemoryOwner>();

  }

  /**
   * Starts the thread as soon as the object is built; daemon status keeps it from holding the JVM
   * open.
   */
  public MemoryMgr() {
    super("ScenariMemoryMgr");
    fQueue = new ReferenceQueue<Object>();
    fRef = new SoftReference<Object>(new Object(), fQueue);
    setDaemon(true);
    start();
  }

  @Override
  public void run() {
    while (true) {
      // Blocks until the GC clears the sentinel soft reference, a sign that memory is getting short.
      try {
        fQueue.remove();
      } catch (Exception e) {
        // An interrupted wait just waits again.
        continue;
      }
      try {
        long vTotalMem = Runtime.getRuntime().totalMemory();
        if (vTotalMem > sMinTotalMem) {
          long vTs = sTrace.isEnabled() ? System.currentTimeMillis() : 0;
          int vPriority = 1;
          // The target is 5% of the heap, clamped between the min and the max: a 60,000,000-byte
          // heap gives 3,000,000 bytes, which lies within the unscaled 1,000,000 to 20,000,000
          // range.
          long vObjective = Math.min(Math.max(sMinBytesToRemoveByCycle, vTotalMem * sPercentBytesToRemoveByCycle / 100), sMaxBytesToRemoveByCycle);
          long vMemObjective = vObjective;
          if (vMemObjective > 0) {
            int vMaxPriority = 10;
            long vFreeMem = Runtime.getRuntime().freeMemory();
            if (vFreeMem > sThresholdFreeMemPriority1) {
              vMaxPriority = 0;
            } else if (vFreeMem <= sThresholdFreeMemPriority10) {
              vMaxPriority = 10;
            } else {
              // Maps free memory linearly onto priorities 10 down to 1: with unscaled thresholds
              // and 25,500,000 free bytes, 24,500,000 * 9 / 49,000,000 truncates to 4, giving
              // priority 6.
              vMaxPriority = 10 - Math.round((vFreeMem - (long) sThresholdFreeMemPriority10) * 9l / (sThresholdFreeMemPriority1 - (long) sThresholdFreeMemPriority10));
              if (vMaxPriority < 1) {
                vMaxPriority = 1;
              }
              if (vMaxPriority > 10) {
                vMaxPriority = 10;
              }
            }

            if (vMaxPriority > 0) {
              // Priority 1 always runs at least once; the bytes each owner reports come off the
              // target.
              do {
                List<IMemoryOwner> vOwners = sMemoryOwners.asFrozenList();
                for (IMemoryOwner vMem : vOwners) {
                  vObjective -= vMem.freeMemory(vPriority);
                }
                vPriority++;
              } while (vObjective > 0 && vPriority <= vMaxPriority);
              // vTs is nonzero only when tracing was on at the start; vPriority - 1 is the last
              // priority actually run.
              if (vTs > 0) {
                vTs = System.currentTimeMillis() - vTs;
                StringBuilder vBuf = new StringBuilder(255);
                vBuf.append("Garbage memory");
                vBuf.append("\nTarget : ");
                vBuf.append(vMemObjective);
                vBuf.append("\nRealized : ");
                vBuf.append(vMemObjective - vObjective);
                vBuf.append("\nPriority reached (1 to ");
                vBuf.append(vMaxPriority);
                vBuf.append(") : ");
                vBuf.append(vPriority - 1);
                vBuf.append("\nProcessing time (ms) : ");
                vBuf.append(vTs);
                sTrace.publishDebug(vBuf.toString());
              }
            }
          }
        }
        // Re-arms the sentinel so a later collection can wake the loop again, because the old
        // reference has already been taken off the queue.
        fRef = new SoftReference<Object>(new Object(), fQueue);
      } catch (Throwable e) {
          LogMgr.publishException(e, "Echec lors d'une purge mémoire. ");
      }
    }
  }

  /**
   * Synchronized on the class; a null owner is ignored.
   */
  public static synchronized void registerMemoryOwner(IMemoryOwner pMemOwner) {
    if (pMemOwner == null) {
      return;
    }
    sMemoryOwners.add(pMemOwner);
  }

  public static synchronized void unregisterMemoryOwner(IMemoryOwner pMemOwner) {
    if (pMemOwner == null) {
      return;
    }
    sMemoryOwners.remove(pMemOwner);
  }

  /**
   * One pass at the given priority that returns the sum the owners report; exceptions from owners
   * go through TunneledException.wrap before being thrown.
   */
  public static long forceFreeMemory(int pPriority) {
    if (pPriority < 1 || pPriority > 10) {
      throw new ScException("Priority must be in range 1 - 10 and not : " + pPriority);
    }
    try {
      long vFreed = 0l;
      List<IMemoryOwner> vOwners = sMemoryOwners.asFrozenList();
      for (IMemoryOwner vMem : vOwners) {
        vFreed += vMem.freeMemory(pPriority);
      }
      return vFreed;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
