/*
 * Persists datastore mappings, each pairing a primary datastore MoID with a secondary datastore on
 * a given secondary site. Every public method loads its rows through findMappingsInt, which
 * filters by site and optionally by a list of primary datastore MoIDs. Each public method runs
 * inside the inherited transaction, with begin, commit and a rollback in finally. setMappings
 * updates existing rows and inserts missing ones. The findMappings overloads read by primary
 * datastores or for a whole site, and removeMappings deletes the matched rows.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.DatastoreMappingEntity;
import com.vmware.hms.db.repository.DatastoreMappingRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.vim.binding.hms.DatastoreMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class DatastoreMappingRepositoryImpl extends EntityAdapter<DatastoreMappingEntity> 
         implements DatastoreMappingRepository {

   public DatastoreMappingRepositoryImpl() {
      super(DatastoreMappingEntity.class);
   }

   public DatastoreMappingRepositoryImpl(final EntityManager manager) {
      super(DatastoreMappingEntity.class, manager);
   }
   public DatastoreMappingRepositoryImpl(DatabaseService dbService) {
      super(DatastoreMappingEntity.class, dbService);
   }

   @Override
   public void setMappings(
      DatastoreMapper.DatastoreMapping[] mappings,
      final String secondarySiteMoid) {

      // Collects the primary MoIDs so that all existing rows can be fetched with one query rather
      // than one per mapping.
      final List<String> primaryDatastores = new ArrayList<String>();
      for (DatastoreMapper.DatastoreMapping mapping : mappings) {
         primaryDatastores.add(mapping.getPrimaryObject().getValue());
      }

      // If any step throws before commit, the rollback in finally discards the partial inserts and
      // updates.
      try {
         this.transaction.begin();
         Collection<DatastoreMappingEntity> mappingsFound = 
            findMappingsInt(primaryDatastores, secondarySiteMoid);

         // Indexes loaded rows by primary datastore MoID; a later row with the same key replaces
         // an earlier one.
         Map<String, DatastoreMappingEntity> existingMappings = new HashMap<>();
         for (DatastoreMappingEntity mappingEntity : mappingsFound) {
            existingMappings.put(mappingEntity.getPrimaryDatastoreMoid(), mappingEntity);
         }

         for (DatastoreMapper.DatastoreMapping mapping : mappings) {
            // An existing row is updated in place. It was loaded in this transaction and is
            // therefore managed, so commit writes the change without persist. E.g. a stored
            // ds-1→ds-5 plus input ds-1→ds-9 leaves one row, ds-1→ds-9.
            if (existingMappings.containsKey(mapping.getPrimaryObject().getValue())) {
               DatastoreMappingEntity existingEntity =
                  existingMappings.get(mapping.getPrimaryObject().getValue());
               existingEntity.setSecondaryDatastoreMoid(mapping.getSecondaryObject().getValue());
            } else {
               // No row exists yet for this primary datastore on the site, so a new one is created
               // carrying the site MoID and then persisted.
               DatastoreMappingEntity newEntity = new DatastoreMappingEntity();
               newEntity.setPrimaryDatastoreMoid(mapping.getPrimaryObject().getValue());
               newEntity.setSecondarySiteMoid(secondarySiteMoid);
               newEntity.setSecondaryDatastoreMoid(mapping.getSecondaryObject().getValue());
               this.manager.persist(newEntity);
            }
         }

         this.transaction.commit();
      } finally {
         this.transaction.rollback();
      }
   }

   @Override
   public DatastoreMappingEntity[] findMappings(String[] primaryDatastoreMoids, String secondarySiteMoid) {
      final List<String> primariDatastoreList = new ArrayList<String>();
      for (String primaryDatastoreMoid : primaryDatastoreMoids) {
         primariDatastoreList.add(primaryDatastoreMoid);
      }

      // The result array matches the input in length and order, and a primary without a stored
      // mapping leaves null at its index; e.g. input [ds-1, ds-2] with only ds-1 stored gives
      // [entity, null].
      DatastoreMappingEntity[] dsMappingEntities =
         new DatastoreMappingEntity[primaryDatastoreMoids.length];
      try {
         this.transaction.begin();
         Collection<DatastoreMappingEntity> mappingsFound = 
            findMappingsInt(primariDatastoreList, secondarySiteMoid);

         Map<String, DatastoreMappingEntity> existingMappings = new HashMap<>();
         for (DatastoreMappingEntity mappingEntity : mappingsFound) {
            existingMappings.put(mappingEntity.getPrimaryDatastoreMoid(), mappingEntity);
         }

         int resultIndex = 0;
         for(String primaryDatastoreMoid : primaryDatastoreMoids) {
            // A primary listed twice gets the same entity at both positions.
            dsMappingEntities[resultIndex++] = existingMappings.get(primaryDatastoreMoid);
         }
         this.transaction.commit();
         return dsMappingEntities;
      } finally {
         this.transaction.rollback();
      }
   }

   @Override
   public DatastoreMappingEntity[] findMappings(final String secondarySiteMoid) {
      final List<DatastoreMappingEntity> dsMappingEntities =
         new ArrayList<DatastoreMappingEntity>();
      try {
         this.transaction.begin();
         // A null primary list drops the IN clause, so every mapping of the site is returned.
         Collection<DatastoreMappingEntity> mappingsFound = 
            findMappingsInt(null, secondarySiteMoid);
         dsMappingEntities.addAll(mappingsFound);
         this.transaction.commit();
      } finally {
         this.transaction.rollback();
      }
      // The list is copied into an array after the transaction, so a site with no mappings yields
      // an empty array rather than null.
      return dsMappingEntities.toArray(new DatastoreMappingEntity[dsMappingEntities.size()]);
   }

   @Override
   public void removeMappings(
      String[] primaryDatastoreMoids,
      String secondarySiteMoid) {
      
      final List<String> primariDatastoreList = new ArrayList<String>();
      for (String primaryDatastoreMoid : primaryDatastoreMoids) {
         primariDatastoreList.add(primaryDatastoreMoid);
      }

      try {
         this.transaction.begin();
         Collection<DatastoreMappingEntity> mappingsFound = 
            findMappingsInt(primariDatastoreList, secondarySiteMoid);

         // Each matched row is removed through the manager; primaries with no stored mapping are
         // simply ignored.
         for (DatastoreMappingEntity entityToRemove : mappingsFound) {
            this.manager.remove(entityToRemove);
         }

         this.transaction.commit();
      } finally {
         this.transaction.rollback();
      }
   }

   private Collection<DatastoreMappingEntity> findMappingsInt(
      List<String> primaryDatastoreMoids,
      String secondarySiteMoid) {

      final StringBuilder selectStatement = new StringBuilder();

      selectStatement.append(
            new StringBuilder("SELECT obj FROM ")
               .append(type.getCanonicalName())
               .append(" obj ")
               .append("WHERE obj.primaryMapping.secondarySiteMoid = :siteid")
            .toString());

      // The IN clause is added only for a non-null list, and the same null check below keeps the
      // bound parameters in step with the query text.
      if (primaryDatastoreMoids != null) {
         selectStatement.append(" AND obj.primaryMapping.primaryDatastoreMoid IN (:dsmoids)");
      }
      
      final Query query = manager.createQuery(selectStatement.toString());
      query.setParameter("siteid", secondarySiteMoid);

      if (primaryDatastoreMoids != null) {
         query.setParameter("dsmoids", primaryDatastoreMoids);
      }

      return query.getResultList();
   }
   
}
