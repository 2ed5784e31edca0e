/*
 * Stand-in for one of the replication server API's image faults: CannotRevertCommittedImage,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.image;

import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class CannotRevertCommittedImage extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupMoId;
   private GroupImage image;

   public CannotRevertCommittedImage() {
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   public void setGroupMoId(String groupMoId) {
      this.groupMoId = groupMoId;
   }

   public GroupImage getImage() {
      return image;
   }

   public void setImage(GroupImage image) {
      this.image = image;
   }
}
