/*
 * Supplies the inherited push loop with a cached map of enabled HMS sites, and keeps that loop
 * idle until the HmsServersStartedEvent arrives. start() initialises the base class and then runs
 * this object on a new thread from the given factory. Each doWork pass checks canRun, tags the
 * thread's diagnostic context and defers to the base class, while getAllPushSites rereads the
 * server table at most once per refresh interval.
 */
package com.vmware.hms.eventlog;

import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.eventlog.delivery.AbstractEventPusher;
import com.vmware.hms.eventlog.delivery.EventSite;
import com.vmware.hms.eventlog.delivery.HmsEventSite;
import com.vmware.hms.net.HmsServersStartedEvent;
import com.vmware.jvsl.util.DiagnosticContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

/**
 * Pushes events to the enabled HMS sites. Does no work until the
 * {@link HmsServersStartedEvent} has been received.
 */
public class EventPusher extends AbstractEventPusher implements ApplicationListener<HmsServersStartedEvent> {
   /**
    * Random per instance and fixed for its lifetime, so every doWork pass of one pusher logs under
    * the same NDC value.
    */
   private final String operationId = UUID.randomUUID().toString() + "-" + "HMS-EVENT";
   private static final Logger LOG = LoggerFactory.getLogger(EventPusher.class);

    /**
     * In milliseconds, so the site map is reread at most once every 10 seconds unless it is empty.
     */
    static public final long DEFAULT_POLL_SITES_REFRESH_RATE = 10000L;
   
   private final long refreshRate = DEFAULT_POLL_SITES_REFRESH_RATE;
   
   @Autowired
   private HmsServerRepository hmsServerRepository;
   
   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;
   
   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   private Map<String, EventSite> sites = new HashMap<>();
   private long pollSitesFetchTime;

    /**
     * Written by the event thread in onApplicationEvent and read by the worker thread in doWork;
     * volatile makes that write visible to the worker.
     */
    protected volatile boolean canRun = false;
   
   /**
    * thisSiteUuid is an inherited field, and it is passed as the local side of every HmsEventSite
    * created here.
    */
   public EventPusher(String thisSiteUuid) {
      this.thisSiteUuid = thisSiteUuid;
   }
   
   @Transactional(readOnly=true)   
   private List<PrimaryGroupEntity> findAllPrimaryGroups()
   {        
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
    private List<SecondaryGroupEntity> findAllSecondaryGroups()
    {        
        List<SecondaryGroupEntity> findAll = this.secondaryGroupRepository.list();
            
        int len = findAll.size();
        int pos = 0;
        for(; pos < len; pos++) {
            // load the source site while the transaction is open
            findAll.get(pos).getSourceSite();
        }
        
        return findAll;
    }
    
    @Transactional(readOnly=true)
   private List<HmsServerEntity> fetchAllHmsSites()
   {        
       return this.hmsServerRepository.list();
   }

    /**
     * Method to get the sites that we want to push to; the list is refreshed
     * when empty or older than the refresh rate.
     * 
     * @return the push sites keyed by site uuid
     */
    protected Map<String, EventSite> getAllPushSites() {
        // Refreshes when the map is empty or stale: if the last fetch was at 1,000,000 ms, a call
        // at 1,010,001 ms reloads. With no enabled servers the map stays empty, so the repository
        // is read on every call.
        if (sites.isEmpty() || (System.currentTimeMillis() > pollSitesFetchTime + refreshRate)) {
            Map<String, EventSite> oldSites = sites;
            sites = new HashMap<String, EventSite>();
            // the sites are read in their own read-only transaction
            List<HmsServerEntity> hmsSites = fetchAllHmsSites();
            int len = hmsSites.size();
            int pos = 0;
            for(; pos < len; pos++) {
                HmsServerEntity site = hmsSites.get(pos);
                if (!site.isEnabled()) {
                    continue;
                }
                UUID uuid = site.getUuid();
                // reuse the already known site, if any
                String key = uuid.toString();
                // Removing the entry from the old map carries a still-enabled site over with its
                // existing object. Whatever remains in oldSites belongs to servers that are now
                // disabled or gone, and it is dropped.
                EventSite removed = oldSites.remove(key);
                if (removed == null) {
                    sites.put(key, new HmsEventSite(uuid.toString(), thisSiteUuid));
                } else {
                    sites.put(key, removed);
                }
            }
            
            // Stamped after the fetch, so the interval counts from the end of the refresh.
            pollSitesFetchTime = System.currentTimeMillis();
        }
        
        LOG.debug("pushSites: " + sites);
        return sites;
    }

    @Override
   protected boolean doWork() {
       
       // Returns false without touching the base loop until the start event has set canRun.
       if (!canRun) {
           return false;
       }
       
       try {
           // The NDC is released in the finally block, so it is cleared even when the base pass
           // throws.
           DiagnosticContext.getDiagnosticContext().setupNdc(operationId);
           return super.doWork();
       } finally {
           DiagnosticContext.getDiagnosticContext().releaseNdc();

       }
   }

   protected void cleanup() {

   }
   
    public void start(ThreadFactory threadFactory) {
       // init runs on the calling thread before the worker thread is created and started.
       super.init();
       threadFactory.newThread(this).start();
    }
    
    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void onApplicationEvent(HmsServersStartedEvent event) {
        // A one-way switch: nothing here ever sets canRun back to false.
        this.canRun = true;
    }

}
