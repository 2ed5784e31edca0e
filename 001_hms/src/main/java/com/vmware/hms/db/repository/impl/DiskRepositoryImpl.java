/*
 * Runs JPQL queries over disk and secondary VM entities through the manager inherited from
 * EntityAdapter, and reshapes the returned rows into maps, sets and lists. Queries that select a
 * VM together with vm.disks return Object[] rows with the VM first and disk entities after it.
 * parseResult and findReplicatedVmsForDatastoreMoIds merge the rows for one VM into a single
 * entity, using extractDisksFromRemainingResultRow to collect the disks.
 * findDiskEntitiesForVmMoIds instead selects (VM MO value, disk) pairs and folds them with
 * groupDisksByVm, while the remaining finders return distinct group MO values or datastore pairs
 * straight from their queries.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.util.HmsCollections;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Repository for working with {@link DiskEntity}
 */
public class DiskRepositoryImpl extends EntityAdapter<DiskEntity> implements DiskRepository {
   /**
    * Each constructor only passes DiskEntity.class and its argument to EntityAdapter; the queries
    * below use the manager field that the adapter holds.
    */
   public DiskRepositoryImpl() {
      super(DiskEntity.class);
   }

   public DiskRepositoryImpl(DatabaseService dbService) {
      super(DiskEntity.class, dbService);
   }

   public DiskRepositoryImpl(EntityManager entityManager) {
      super(DiskEntity.class, entityManager);
   }

   /**
    * Convert the provided flat disk list, where each entry contains a single
    * disk with its associated VM, to a grouped VM to disks map.
    *
    * @param disksForVms List of Object[] where the first element is VM MO ID and the second is
    *                    DiskEntity
    * @return mapping of VM MO ID to list of disks for each VM
    */
   private Map<String, List<DiskEntity>>
         groupDisksByVm(Collection<Object[]> disksForVms) {
      // Sized to the row count, which bounds the number of distinct VMs. Example: rows (vm-1, d1),
      // (vm-2, d2), (vm-1, d3) give {vm-1: [d1, d3], vm-2: [d2]}. Each list keeps row order, and a
      // VM with no rows gets no key.
      Map<String, List<DiskEntity>> groupedDisks = new HashMap<>(disksForVms.size());

      for (Object[] diskForVm : disksForVms) {
         String vmMoId = (String) diskForVm[0];
         DiskEntity disk = (DiskEntity) diskForVm[1];

         // The first row for a VM creates its list, so later rows for that VM append to the same
         // list.
         if (groupedDisks.get(vmMoId) == null) {
            groupedDisks.put(vmMoId, new ArrayList<DiskEntity>());
         }
         groupedDisks.get(vmMoId).add(disk);
      }

      return groupedDisks;
   }

   @Override
   public Map<String, List<DiskEntity>> findDiskEntitiesForVmMoIds(Set<String> vmMoIds) {

      // The set must not be null, since isEmpty is called on it; an empty set returns an immutable
      // empty map and no query with an empty IN list is run.
      if (vmMoIds.isEmpty()) {
         return Collections.emptyMap();
      }

      // Each row carries the VM MO value beside its disk, and the disk's VM is fetched in the same
      // query, giving the row shape groupDisksByVm expects.
      StringBuilder selectDisksQueryStr = new StringBuilder(new StringBuilder("select disk.vm.moValue, disk from ")
            .append(DiskEntity.class.getCanonicalName())
            .append(" disk left outer join fetch disk.vm")
            .append(" where").toString());

      selectDisksQueryStr.append(" disk.vm.moValue in (:vms)");
      Query query = manager.createQuery(selectDisksQueryStr.toString());
      query.setParameter("vms", vmMoIds);

      // First item in the Object[] is the VM Mo Id and the second and last is the DiskEntity itself
      Collection<Object[]> disksForVms = query.getResultList();

      return groupDisksByVm(disksForVms);
   }

