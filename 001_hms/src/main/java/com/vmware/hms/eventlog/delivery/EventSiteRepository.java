/*
 * Reads the HMS server table and turns each enabled server into an EventSiteId keyed by its uuid
 * string and paired with the caller's site uuid. @Configurable lets Spring inject the repositories
 * even into instances created with new, given the aspect weaving that annotation relies on.
 * Nothing is cached, so each call builds a new map.
 */
package com.vmware.hms.eventlog.delivery;

import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.eventlog.EventSiteId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the event site ids from persistence.
 */
@Configurable
public class EventSiteRepository {
   
   @Autowired
   private HmsServerRepository hmsServerRepository;
   
   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;
   
   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;
   
    @Transactional(readOnly=true)
   private List<HmsServerEntity> fetchAllHmsSites() {        
       return this.hmsServerRepository.list();
   }

    @Transactional(readOnly=true)   
   private List<PrimaryGroupEntity> findAllPrimaryGroups() {
       List<PrimaryGroupEntity> findAll = this.primaryGroupRepository.list();
           
       int len = findAll.size();
       int pos = 0;
       for(; pos < len; pos++) {
           // load the destination site while the transaction is open
           findAll.get(pos).getDestinationSite();
       }
       
       return findAll;
   }

   @Transactional(readOnly=true)
   private List<SecondaryGroupEntity> findAllSecondaryGroups() {
       List<SecondaryGroupEntity> findAll = this.secondaryGroupRepository.list();
            
        int len = findAll.size();
        int pos = 0;
        for(; pos < len; pos++) {
            // load the source site while the transaction is open
            findAll.get(pos).getSourceSite();
        }
        
        return findAll;
   }

    /**
    * Method to get the ids of the enabled HMS sites.
    * 
    * @return the site ids keyed by site uuid, empty unless {@code pollHmsSites} is set
    */
   public Map<String, EventSiteId> getEventSiteIds(String thisSiteUuid, boolean pollHmsSites, boolean test) {       
       // Each call builds a fresh map, so the caller owns it and later calls never change it.
       Map<String, EventSiteId> rv = new HashMap<>();
       
       // When pollHmsSites is false the repository is never read and the empty map is returned.
       if (pollHmsSites) {
           // the sites are read in their own read-only transaction
           List<HmsServerEntity> hmsSites = fetchAllHmsSites();
           int len = hmsSites.size();
           int pos = 0;
           for(; pos < len; pos++) {
               HmsServerEntity site = hmsSites.get(pos);
               // Disabled servers are left out entirely, so they get no entry in the map.
               if (!site.isEnabled()) {
                   continue;
               }
               UUID uuid = site.getUuid();
               String key = uuid.toString();
               // Keyed by uuid string, so two rows with the same uuid would leave only the later
               // one.
               rv.put(key, new EventSiteId(uuid, thisSiteUuid));
           }
           
       }               
        return rv;
    }

}
