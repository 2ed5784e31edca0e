/*
 * Makes one pass over all primary groups and then all secondary groups, and clears the dirty flag
 * on each one marked dirty. For each such group it builds the group object from the entity's mo
 * value and the uuid of its destination site (for primary groups) or source site (for secondary
 * groups), then calls clearDirtyFlag. A failure on one group is logged and the loop moves on to
 * the next. A failure while listing ends the pass, and go logs it; if that happens for primary
 * groups, the secondary groups are not processed at all.
 */
package com.vmware.hms.cfg;

import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.replication.SecondaryGroupImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class DirtyGroupCleaner {
   private static final Logger LOG = LoggerFactory.getLogger(DirtyGroupCleaner.class);

   @Autowired private SecondaryGroupRepository secondaryGroupRepository;
   @Autowired private PrimaryGroupRepository primaryGroupRepository;

   public void go() {
      try {
         processPrimaryGroups();
         processSecondaryGroups();
      } catch (Exception e) {
         // Catching everything here means go never throws to its caller.
         LOG.error("Failed to clear group.isDirty flags", e);
      }
   }

   @Transactional(readOnly = true)
   private List<PrimaryGroupEntity> fetchPrimaryGroups() {
      return loadPrimaryGroups(this);
   }

   @Transactional(readOnly = true)
   private List<SecondaryGroupEntity> fetchSecondaryGroups() {
      return loadSecondaryGroups(this);
   }

   private void processPrimaryGroups() {
      for (PrimaryGroupEntity pgE : fetchPrimaryGroups()) {
         if (!pgE.isDirty()) {
            continue;
         }

         // The per-group try keeps one group's failure from stopping the rest.
         try {
            LOG.info("Clear group.isDirty flag for: " + pgE.getMoValue());
            PrimaryGroupImpl pg = PrimaryGroupImpl.create(pgE.getMoValue(), pgE.getDestinationSite().getUuid());
            pg.clearDirtyFlag();
         } catch (Exception e) {
            LOG.error("Clear group.isDirty flag for: " + pgE.getMoValue() + " ... FAILED", e);
         }
      }
   }

   private void processSecondaryGroups() {
      for (SecondaryGroupEntity sgE : fetchSecondaryGroups()) {
         if (!sgE.isDirty()) {
            continue;
         }

         try {
            LOG.info("Clear group.isDirty flag for: " + sgE.getMoValue());
            SecondaryGroupImpl<?, ?> sg = SecondaryGroupImpl.create(sgE.getMoValue(), sgE.getSourceSite().getUuid());
            sg.clearDirtyFlag();
         } catch (Exception e) {
            LOG.error("Clear group.isDirty flag for: " + sgE.getMoValue() + " ... FAILED", e);
         }
      }
   }

   /**
    * Static, so it reaches the repository through the instance passed in rather than through this.
    */
   private static final List loadPrimaryGroups(DirtyGroupCleaner e) {
      List result = e.primaryGroupRepository.list();
      for (Object o : result) {
         // A list element of any other type throws ClassCastException here, which ends the pass
         // through the catch in go.
         PrimaryGroupEntity pE = PrimaryGroupEntity.class.cast(o);

         // force the lazy loading of destinationSite.
         pE.getDestinationSite().getUuid();
      }
      return result;
   }

   private static final List loadSecondaryGroups(DirtyGroupCleaner e) {
      List result = e.secondaryGroupRepository.list();
      for (Object o : result) {
         SecondaryGroupEntity sE = SecondaryGroupEntity.class.cast(o);
         // force loading of the lazy property.
         sE.getSourceSite().getUuid();
      }
      return result;
   }
}
