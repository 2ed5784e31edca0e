/*
 * Base for the diagnostics manager object, whose reference includes the server guid given at
 * construction. Every support-bundle and log-level operation here throws NotImplemented. The
 * javadoc on each method describes the contract an overriding subclass is expected to meet, not
 * what this class does.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DiagnosticsManager;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.OutOfBounds;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

/**
 * Diagnostic operations VMOMI adapter.
 */
public abstract class DiagnosticsManagerBase extends ManagedObjectImpl
      implements DiagnosticsManager {

   protected DiagnosticsManagerBase(String serverGuid) {
      // The guid becomes part of the reference, so managers on different servers get distinct
      // references under the same id diagnostics-manager.
      super(new MoRef(DiagnosticsManager.class, "diagnostics-manager", serverGuid));
   }

   /**
    * This method generates a fresh support bundle from the server.
    * The support bundle are used to check on the state of the system to
    * identify causes for performance or system problems.
    * The generate_support_bundle operation will return a task which can be
    * interrogated to determine generation completion and file id, at which
    * point the file can be retrieved.
    */
   public ManagedObjectReference generateSupportBundle() {
      // No task is created; the body throws before any bundle work starts.
      throw new NotImplemented();
   }

   /**
    * This method downloads a support bundle in chunks from the server. It
    * requires the bundle key, offset and size.
    *
    * @param key of the support bundle to be downloaded.
    * @param offset of the chunk in the support bundle to be downloaded.
    * @param chunkSize number of bytes to be downloaded.
    * @throws com.vmware.vim.binding.vim.fault.NotFound
    * @throws com.vmware.vim.binding.vim.fault.OutOfBounds
    */
   public Binary retrieveSupportBundleChunk(String key, long offset, int chunkSize)
         throws NotFound, OutOfBounds, HmsMethodFault, MethodFault {
      // The declared NotFound and OutOfBounds faults are never thrown by this body; key, offset
      // and chunkSize are not examined.
      throw new NotImplemented();
   }

   /**
    * This method deletes a support bundle from the server. It requires
    * the bundle key.
    *
    * @param key of the support bundle to be deleted.
    * @throws com.vmware.vim.binding.vim.fault.NotFound
    */
   public ManagedObjectReference deleteSupportBundle(String key) throws NotFound {
      // Nothing is deleted, and the declared NotFound is not thrown here.
      throw new NotImplemented();
   }

   /**
    * This method lists the available support bundle on the server. It should
    * be called when the list of available support bundle is needed.
    *
    * @return list of support bundles.
    */
   public HmsSupportBundleInfo[] listSupportBundles() {
      // Throws rather than returning an empty array, so callers cannot treat the fault as "no
      // bundles".
      throw new NotImplemented();
   }

   /**
    * This method returns current log level for category.
    *
    * @param category
    *           log category to get level for
    *
    * @return level current log level for category
    *
    * @throws HmsMethodFault
    *            see HmsMethodFault for details
    */
   public String getLogLevel(String category) throws HmsMethodFault {
      // HmsMethodFault is declared but not thrown; the category is not examined.
      throw new NotImplemented();
   }

   /**
    * This method sets log level for category.
    *
    * @param category
    *           log category to set level for
    * @param level
    *           new log level for category
    * @throws HmsMethodFault
    *            see HmsMethodFault for details
    */
   public void setLogLevel(String category, String level) throws HmsMethodFault {
      // No level is changed before the throw.
      throw new NotImplemented();
   }

   /**
    * This method sets HBR server side log level for log module.
    *
    * @param hbrUuid
    *           HBR servers id
    * @param logModule
    *           log module to set log level to
    * @param level
    *           log level to set
    * @throws HmsMethodFault
    *            see HmsMethodFault for details
    */
   public void setHbrServerLogLevel(String hbrUuid, String logModule, String level)
         throws HmsMethodFault {
      // No HBR server is contacted; the arguments are ignored.
      throw new NotImplemented();
   }

   /**
    * This method gets currently available log modules on HBR server.
    * HBR server passed by hbr uuid or null to get local HBR server modules
    * 
    * @param hbrUuid
    *           UUID of HBR server to get modules
    * @return array of log module for specified HBR server
    * @throws HmsMethodFault
    *            see HmsMethodFault for details
    */
   public String[] getHbrServerLogModules(String hbrUuid) throws HmsMethodFault {
      // A null hbrUuid gets no special handling in this body; every input meets the same fault.
      throw new NotImplemented();
   }
}
