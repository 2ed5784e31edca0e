/*
 * Describes a storage policy (SPBM) endpoint as a VMOMI server. Through IVmomiServer it inherits
 * login, logout, session checks and stub creation. It adds access to its service instance, its
 * content, and the profile and compliance managers. The two constants name its endpoint type and
 * protocol.
 */
package com.vmware.hms.o11n.connection;

import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.profile.ProfileManager;

/**
 * An SPBM server representation. Currently it is used as a server endpoint for
 * ProfileManager and ComplianceManager API stubs.
 */
public interface ISpbmServer extends IVmomiServer {

   /**
    * Endpoint type and protocol of the vSphere Profile Based Management server.
    */
   final String ENDPOINT_TYPE = "com.vmware.vim.pbm";
   /**
    * Interface fields are implicitly public, static and final, so both constants are shared by
    * every implementation.
    */
   final String PROTOCOL = "https";

   /**
    * Gets the {@link com.vmware.vim.binding.pbm.ServiceInstance} instance.
    *
    * @return the {@link com.vmware.vim.binding.pbm.ServiceInstance} instance.
    */
   ServiceInstance getServiceInstance();

   /**
    * Gets the {@link com.vmware.vim.binding.pbm.ServiceInstanceContent}
    * instance.
    *
    * @return the {@link com.vmware.vim.binding.pbm.ServiceInstanceContent}
    *       instance.
    */
   ServiceInstanceContent getServiceInstanceContent();

   /**
    * Gets the {@link ProfileManager} instance.
    *
    * @return the {@link ProfileManager} instance.
    */
   ProfileManager getProfileManager();

   /**
    * Gets the {@link ComplianceManager} instance.
    *
    * @return the {@link ComplianceManager} instance.
    */
   ComplianceManager getComplianceManager();
}
