/* Stand-in for the SSO admin API's service content data object. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent {
   public ManagedObjectReference principalManagementService;
   public ManagedObjectReference principalDiscoveryService;
   public ManagedObjectReference domainManagementService;
   public ManagedObjectReference roleManagementService;
   public ManagedObjectReference configurationManagementService;

   public ManagedObjectReference getPrincipalManagementService() {
      return principalManagementService;
   }

   public void setPrincipalManagementService(ManagedObjectReference principalManagementService) {
      this.principalManagementService = principalManagementService;
   }

   public ManagedObjectReference getPrincipalDiscoveryService() {
      return principalDiscoveryService;
   }

   public void setPrincipalDiscoveryService(ManagedObjectReference principalDiscoveryService) {
      this.principalDiscoveryService = principalDiscoveryService;
   }

   public ManagedObjectReference getDomainManagementService() {
      return domainManagementService;
   }

   public void setDomainManagementService(ManagedObjectReference domainManagementService) {
      this.domainManagementService = domainManagementService;
   }

   public ManagedObjectReference getRoleManagementService() {
      return roleManagementService;
   }

   public void setRoleManagementService(ManagedObjectReference roleManagementService) {
      this.roleManagementService = roleManagementService;
   }

   public ManagedObjectReference getConfigurationManagementService() {
      return configurationManagementService;
   }

   public void setConfigurationManagementService(ManagedObjectReference configurationManagementService) {
      this.configurationManagementService = configurationManagementService;
   }
}
