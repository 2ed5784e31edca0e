package com.vmware.hms.sdrs;

import com.vmware.hms.db.entities.SecondaryGroupEntity;

import java.util.Set;

/**
 * Interface for Datastore Tagging Services.
 */
public interface DatastoreTaggingService {

   /**
    * Tags destination datastores of passed group
    * @param destinationGroup - SecondaryGroupEntity whose destination datastores should be tagged
    */
   void tagGroupDatastores(SecondaryGroupEntity destinationGroup);

   /**
    * Untags destination datastores of passed group
    * @param destinationGroup - SecondaryGroupEntity whose destination datastores should be untagged
    */
   void untagGroupDatastores(SecondaryGroupEntity destinationGroup);

   /**
    * Updates set of datastore tags on passed group
    * @param destinationGroup - SecondaryGroupEntity whose destination datastores tags should be updated
    * @param oldTags - Set of tag ids already applied on Datastores being processed
    */
   void retagGroupDatastores(SecondaryGroupEntity destinationGroup, Set<String> oldTags);

}
