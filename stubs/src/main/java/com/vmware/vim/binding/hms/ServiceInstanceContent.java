/* Stand-in for the replication server's generated API (hms): ServiceInstanceContent, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.net.URI;

public class ServiceInstanceContent {
   public AboutInfo about;
   public AuthenticationMethod authenticationMethod;
   public ManagedObjectReference changeManager;
   public ManagedObjectReference datastoreMapper;
   public ManagedObjectReference diagnosticsManager;
   public ManagedObjectReference eventLogManager;
   public String instanceUuid;
   public URI lookupServiceUri;
   public ManagedObjectReference recoveryManager;
   public ManagedObjectReference replicaManager;
   public ManagedObjectReference replicaMoveManager;
   public ManagedObjectReference replicationManager;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference siteManager;
   public String siteName;
   public String siteUuid;
   public String solutionUsername;
   public ManagedObjectReference statisticsManager;
   public ManagedObjectReference taskManager;
   public String trustMethod;
   public String vcAddress;
   public String vcCertThumbprint;
   public String vcSiteName;

   public AboutInfo getAbout() {
      return about;
   }
   public void setAbout(AboutInfo about) {
      this.about = about;
   }
   public AuthenticationMethod getAuthenticationMethod() {
      return authenticationMethod;
   }
   public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
      this.authenticationMethod = authenticationMethod;
   }
   public ManagedObjectReference getChangeManager() {
      return changeManager;
   }
   public void setChangeManager(ManagedObjectReference changeManager) {
      this.changeManager = changeManager;
   }
   public ManagedObjectReference getDatastoreMapper() {
      return datastoreMapper;
   }
   public void setDatastoreMapper(ManagedObjectReference datastoreMapper) {
      this.datastoreMapper = datastoreMapper;
   }
   public ManagedObjectReference getDiagnosticsManager() {
      return diagnosticsManager;
   }
   public void setDiagnosticsManager(ManagedObjectReference diagnosticsManager) {
      this.diagnosticsManager = diagnosticsManager;
   }
   public ManagedObjectReference getEventLogManager() {
      return eventLogManager;
   }
   public void setEventLogManager(ManagedObjectReference eventLogManager) {
      this.eventLogManager = eventLogManager;
   }
   public String getInstanceUuid() {
      return instanceUuid;
   }
   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
   public URI getLookupServiceUri() {
      return lookupServiceUri;
   }
   public void setLookupServiceUri(URI lookupServiceUri) {
      this.lookupServiceUri = lookupServiceUri;
   }
   public ManagedObjectReference getRecoveryManager() {
      return recoveryManager;
   }
   public void setRecoveryManager(ManagedObjectReference recoveryManager) {
      this.recoveryManager = recoveryManager;
   }
   public ManagedObjectReference getReplicaManager() {
      return replicaManager;
   }
   public void setReplicaManager(ManagedObjectReference replicaManager) {
      this.replicaManager = replicaManager;
   }
   public ManagedObjectReference getReplicaMoveManager() {
      return replicaMoveManager;
   }
   public void setReplicaMoveManager(ManagedObjectReference replicaMoveManager) {
      this.replicaMoveManager = replicaMoveManager;
   }
   public ManagedObjectReference getReplicationManager() {
      return replicationManager;
   }
   public void setReplicationManager(ManagedObjectReference replicationManager) {
      this.replicationManager = replicationManager;
   }
   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }
   public void setSessionManager(ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }
   public ManagedObjectReference getSiteManager() {
      return siteManager;
   }
   public void setSiteManager(ManagedObjectReference siteManager) {
      this.siteManager = siteManager;
   }
   public String getSiteName() {
      return siteName;
   }
   public void setSiteName(String siteName) {
      this.siteName = siteName;
   }
   public String getSiteUuid() {
      return siteUuid;
   }
   public void setSiteUuid(String siteUuid) {
      this.siteUuid = siteUuid;
   }
   public String getSolutionUsername() {
      return solutionUsername;
   }
   public void setSolutionUsername(String solutionUsername) {
      this.solutionUsername = solutionUsername;
   }
   public ManagedObjectReference getStatisticsManager() {
      return statisticsManager;
   }
   public void setStatisticsManager(ManagedObjectReference statisticsManager) {
      this.statisticsManager = statisticsManager;
   }
   public ManagedObjectReference getTaskManager() {
      return taskManager;
   }
   public void setTaskManager(ManagedObjectReference taskManager) {
      this.taskManager = taskManager;
   }
   public String getTrustMethod() {
      return trustMethod;
   }
   public void setTrustMethod(String trustMethod) {
      this.trustMethod = trustMethod;
   }
   public String getVcAddress() {
      return vcAddress;
   }
   public void setVcAddress(String vcAddress) {
      this.vcAddress = vcAddress;
   }
   public String getVcCertThumbprint() {
      return vcCertThumbprint;
   }
   public void setVcCertThumbprint(String vcCertThumbprint) {
      this.vcCertThumbprint = vcCertThumbprint;
   }
   public String getVcSiteName() {
      return vcSiteName;
   }
   public void setVcSiteName(String vcSiteName) {
      this.vcSiteName = vcSiteName;
   }
}
