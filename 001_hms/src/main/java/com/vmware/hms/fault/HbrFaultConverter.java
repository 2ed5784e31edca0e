/*
 * Translates faults raised by the hbr replica layer into the HMS fault types that callers of this
 * service expect. convertHbrFault is the entry point: it rejects anything isHbrFault does not
 * accept, then sends storage faults to convertStorageFault and group faults to convertGroupFault,
 * maps two move-related faults directly, and wraps everything else in a generic HmsRuntimeFault.
 * Storage faults are resolved through the supplied DatastoreInfoMap so the resulting message can
 * name the datastore by managed object id, UUID or path. The class holds no state, so every method
 * can be called independently and from any thread.
 */
package com.vmware.hms.fault;

import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hbr.replica.fault.CannotMoveAcrossHosts;
import com.vmware.vim.binding.hbr.replica.fault.GroupDiskMismatch;
import com.vmware.vim.binding.hbr.replica.fault.GroupFault;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.hbr.replica.fault.HbrRuntimeFault;
import com.vmware.vim.binding.hbr.replica.fault.InsufficientStoragePermissions;
import com.vmware.vim.binding.hbr.replica.fault.InsufficientStorageSpace;
import com.vmware.vim.binding.hbr.replica.fault.StorageAlreadyExists;
import com.vmware.vim.binding.hbr.replica.fault.StorageLocked;
import com.vmware.vim.binding.hbr.replica.fault.StorageNoCapableHost;
import com.vmware.vim.binding.hbr.replica.fault.StorageNotAccessible;
import com.vmware.vim.binding.hbr.replica.fault.StorageNotFound;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.ReplicationError;
import com.vmware.vim.binding.hms.fault.datastore.InsufficientSpace;
import com.vmware.vim.binding.hms.fault.datastore.StorageFault;
import com.vmware.vim.binding.hms.fault.datastore.TargetPathAlreadyExists;
import com.vmware.vim.binding.hms.fault.replication.ReplicationDiskMismatch;
import com.vmware.vim.binding.hmsdrs.fault.MoveCanceled;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for converting VR Server faults to HMS equivalent faults.
 */
public class HbrFaultConverter {
   
   /**
    * Converts a VR Server storage fault to HMS equivalent fault.
    * @param datastore the map which contains relation datastore RID - reference - name.
    */
   public static StorageFault convertStorageFault(DatastoreInfoMap datastore,
         com.vmware.vim.binding.hbr.replica.fault.StorageFault hbrStorageFault) {
      
      // Looked up once and reused for both the bracketed datastore name and the managed object id
      // below; it may be null when the map has no entry for the UUID, and every later use checks
      // for that.
      ManagedObjectNameAndReference datastoreMoNameAndReference = datastore.getDatastoreMoNameAndReference(hbrStorageFault.getDatastoreUUID());
      
      StorageFault storageFault;
      
      // The first matching hbr type decides the HMS subtype, so the order of these checks matters.
      // An hbr storage fault of any type not listed here still produces a plain StorageFault,
      // which keeps the UUID, path and message fields below populated for every input.
      if (hbrStorageFault instanceof InsufficientStorageSpace) {
         storageFault = new InsufficientSpace();
      } else if (hbrStorageFault instanceof InsufficientStoragePermissions) {
         storageFault = new com.vmware.vim.binding.hms.fault.datastore.InsufficientStoragePermissions();
      } else if (hbrStorageFault instanceof StorageLocked) {
         storageFault = new com.vmware.vim.binding.hms.fault.datastore.StorageLocked();
      } else if (hbrStorageFault instanceof StorageNotFound) {
         storageFault = new com.vmware.vim.binding.hms.fault.datastore.StorageNotFound();
      } else if (hbrStorageFault instanceof StorageAlreadyExists) {
         storageFault = new TargetPathAlreadyExists();
      } else if (hbrStorageFault instanceof StorageNotAccessible) {
         storageFault = new com.vmware.vim.binding.hms.fault.datastore.StorageNotAccessible();
      } else if (hbrStorageFault instanceof StorageNoCapableHost) {
         storageFault = new com.vmware.vim.binding.hms.fault.datastore.StorageNoCapableHost();
      } else {
         storageFault = new StorageFault();
      }
      
      storageFault.setDatastoreUUID(hbrStorageFault.getDatastoreUUID());
      storageFault.setOriginalMessage("");
      
      // Constructing datastorePath to contain HMS datastore name, e.g. "[target-VSAN] vsan/myvdisk.vmdk"
      StringBuilder datastorePath = new StringBuilder();
      // The brackets are always written, even when no datastore name was found. For example, name
      // "ds1" with pathname "vm/disk.vmdk" gives "[ds1] vm/disk.vmdk", no name gives "[]
      // vm/disk.vmdk", and an empty pathname gives "[ds1]".
      datastorePath.append("[");
      if (datastoreMoNameAndReference != null) {
         datastorePath.append(datastoreMoNameAndReference.getName());
      }
      datastorePath.append("]");
      if (!StringUtil.isEmptyOrNull(hbrStorageFault.getPathname())) {
         datastorePath.append(" ");
         datastorePath.append(hbrStorageFault.getPathname());
      }
      storageFault.setDatastorePath(datastorePath.toString());
      
      // The moid is taken from the looked-up reference, not from the fault, so it is null whenever
      // the lookup failed.
      String datastoreMoId = (datastoreMoNameAndReference != null) ? datastoreMoNameAndReference.getRef().getValue() : null;
      storageFault.setDatastoreMoId(datastoreMoId);
      
      // The label uses the most specific identifier available, in this order: moid, then a
      // non-blank UUID, then the path built above. For example, moid "datastore-12" yields the
      // message "Error while trying to access datastore with moid 'datastore-12'."
      String dsLabel;
      if (storageFault.getDatastoreMoId() != null) {
         dsLabel = new StringBuilder("datastore with moid '")
               .append(storageFault.getDatastoreMoId()).append("'.").toString();
      } else if (StringUtils.isNotBlank(storageFault.getDatastoreUUID())) {
         dsLabel = new StringBuilder("datastore with uuid '")
               .append(storageFault.getDatastoreUUID()).append("'.").toString();
      } else {
         dsLabel = new StringBuilder("datastore path '")
               .append(storageFault.getDatastorePath()).append("'.").toString();
      }
      storageFault.setMessage(new StringBuilder("Error while trying to access ") 
         .append(dsLabel).toString());
      
      return storageFault;
   }
   
