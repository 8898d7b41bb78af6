package eu.velvevo.commons.mem;

/**
 * Holds memory that it can free when MemoryMgr asks.
 */
public interface IMemoryOwner {

  /**
   * @param pPriority 1 (free only what is cheap to rebuild) to 10 (free all that can be).
   * @return the number of bytes freed, as an estimate.
   */
  public long freeMemory(int pPriority);
}
