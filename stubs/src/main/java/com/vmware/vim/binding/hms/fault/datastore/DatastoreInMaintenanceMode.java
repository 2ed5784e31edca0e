/*
 * Stand-in for one of the replication server API's datastore faults: DatastoreInMaintenanceMode,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.datastore;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class DatastoreInMaintenanceMode extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String datastoreUuid;
   private String datastorePath;
   private String datastoreMoId;
   private String maintenanceMode;

   public DatastoreInMaintenanceMode() {
   }

   public DatastoreInMaintenanceMode(String message, String datastoreUuid, String datastorePath, String datastoreMoId, String maintenanceMode) {
      setOriginalMessage(message);
      setMessage(message);
      this.datastoreUuid = datastoreUuid;
      this.datastorePath = datastorePath;
      this.datastoreMoId = datastoreMoId;
      this.maintenanceMode = maintenanceMode;
   }

   public String getDatastoreUuid() {
      return datastoreUuid;
   }

   public void setDatastoreUuid(String datastoreUuid) {
      this.datastoreUuid = datastoreUuid;
   }

   public String getDatastorePath() {
      return datastorePath;
   }

   public void setDatastorePath(String datastorePath) {
      this.datastorePath = datastorePath;
   }

   public String getDatastoreMoId() {
      return datastoreMoId;
   }

   public void setDatastoreMoId(String datastoreMoId) {
      this.datastoreMoId = datastoreMoId;
   }

   public String getMaintenanceMode() {
      return maintenanceMode;
   }

   public void setMaintenanceMode(String maintenanceMode) {
      this.maintenanceMode = maintenanceMode;
   }
}
