/*
 * Checks two rules that depend only on a host's dotted version string: which thumbprint algorithm
 * the host uses, and whether the host is new enough to be enabled.
 */
package com.vmware.hms.monitor.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.host.ThumbprintAlgorithm;

import org.junit.jupiter.api.Test;

class HostVersionRulesTest {

   @Test
   void olderHostsAreIdentifiedBySha1AndNewerBySha256() {
      // The cases put the switch from SHA1 to SHA256 somewhere between 6.5.0 and 6.7.0.
      assertEquals(ThumbprintAlgorithm.SHA1, HostInventoryManager.getHostThumbprintAlgorithm("6.5.0"));
      assertEquals(ThumbprintAlgorithm.SHA1, HostInventoryManager.getHostThumbprintAlgorithm("6.0.0"));
      assertEquals(ThumbprintAlgorithm.SHA256, HostInventoryManager.getHostThumbprintAlgorithm("6.7.0"));
      assertEquals(ThumbprintAlgorithm.SHA256, HostInventoryManager.getHostThumbprintAlgorithm("8.0.2"));
   }

   @Test
   void hostsFromTheMinimumVersionOnCanBeEnabled() {
      // 5.0.0 passes and 4.1.0 fails, so the minimum lies above 4.1.0 and at or below 5.0.0.
      assertTrue(EnableHostOnHbrHelper.isHostSupported("5.0.0"));
      assertTrue(EnableHostOnHbrHelper.isHostSupported("8.0.2"));
      assertFalse(EnableHostOnHbrHelper.isHostSupported("4.1.0"));
   }
}