   /**
    * Returns the replicated VMs, with their disks, that have a disk or their config files on
    * one of the given datastores, skipping VMs whose group is in error state.
    */
   @Override
   public List<SecondaryVirtualMachineEntity>
         findReplicatedVmsForDatastoreMoIds(Set<String> datastoreMoIds) {
      // Null and empty sets both return an immutable empty list without running a query.
      if (datastoreMoIds == null || datastoreMoIds.isEmpty()) {
         return Collections.emptyList();
      }
      // A VM qualifies if any of its disks has a destination datastore in the set, or its config
      // files datastore is in the set, and its group is not in the error state. :datastores is
      // bound once and used in both places. Selecting vm.disks beside vm can give several rows for
      // one VM.
      String selectQueryStr = new StringBuilder("select vm, vm.disks from ")
            .append(SecondaryVirtualMachineEntity.class.getCanonicalName())
            .append(" vm where (vm.moValue in (select disk.vm.moValue from ")
            .append(DiskEntity.class.getCanonicalName())
            .append(" disk where disk.destinationDatastoreMoid")
            .append(" in (:datastores))")
            .append(" or vm.configFilesDatastoreMoid in (:datastores))")
            .append(" AND (vm.group.configurationState != :error)").toString();

      Query query = manager.createQuery(selectQueryStr);
      query.setParameter("datastores", datastoreMoIds);
      // The error constant is bound as the string from its toString, not as the enum value.
      query.setParameter("error", Group.CommonInfo.ConfigurationState.error.toString());

      // Each row holds the secondary VM first and its disks after it
      List<Object[]> unparsedResultList = query.getResultList();

      if (unparsedResultList == null) {
         return Collections.emptyList();
      }

      // Keyed by VM MO value, so rows repeating the same VM merge into one entity.
      Map<String, SecondaryVirtualMachineEntity> resultMap = new HashMap<>();

      for (Object[] resultRow : unparsedResultList) {
         // A null or empty row carries no VM and is skipped.
         if (resultRow == null || resultRow.length == 0) {
            continue;
         }

         SecondaryVirtualMachineEntity vmToAdd = (SecondaryVirtualMachineEntity) resultRow[0];
         List<DiskEntity> disksToAdd = new ArrayList<>();

         // Elements after the VM are disks; a row holding only the VM adds none.
         extractDisksFromRemainingResultRow(resultRow, disksToAdd);

         // If the vm already exists
         if (resultMap.containsKey(vmToAdd.getMoValue())) {
            // Later rows append to the list on the instance stored first, so the VM instance in
            // this row is dropped.
            resultMap.get(vmToAdd.getMoValue()).getDisks().addAll(disksToAdd);
         }
         // If the vm is new
         else {
            // The first row for a VM replaces the entity's disk collection with a new list, and
            // later rows grow that same list.
            vmToAdd.setDisks(disksToAdd);
            resultMap.put(vmToAdd.getMoValue(), vmToAdd);
         }
      }

      List<SecondaryVirtualMachineEntity> result = new ArrayList<>();
      // Order follows HashMap iteration, so callers get no defined VM order.
      for (String key : resultMap.keySet()) {
         result.add(resultMap.get(key));
      }

      return result;
   }

   @Override
   public Collection<SecondaryVirtualMachineEntity> listReplicatedVmsWithDisks() {
      // Same row shape and merging as the datastore query, but it covers every VM whose group is
      // not in the error state.
      String selectQueryStr = new StringBuilder("select vm, vm.disks from ")
            .append(SecondaryVirtualMachineEntity.class.getCanonicalName())
            .append(" vm where (vm.group.configurationState != :error)").toString();

      Query query = manager.createQuery(selectQueryStr);
     
      query.setParameter("error", Group.CommonInfo.ConfigurationState.error.toString());

      List<Object[]> unparsedResultList = query.getResultList();

      return parseResult(unparsedResultList);
   }

   @Override
   public Collection<SecondaryVirtualMachineEntity> listAllVmsWithDisks() {
      // No filter, so VMs whose groups are in the error state are included as well.
      String selectQueryStr = new StringBuilder("select vm, vm.disks from ")
                                    .append(SecondaryVirtualMachineEntity.class.getCanonicalName())
                                    .append(" vm").toString();

      Query query = manager.createQuery(selectQueryStr);

      List<Object[]> unparsedResultList = query.getResultList();

      return parseResult(unparsedResultList);
   }

   /**
    * @param unparsedResultList is a list of {@link SecondaryVirtualMachineEntity} in first position
    *                           and a list of {@link com.vmware.hms.db.entities.DiskEntity} as the
    *                           rest of the positions
    */
   private Collection<SecondaryVirtualMachineEntity> parseResult(List<Object[]> unparsedResultList) {
      // A null list gives an immutable empty list.
      if (unparsedResultList == null) {
         return Collections.emptyList();
      }

      // Duplicate checks use the entity's equals and hashCode, while the stored instance is then
      // looked up by MO value.
      Set<SecondaryVirtualMachineEntity> result = new HashSet<>();

      for (Object[] resultRow : unparsedResultList) {
         if (resultRow == null || resultRow.length == 0) {
            continue;
         }
        
         SecondaryVirtualMachineEntity vmToAdd = (SecondaryVirtualMachineEntity) resultRow[0];

         if (result.contains(vmToAdd)) {
            // contains only shows that an equal entity is present. vmToAdd is replaced by what
            // HmsCollections.find returns for this MO value, using a matcher that compares MO
            // values with StringUtil.equalStrings, so the disks go onto the matched instance.
            vmToAdd = HmsCollections.find(vmToAdd.getMoValue(), result,
                  new HmsCollections.Comparator<String, SecondaryVirtualMachineEntity>() {

                     @Override
                     public boolean match(String key, SecondaryVirtualMachineEntity object) {
                        return StringUtil.equalStrings(key, object.getMoValue());
                     }
                  });

            // This is the ArrayList set in the else branch when the VM was first added, so
            // appending to it in place is supported.
            List<DiskEntity> disksToAdd = vmToAdd.getDisks();
            extractDisksFromRemainingResultRow(resultRow, disksToAdd);

         } else {
            List<DiskEntity> disksToAdd = new ArrayList<>();

            extractDisksFromRemainingResultRow(resultRow, disksToAdd);

            // The list is attached before the add, and later rows for this VM keep growing it.
            vmToAdd.setDisks(disksToAdd);
            result.add(vmToAdd);
         }
      }
      return result;
   }

