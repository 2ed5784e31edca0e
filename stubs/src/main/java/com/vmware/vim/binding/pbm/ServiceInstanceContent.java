/* Stand-in for the storage-policy service's generated API: ServiceInstanceContent, written from its uses in this project. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent {
   public AboutInfo aboutInfo;
   public ManagedObjectReference complianceManager;
   public ManagedObjectReference placementSolver;
   public ManagedObjectReference profileManager;
   public ManagedObjectReference sessionManager;

   public AboutInfo getAboutInfo() {
      return aboutInfo;
   }
   public void setAboutInfo(AboutInfo aboutInfo) {
      this.aboutInfo = aboutInfo;
   }
   public ManagedObjectReference getComplianceManager() {
      return complianceManager;
   }
   public void setComplianceManager(ManagedObjectReference complianceManager) {
      this.complianceManager = complianceManager;
   }
   public ManagedObjectReference getPlacementSolver() {
      return placementSolver;
   }
   public void setPlacementSolver(ManagedObjectReference placementSolver) {
      this.placementSolver = placementSolver;
   }
   public ManagedObjectReference getProfileManager() {
      return profileManager;
   }
   public void setProfileManager(ManagedObjectReference profileManager) {
      this.profileManager = profileManager;
   }
   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }
   public void setSessionManager(ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }
}
