/*
 * Converts stored group instance records into GroupInstance values, singly or as an array of the
 * same length and order. Each result carries a Group reference built from the record's group moid
 * and a start time turned into a Calendar; other fields are copied unchanged.
 */
package com.vmware.hms.vmomifacade.converters.hms.instance;

import com.vmware.hms.db.entities.GroupInstanceEntity;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

/**
 * Converts GroupInstanceEntity to GroupInstance
 * @see GroupInstance
 */
public class GroupInstanceEntityToVmodlConverter {
   /**
    * Converts GroupInstanceEntity to corresponding vmodl type.
    */
   public static GroupInstance toVmodl(GroupInstanceEntity groupInstanceEntity) {
      if(groupInstanceEntity == null) {
         return null;
      }
      ManagedObjectReference group = new MoRef(Group.class, groupInstanceEntity.getHmsGroupMoId());
      // The stored start time is read as epoch milliseconds: getInstance picks the default time
      // zone and locale, then setTimeInMillis fixes the instant, so 0 gives the epoch itself.
      Calendar startTime = Calendar.getInstance();
      startTime.setTimeInMillis(groupInstanceEntity.getStartTime());
      return  new GroupInstance(groupInstanceEntity.getId(), startTime, groupInstanceEntity.getTransferSeconds(),
                                groupInstanceEntity.getTransferBytes(), groupInstanceEntity.getHbrServerInstanceId(),
                                groupInstanceEntity.getSequenceNumber(), groupInstanceEntity.getQuiescedType(), group);
   }

   public static GroupInstance[] toVmodl(GroupInstanceEntity[] groupInstanceEntities) {
      // A null array gives null, and null entries map to null entries through the single-record
      // method.
      if(groupInstanceEntities == null) {
         return null;
      }
      GroupInstance[] result = new GroupInstance[groupInstanceEntities.length];
      for (int i = 0; i < groupInstanceEntities.length; i++) {
         result[i] = toVmodl(groupInstanceEntities[i]);
      }
      return result;
   }
}