   private void extractDisksFromRemainingResultRow(Object[] resultRow,
         List<DiskEntity> disksToAdd) {
      // Index 0 is the VM, so copying starts at 1; any later element that is not a DiskEntity
      // makes the cast throw ClassCastException.
      for (int i = 1; i < resultRow.length; i++) {
         disksToAdd.add((DiskEntity) resultRow[i]);
      }
   }

   @Override
   public Map<String, String> findDistinctReplicaDatastores() {
      // Get all distinct destination datastores for all replicated VMs
      String queryStr = new StringBuilder(
            "SELECT distinct disk.destinationDatastoreMoid, disk.destinationDatastoreUuid FROM ")
                  .append(SecondaryVirtualMachineEntity.class.getCanonicalName())
                  .append(" vm join vm.disks disk")
                  .toString();

      // distinct applies to (MO id, UUID) pairs, so one MO id paired with two UUIDs gives two
      // rows, and the map keeps the UUID from the row read last.
      Query query = manager.createQuery(queryStr);
      Map<String, String> dsMoidToUuidMap = new HashMap<>();
      List<Object[]> rows = query.getResultList();

      // A null result and an empty one both return an empty, mutable map.
      if (rows != null) {
         for (Object[] row : rows) {
            dsMoidToUuidMap.put((String) row[0], (String) row[1]);
         }
         return dsMoidToUuidMap;
      } else {
         return dsMoidToUuidMap;
      }
   }

   @Override
   public Set<String> findGroupsByReplicaDiskDatastore(String datastoreMoid) {
      // Get all replication groups VMs where the destination datastore of any disk is the provided
      // destination datastore
      String queryStr = new StringBuilder("SELECT distinct vm.group.moValue FROM ")
                               .append(SecondaryVirtualMachineEntity.class.getCanonicalName())
                               .append(" vm join vm.disks disk")
                               .append(" where disk.destinationDatastoreMoid=:datastoreMoId")
                               .toString();

      Query query = manager.createQuery(queryStr);
      query.setParameter("datastoreMoId", datastoreMoid);

      Collection<String> groupMoids = query.getResultList();

      // The query already removes duplicates; the HashSet copy gives the caller a mutable Set.
      return new HashSet<>(groupMoids);
   }

   @Override
   public Set<String> findGroupsByReplicaDiskDatastoreUuid(String datastoreUuid,
         String datacenterMoid) {
      // Get all replication groups VMs where the destination datastore of any disk is the provided
      // destination datastore in the provided datacenter
      String queryStr = new StringBuilder("SELECT distinct vm.group.moValue FROM ")
                               .append(SecondaryVirtualMachineEntity.class.getCanonicalName())
                               .append(" vm join vm.disks disk")
                               .append(" where disk.destinationDatastoreUuid=:datastoreUuid")
                               .append(" AND disk.destinationDatacenter=:datacenterMoid")
                               .toString();

      // A disk matches only if both its destination datastore UUID and its destination datacenter
      // equal the arguments.
      Query query = manager.createQuery(queryStr);
      query.setParameter("datastoreUuid", datastoreUuid);
      query.setParameter("datacenterMoid", datacenterMoid);

      Collection<String> groupMoids = query.getResultList();

      return new HashSet<>(groupMoids);
   }

   @Override
   public List<String> findSecondaryReplicationsByEncryptionKey(String keyId, String keyProviderId) {
      // Returns group MO values: each group with at least one VM that has a disk whose keyId and
      // providerKeyId equal the arguments appears once.
      String queryStr = new StringBuilder("SELECT distinct vm.group.moValue FROM ")
                           .append(SecondaryVirtualMachineEntity.class.getCanonicalName())
                           .append(" vm")
                           .append(" JOIN vm.disks disk")
                           .append(" WHERE")
                           .append(" disk.keyId=:keyId")
                           .append(" AND disk.providerKeyId=:keyProviderId")
                           .toString();

      Query query = manager.createQuery(queryStr);
      query.setParameter("keyId", keyId);
      query.setParameter("keyProviderId", keyProviderId);

      // The query's result list is returned as is, with no copy.
      return query.getResultList();
   }
}
