/*
 * Serves the datastore-mapping calls for a remote site by turning managed object references into
 * their string ids, running repository reads and writes in transactional helpers, and turning
 * stored entities back into DatastoreMapping values. Each public method is synchronized on the
 * instance, so only one mapping call runs at a time. Each method answers through the supplied
 * Future: a result through set, or any exception that is logged, passed to
 * FaultFactory.unpackFault and handed to setException. The transactional advice around the private
 * Tx helpers is woven in at build time.
 */
package com.vmware.hms;

import com.vmware.hms.db.entities.DatastoreMappingEntity;
import com.vmware.hms.db.repository.DatastoreMappingRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.vmomifacade.adapters.DatastoreMapperBase;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DatastoreMapper;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class DatastoreMapperImpl extends DatastoreMapperBase implements DatastoreMapper {
   private static Logger log = LoggerFactory.getLogger("hms.datastoremapper");

   /**
    * Injected by Spring; every read and write of mappings goes through this repository.
    */
   @Autowired
   private DatastoreMappingRepository datastoreMappingRepository;

   @Override
   public synchronized void findDatastoreMapping(ManagedObjectReference[] datastores,
                                                 ManagedObjectReference site,
                                                 Future<DatastoreMappingKeyedValue[]> resp) {
      try {
         // Only the site's value string is used. A null site or datastores array throws here, and
         // the catch below reports it through resp.
         DatastoreMappingEntity[] entities = this.findMappingsTx(moRefsToMoids(datastores), site.getValue());
         // The result is sized by the request, not by what the repository found. entities is read
         // at the same index as each datastore, so the repository must return one slot per
         // requested moid, in request order. A slot with no stored mapping gives a keyed value
         // whose value is null, through entityToMapping.
         DatastoreMappingKeyedValue[] mappingsKeyedVaules = new DatastoreMappingKeyedValue[datastores.length];
         int mappingIndex = 0;
         for (ManagedObjectReference datastore : datastores) {
            DatastoreMappingKeyedValue mappingKeyedValue = new DatastoreMappingKeyedValue();
            mappingKeyedValue.setKey(datastore);
            mappingKeyedValue.setValue(DatastoreMapperImpl.entityToMapping(entities[mappingIndex]));
            mappingsKeyedVaules[mappingIndex] = mappingKeyedValue;
            mappingIndex++;
         }
         resp.set(mappingsKeyedVaules);
      } catch (Exception e) {
         log.error("Error while getting datastore mappings", e);
         // Any exception, whether from the repository, a short result array or the conversion,
         // becomes a fault on the future instead of reaching the caller.
         resp.setException(FaultFactory.unpackFault(e));
      }
   }

   @Override
   public synchronized void getDatastoreMappings(ManagedObjectReference site,
                                                 Future<DatastoreMapping[]> resp) {
      try {
         // Fetches every stored mapping for the site; the output keeps the repository's order and
         // length.
         DatastoreMappingEntity[] mappingEntities =
            this.findMappingsTx(site.getValue());

         DatastoreMapping[] mappings = new DatastoreMapping[mappingEntities.length];
         int mappingIndex = 0;
         for (DatastoreMappingEntity datastoreMappingEntity : mappingEntities) {
            mappings[mappingIndex++] = entityToMapping(datastoreMappingEntity);
         }
         resp.set(mappings);
      } catch (Exception e) {
         log.error("Error while getting datastore mappings", e);
         resp.setException(FaultFactory.unpackFault(e));
      }
   }

   @Override
   public synchronized void removeDatastoreMappings(ManagedObjectReference[] datastores,
                                                    ManagedObjectReference site,
                                                    Future<Void> resp) {
      try {
         this.removeMappingsTx(moRefsToMoids(datastores), site.getValue());
         resp.set();
         // One trace line is written per requested datastore, whether or not it had a mapping, and
         // only after removeMappingsTx has returned and the caller has been answered.
         for (ManagedObjectReference datastoreRef : datastores) {
            log.trace("Mapping for primary datastore '" + datastoreRef.getValue() +
                      "' for remote site '" + site.getValue() + "' was removed.");
         }
      } catch (Exception e) {
         log.error("Error while removing datastore mappings", e);
         resp.setException(FaultFactory.unpackFault(e));
      }
   }

   @Override
   public synchronized void setDatastoreMappings(DatastoreMapping[] mappings,
                                                 ManagedObjectReference site,
                                                 Future<Void> resp) {

      try {
         validateMappings(mappings, site);
         // Mappings are stored under the site's value string. The primary and secondary references
         // are read for tracing only after the store succeeds.
         this.setMappingsTx(mappings, site.getValue());
         resp.set();
         for (DatastoreMapping m : mappings) {
            log.trace("Primary datastore '" + m.getPrimaryObject().getValue() +
                      "' mapped to secondary datastore '" + m.getSecondaryObject().getValue() +
                      "' on remote site '" + site.getValue() + "'.");
         }
      } catch (Exception e) {
         log.error("Error while setting datastore mappings", e);
         resp.setException(FaultFactory.unpackFault(e));
      }
   }

   private void validateMappings(DatastoreMapping[] mappings,
                                 ManagedObjectReference site) {
      // Mappings are currently accepted without validation.
   }

   /**
    * Keeps order and length, so moids[i] is the value of morefs[i]; for example, references with
    * values ds-1 and ds-2 yield {"ds-1", "ds-2"}.
    */
   private static String[] moRefsToMoids(ManagedObjectReference[] morefs) {
      String[] moids = new String[morefs.length];
      int moidIndex = 0;
      for (ManagedObjectReference moref : morefs) {
         moids[moidIndex++] = moref.getValue();
      }
      return moids;
   }

   /**
    * Returns null for a null entity, which lets findDatastoreMapping report datastores that have
    * no mapping. Otherwise both stored ids are wrapped as Datastore-typed MoRefs.
    */
   private static DatastoreMapping entityToMapping(DatastoreMappingEntity entity) {
      DatastoreMapping mapping = null;
      if (entity != null) {
         mapping = new DatastoreMapping();
         mapping.setPrimaryObject(new MoRef(Datastore.class, entity.getPrimaryDatastoreMoid()));
         mapping.setSecondaryObject(new MoRef(Datastore.class, entity.getSecondaryDatastoreMoid()));
      }
      return mapping;
   }

   /**
    * Both find helpers run in read-only transactions; the remove and set helpers below run in
    * read-write ones.
    */
   @Transactional(readOnly = true)
   private DatastoreMappingEntity[] findMappingsTx(String[] primaryDatastoreMoids, String secondarySiteMoid) {
      return this.datastoreMappingRepository.findMappings(primaryDatastoreMoids, secondarySiteMoid);
   }

   @Transactional(readOnly = true)
   private DatastoreMappingEntity[] findMappingsTx(String secondarySiteMoid) {
      return this.datastoreMappingRepository.findMappings(secondarySiteMoid);
   }

   @Transactional
   private void removeMappingsTx(String[] primaryDatastoreMoids, String secondarySiteMoid) {
      this.datastoreMappingRepository.removeMappings(primaryDatastoreMoids, secondarySiteMoid);
   }

   @Transactional
   private void setMappingsTx(DatastoreMapping[] mappings, String secondarySiteMoid) {
      this.datastoreMappingRepository.setMappings(mappings, secondarySiteMoid);
   }
}
