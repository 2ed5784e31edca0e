/*
 * Keeps the group instances (points in time) of each replication group in memory, keyed by the
 * group's moId. The instances of a group are always replaced as a whole, as the replication server
 * reports them; lookups return them ordered by start time, oldest first, and the latest is the one
 * with the greatest start time. Nothing survives a restart: the instances are read again from the
 * replication server.
 */
package com.vmware.hms.db.repository.impl.inmemory;

import com.vmware.hms.db.entities.GroupInstanceEntity;
import com.vmware.hms.db.repository.GroupInstanceRepository;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupInstanceRepositoryImpl implements GroupInstanceRepository {

   private static final GroupInstanceEntity[] NONE = new GroupInstanceEntity[0];

   private final Map<String, GroupInstanceEntity[]> instancesByGroup = new ConcurrentHashMap<>();

   @Override
   public GroupInstanceEntity findById(String groupMoId, String instanceId) {
      for (GroupInstanceEntity instance : findAllByGroupMoId(groupMoId)) {
         if (instance.getId() != null && instance.getId().equals(instanceId)) {
            return instance;
         }
      }
      return null;
   }

   @Override
   public GroupInstanceEntity[] findAllByGroupMoId(String groupMoId) {
      final GroupInstanceEntity[] instances = instancesByGroup.get(groupMoId);
      return instances == null ? NONE : instances.clone();
   }

   /**
    * Replaces every stored instance of the group with the given ones; an empty array leaves the
    * group without instances.
    */
   @Override
   public void updateAllGroupInstances(String groupMoId, GroupInstanceEntity[] instances) {
      if (instances == null || instances.length == 0) {
         instancesByGroup.remove(groupMoId);
         return;
      }
      final GroupInstanceEntity[] sorted = instances.clone();
      Arrays.sort(sorted, Comparator.comparingLong(GroupInstanceEntity::getStartTime));
      instancesByGroup.put(groupMoId, sorted);
   }

   @Override
   public boolean hasGroupInstances(String groupMoId) {
      return instancesByGroup.containsKey(groupMoId);
   }

   /** The start time of the latest instance, or null when the group has none. */
   @Override
   public Calendar getLastGroupInstanceCreationTime(String groupMoId) {
      final GroupInstanceEntity latest = getLatestGroupInstance(groupMoId);
      if (latest == null) {
         return null;
      }
      final Calendar result = Calendar.getInstance();
      result.setTimeInMillis(latest.getStartTime());
      return result;
   }

   @Override
   public GroupInstanceEntity getLatestGroupInstance(String groupMoId) {
      final GroupInstanceEntity[] instances = instancesByGroup.get(groupMoId);
      return instances == null ? null : instances[instances.length - 1];
   }

   @Override
   public void removeByGroupMoId(String groupMoId) {
      instancesByGroup.remove(groupMoId);
   }
}
