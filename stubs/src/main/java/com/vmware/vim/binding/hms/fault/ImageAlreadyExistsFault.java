/*
 * Stand-in for one of the replication server API's faults: ImageAlreadyExistsFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ImageAlreadyExistsFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference group;
   private GroupImage image;

   public ImageAlreadyExistsFault() {
   }

   public ImageAlreadyExistsFault(String message, ManagedObjectReference group, GroupImage image) {
      setOriginalMessage(message);
      setMessage(message);
      this.group = group;
      this.image = image;
   }

   public ManagedObjectReference getGroup() {
      return group;
   }

   public void setGroup(ManagedObjectReference group) {
      this.group = group;
   }

   public GroupImage getImage() {
      return image;
   }

   public void setImage(GroupImage image) {
      this.image = image;
   }
}
