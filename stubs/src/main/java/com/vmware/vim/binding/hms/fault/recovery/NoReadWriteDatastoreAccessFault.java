/*
 * Stand-in for one of the replication server API's recovery faults: NoReadWriteDatastoreAccessFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Pairs a datastore reference and name with a host reference and name; the five-argument
 * constructor copies the message into both message properties first.
 */
public class NoReadWriteDatastoreAccessFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference datastore;
   private String datastoreName;
   private ManagedObjectReference host;
   private String hostName;

   public NoReadWriteDatastoreAccessFault() {
   }

   public NoReadWriteDatastoreAccessFault(String message, ManagedObjectReference datastore, String datastoreName, ManagedObjectReference host, String hostName) {
      setOriginalMessage(message);
      setMessage(message);
      this.datastore = datastore;
      this.datastoreName = datastoreName;
      this.host = host;
      this.hostName = hostName;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   public String getDatastoreName() {
      return datastoreName;
   }

   public void setDatastoreName(String datastoreName) {
      this.datastoreName = datastoreName;
   }

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference host) {
      this.host = host;
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }
}
