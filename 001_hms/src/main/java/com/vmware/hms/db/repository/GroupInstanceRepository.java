/*
 * Manages GroupInstanceEntity records by group MoId and instance id. It covers existence checks,
 * the latest instance, the last creation time, bulk update and removal, and it does not extend the
 * base Repository.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.GroupInstanceEntity;

import java.util.Calendar;

public interface GroupInstanceRepository {
   public GroupInstanceEntity findById(
      String groupMoId, String instanceId);

   public GroupInstanceEntity[] findAllByGroupMoId(String groupMoId);

   public void updateAllGroupInstances(String instanceId, GroupInstanceEntity[] instances);

   public boolean hasGroupInstances(String groupMoId);

   public Calendar getLastGroupInstanceCreationTime(String groupMoId);

   public GroupInstanceEntity getLatestGroupInstance(String groupMoId);

   public void removeByGroupMoId(String groupMoId);
}
