/* Stand-in for the replication server's generated API (hms): GroupInstance, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

public class GroupInstance {
   public ManagedObjectReference group;
   public String hbrId;
   public String id;
   public String quiescedType;
   public long sequenceNumber;
   public long transferBytes;
   public long transferSeconds;
   public Calendar transferStartTime;

   public GroupInstance() {
   }

   public GroupInstance(String id, Calendar transferStartTime, long transferSeconds, long transferBytes, String hbrId, long sequenceNumber, String quiescedType, ManagedObjectReference group) {
      this.id = id;
      this.transferStartTime = transferStartTime;
      this.transferSeconds = transferSeconds;
      this.transferBytes = transferBytes;
      this.hbrId = hbrId;
      this.sequenceNumber = sequenceNumber;
      this.quiescedType = quiescedType;
      this.group = group;
   }

   public ManagedObjectReference getGroup() {
      return group;
   }
   public void setGroup(ManagedObjectReference group) {
      this.group = group;
   }
   public String getHbrId() {
      return hbrId;
   }
   public void setHbrId(String hbrId) {
      this.hbrId = hbrId;
   }
   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public String getQuiescedType() {
      return quiescedType;
   }
   public void setQuiescedType(String quiescedType) {
      this.quiescedType = quiescedType;
   }
   public long getSequenceNumber() {
      return sequenceNumber;
   }
   public void setSequenceNumber(long sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
   }
   public long getTransferBytes() {
      return transferBytes;
   }
   public void setTransferBytes(long transferBytes) {
      this.transferBytes = transferBytes;
   }
   public long getTransferSeconds() {
      return transferSeconds;
   }
   public void setTransferSeconds(long transferSeconds) {
      this.transferSeconds = transferSeconds;
   }
   public Calendar getTransferStartTime() {
      return transferStartTime;
   }
   public void setTransferStartTime(Calendar transferStartTime) {
      this.transferStartTime = transferStartTime;
   }

   public static enum QuiescedType {
      none;
   }
}