   /**
    * Only a null groupName is replaced by the fault's group id; an empty or blank name passed in
    * is kept as is. The group id is always stored in the result, separately from the display name.
    */
   public static Exception convertGroupFault(GroupFault hbrGroupFault, String groupName) {
      if (groupName == null) {
         groupName = hbrGroupFault.getGroupId();
      }
      // The details appear in the result's details field for both branches, but only the generic
      // ReplicationError message includes them in its text.
      String details = getMessageOrFaultType(hbrGroupFault);
      if (hbrGroupFault instanceof GroupDiskMismatch) {
         String message = new StringBuilder("The set of disks doesn't match at VR Server for replication '").append(groupName).append("'.").toString();
         ReplicationDiskMismatch result = new ReplicationDiskMismatch(null, hbrGroupFault.getGroupId(), groupName, details);
         result.setMessage(message);
         return result;
      } else {
         String message = new StringBuilder("Replication error encountered at VR Server for replication '").append(groupName).append("'. Details: '").append(details).append("'.").toString();
         ReplicationError result = new ReplicationError(null, hbrGroupFault.getGroupId(), groupName, details);
         result.setMessage(message);
         return result;
      }
   }
   
   /**
    * Checks whether the exception is VR Server fault.
    * @param fault
    * @return true if the exception {@link HbrFault} or {@link HbrRuntimeFault}
    */
   public static boolean isHbrFault(Exception fault) {
      // Used both by callers and as the precondition check of convertHbrFault; only these two base
      // types count, so their subclasses pass as well.
      return ((fault instanceof HbrFault) || (fault instanceof HbrRuntimeFault));
   }
   
   /**
    * Converts exception to an equivalent HMS fault.
    * @param datastore the map which contains relation datastore RID - reference - name.
    * @param hbrFault the VR Server exception.
    * @param groupName the VR Server group (replication) name (optional).
    * @return exception to an equivalent HMS fault.
    */
   public static Exception convertHbrFault(DatastoreInfoMap datastore, Exception hbrFault, String groupName) {
      // A fault that is not an hbr fault is a caller error here, not something to convert, so it
      // fails fast with the offending class name.
      if (!isHbrFault(hbrFault)) {
         throw new IllegalArgumentException("Attempted to convert a non-VR Server fault: " + hbrFault.getClass().getName());
      }
      
      if (hbrFault instanceof com.vmware.vim.binding.hbr.replica.fault.StorageFault) {
         return convertStorageFault(datastore, (com.vmware.vim.binding.hbr.replica.fault.StorageFault)hbrFault);
      } else if (hbrFault instanceof GroupFault) {
         return convertGroupFault((GroupFault)hbrFault, groupName);
      } else if (hbrFault instanceof CannotMoveAcrossHosts) {
         String msg = "Cannot move virtual machine - " +
               "no single host to serve the the move and allow cross-host move is disabled.";
         // The original fault's message is dropped and replaced with a fixed explanation.
         return new com.vmware.vim.binding.hmsdrs.fault.CannotMoveAcrossHosts(msg);
      } else if (hbrFault instanceof RequestCanceled) {
         // This branch keeps the original message, unlike the move branch above.
         return new MoveCanceled(hbrFault.getMessage());
      }
      
      // The fallback for every other hbr fault. For example, a fault with a blank message becomes
      // "VR Server error: '<fully qualified class name>'."
      String details = getMessageOrFaultType(hbrFault);
      
      String message = new StringBuilder("VR Server error: '").append(details).append("'.").toString();
      HmsRuntimeFault hmsRuntimeFault = new HmsRuntimeFault(null);
      hmsRuntimeFault.setMessage(message);
      return hmsRuntimeFault;
   }
   
   /**
    * Gives a non-empty description even when a fault carries no usable message, by falling back to
    * its fully qualified class name; when it falls back is decided by
    * StringUtil.isTrimmedEmptyOrNull.
    */
   private static String getMessageOrFaultType(Exception hbrFault) {
      if (StringUtil.isTrimmedEmptyOrNull(hbrFault.getMessage())) {
         return hbrFault.getClass().getName();
      } else {
         return hbrFault.getMessage();
      }
   }

}
