/*
 * Tracks which native key provider keys are currently inaccessible and, on each access change,
 * queues work to record recalculation requests for the secondary replications encrypted with that
 * key. onKeyAccessChange updates the shared concurrent set on the caller's thread, then hands the
 * replication lookup to the scheduled executor, so callers never wait on the database.
 * isNkpKeyInaccessible reads the same set, so a query made right after a change already sees the
 * new state.
 */
package com.vmware.hms.vmcrypt.hks.impl.issue;

import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.impl.inmemory.IssueCalcRequestRepositoryImpl;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.SecondaryGroup;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class NkpIssueService {
   private static final Logger LOG = LoggerFactory.getLogger(NkpIssueService.class);

   private final ScheduledExecutorService executor;
   private final DiskRepository diskRepository;
   private final IssueCalcRequestRepositoryImpl issueCalcRequestRepository;

   /**
    * Holds only keys whose provider type is nativeProvider, because onKeyAccessChange returns
    * before touching the set for any other type; a concurrent key set lets event callbacks and
    * readers use it from different threads.
    */
   private final Set<HostKeyService.KeySpec> innacessibleKeys = ConcurrentHashMap.newKeySet();

   public NkpIssueService(ScheduledExecutorService scheduledExecutor, DiskRepository diskRepository,
         IssueCalcRequestRepositoryImpl issueCalcRequestRepository) {
      executor = scheduledExecutor;
      this.diskRepository = diskRepository;
      this.issueCalcRequestRepository = issueCalcRequestRepository;
   }

   /** Is the given native key provider key currently marked inaccessible? */
   public boolean isNkpKeyInaccessible(String keyId, String keyProviderId) {
      // A missing id or provider id can never match a stored key, so it is reported as accessible.
      if (keyId == null || keyProviderId == null) {
         return false;
      }
      // The lookup key is built with nativeProvider because that is the only type ever added to
      // the set.
      return innacessibleKeys.contains(new HostKeyService.KeySpec(keyId, keyProviderId,
            KeyProviderType.nativeProvider));
   }

   public void onKeyAccessChange(HostKeyService.KeySpec key, boolean inaccessible, String datastoreId) {
      LOG.debug("onKeyAccessChange: {}: {} at datastore {}", inaccessible ? "inaccessible" : "accessible", key,
            datastoreId);

      // Changes for other provider types are ignored entirely: no set update and no recalculation
      // is queued.
      if (key.keyProviderType != KeyProviderType.nativeProvider) {
         return;
      }

      // The set is updated before the async task is queued, so any reader sees the new state even
      // while the recalculation requests are still pending.
      if (inaccessible) {
         innacessibleKeys.add(key);
      } else {
         innacessibleKeys.remove(key);
      }

      // Runs on the executor, so the database lookup and request logging happen after this method
      // has returned.
      executor.execute(() -> logIssueCalcRequests(key));
   }

   @Transactional
   void logIssueCalcRequests(HostKeyService.KeySpec key) {
      // Finds the secondary replications whose disks use this key id and provider id.
      List<String> affectedReplications = diskRepository.findSecondaryReplicationsByEncryptionKey(key.keyId,
            key.keyProviderId);
      LOG.debug("affected replications: {}", affectedReplications);

      // Each affected replication gets one recalculation request keyed by a SecondaryGroup
      // reference; an empty result logs nothing.
      for (String affectedReplication : affectedReplications) {
         issueCalcRequestRepository.logIssueCalcRequest(new MoRef<>(SecondaryGroup.class, affectedReplication));
      }
   }
}
