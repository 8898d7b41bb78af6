/*
 * Registers two memory owners with the static MemoryMgr and checks that forceFreeMemory asks each
 * owner for the amount and sums their answers.
 */
package eu.velvevo.commons.mem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.util.lang.ScException;

class MemoryMgrTest {

  @Test
  void forceFreeMemoryAsksOwnersAndSums() {
    List<Integer> vAsked = new ArrayList<>();
    IMemoryOwner vA = p -> { vAsked.add(p); return 100; };
    IMemoryOwner vB = p -> 23;
    MemoryMgr.registerMemoryOwner(vA);
    MemoryMgr.registerMemoryOwner(vB);
    try {
      // The 123 is 100 from vA plus 23 from vB, and vA records the 7 it was asked for.
      assertEquals(123, MemoryMgr.forceFreeMemory(7));
      assertEquals(List.of(7), vAsked);
      MemoryMgr.unregisterMemoryOwner(vB);
      assertEquals(100, MemoryMgr.forceFreeMemory(1));
      // An amount of 11 makes forceFreeMemory throw ScException.
      assertThrows(ScException.class, () -> MemoryMgr.forceFreeMemory(11));
    } finally {
      // The registry is static, so the owners are removed even when an assertion fails, which
      // keeps them out of other tests.
      MemoryMgr.unregisterMemoryOwner(vA);
      MemoryMgr.unregisterMemoryOwner(vB);
    }
  }
}
