/*
 * Tests the static helpers for vCenter APIs older than 6.0: reading the API version string and
 * building replication capabilities for a VM without querying the server.
 */
package com.vmware.hms.gateway.vc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vim.fault.NotFound;

import org.junit.jupiter.api.Test;

class VcPre2015BridgeTest {

   @Test
   void apiVersionsBelowSixArePre2015() {
      assertTrue(VcPre2015Bridge.isPre2015ApiVersion("5.5"));
      assertTrue(VcPre2015Bridge.isPre2015ApiVersion("5.1.0"));
      assertFalse(VcPre2015Bridge.isPre2015ApiVersion("6.0"));
      assertFalse(VcPre2015Bridge.isPre2015ApiVersion("8.0.2.0"));
   }

   @Test
   void unreadableApiVersionsCountAsCurrent() {
      // Null, blank and non-numeric versions give false rather than an exception, so they are
      // treated as current.
      assertFalse(VcPre2015Bridge.isPre2015ApiVersion(null));
      assertFalse(VcPre2015Bridge.isPre2015ApiVersion(" "));
      assertFalse(VcPre2015Bridge.isPre2015ApiVersion("dev"));
   }

   @Test
   void vmWithoutConfigurationGetsAFaultEntry() {
      ManagedObjectReference vm = new MoRef("VirtualMachine", "vm-1");
      // A null configuration still gives an entry for the same VM reference, carrying a NotFound
      // fault instead of capabilities.
      HbrManager.VmReplicationCapability capability = VcPre2015Bridge.safePre2015HbrCapabilities(vm, null);
      assertSame(vm, capability.getVm());
      assertTrue(capability.getFault() instanceof NotFound);
   }

   @Test
   void vmWithConfigurationGetsPre2015Capabilities() {
      ManagedObjectReference vm = new MoRef("VirtualMachine", "vm-2");
      // Even an empty ConfigInfo gives fixed capabilities with no fault: no compression, no
      // minimum RPO, a quiesce mode present and a positive maximum disk capacity.
      HbrManager.VmReplicationCapability capability =
            VcPre2015Bridge.safePre2015HbrCapabilities(vm, new ConfigInfo());
      assertNull(capability.getFault());
      assertFalse(capability.isCompressionSupported());
      assertNull(capability.getMinRpo());
      assertNotNull(capability.getSupportedQuiesceMode());
      assertTrue(capability.getMaxSupportedSourceDiskCapacity() > 0);
   }
}
