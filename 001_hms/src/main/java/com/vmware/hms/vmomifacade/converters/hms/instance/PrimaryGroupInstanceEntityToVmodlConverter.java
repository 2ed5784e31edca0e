/*
 * Converts a primary group instance record into the same GroupInstance type used for ordinary
 * group instances, with the start time turned into a Calendar from epoch milliseconds and a Group
 * reference from the record's group moid.
 */
package com.vmware.hms.vmomifacade.converters.hms.instance;

import com.vmware.hms.db.entities.PrimaryGroupInstanceEntity;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;

import java.util.Calendar;

public class PrimaryGroupInstanceEntityToVmodlConverter {
   public static GroupInstance toVmodl(PrimaryGroupInstanceEntity instanceEntity) {
      // A null record gives null; every other field is copied across unchanged.
      if(instanceEntity == null) {
         return null;
      }
      Calendar startTime = Calendar.getInstance();
      startTime.setTimeInMillis(instanceEntity.getStartTime());
      return new GroupInstance(instanceEntity.getId(),
                               startTime,
                               instanceEntity.getTransferSeconds(),
                               instanceEntity.getTransferBytes(),
                               instanceEntity.getHbrServerInstanceId(),
                               instanceEntity.getSequenceNumber(),
                               instanceEntity.getQuiescedType(),
                               new MoRef(Group.class, instanceEntity.getHmsGroupMoId()));
   }

}
