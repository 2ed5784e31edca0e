/*
 * Bridges to virtualization managers older than the 2015 release (API major version below 6). Those servers
 * have no HbrManager capability query, so the capabilities of a VM are built here from its
 * configuration: no compression, no reported minimum RPO (HbrManagerCapabilitiesAdapter then uses
 * its pre-2015 default) and no quiescing. A VM without configuration gets a NotFound fault entry
 * instead of capabilities.
 */
package com.vmware.hms.gateway.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vim.fault.NotFound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VcPre2015Bridge {
   private static final Logger LOG = LoggerFactory.getLogger(VcPre2015Bridge.class);

   /** API major version of the 2015 virtualization manager release. */
   private static final int FIRST_2015_MAJOR_VERSION = 6;

   /** Quiesce mode value for "no quiescing". */
   static final String QUIESCE_MODE_NONE = "none";

   /** Largest source disk (2 TiB less 512 bytes) replicated through a pre-2015 virtualization manager. */
   static final long PRE2015_MAX_SOURCE_DISK_CAPACITY = 2L * 1024 * 1024 * 1024 * 1024 - 512;

   private VcPre2015Bridge() {
   }

   /**
    * True when the API version the virtualization manager reports has a major number below 6. A version that
    * cannot be read or parsed counts as current (false).
    */
   public static boolean isVcPre2015(VcServerView view) {
      String apiVersion = null;
      try {
         apiVersion = ((VcConnectionContext) view.getConnectionContext()).getSic().getAbout().getApiVersion();
         return isPre2015ApiVersion(apiVersion);
      } catch (RuntimeException e) {
         LOG.warn("Cannot determine the virtualization manager API version '{}'", apiVersion, e);
         return false;
      }
   }

   static boolean isPre2015ApiVersion(String apiVersion) {
      if (apiVersion == null || apiVersion.trim().isEmpty()) {
         return false;
      }
      String major = apiVersion.trim().split("\\.")[0];
      try {
         return Integer.parseInt(major) < FIRST_2015_MAJOR_VERSION;
      } catch (NumberFormatException e) {
         LOG.warn("Unexpected virtualization manager API version '{}'", apiVersion);
         return false;
      }
   }

   /**
    * Capabilities of one VM on a pre-2015 virtualization manager; never throws, a missing configuration becomes the
    * entry's fault.
    */
   public static HbrManager.VmReplicationCapability safePre2015HbrCapabilities(ManagedObjectReference vm,
         ConfigInfo config) {
      HbrManager.VmReplicationCapability capability = new HbrManager.VmReplicationCapability();
      capability.setVm(vm);
      if (config == null) {
         NotFound fault = new NotFound();
         fault.setMessage("The configuration of VM " + (vm == null ? null : vm.getValue()) + " is not available");
         capability.setFault(fault);
         return capability;
      }
      capability.setSupportedQuiesceMode(QUIESCE_MODE_NONE);
      capability.setCompressionSupported(false);
      capability.setMaxSupportedSourceDiskCapacity(PRE2015_MAX_SOURCE_DISK_CAPACITY);
      capability.setMinRpo(null);
      return capability;
   }
}
