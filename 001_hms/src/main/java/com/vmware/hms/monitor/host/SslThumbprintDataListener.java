/*
 * Keeps the HMS-owned SSL thumbprint entry on each host matching the thumbprints of the VR servers
 * stored in the repository. processUpdate handles a change to a host's thumbprint data and skips
 * unsupported, disconnected or standby hosts. For each HMS-owned entry it first removes
 * thumbprints the repository does not know, then re-puts the known set if any known thumbprint is
 * missing. When the host has no HMS entry yet, it writes the whole known set.
 * removeStaleThumbprintsFromHost runs only the removal step, against the host's current config.
 * The known set is read fresh on each call, using the algorithm chosen by host version, and failed
 * host calls are logged rather than thrown.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.host.ThumbprintAlgorithm;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.SslThumbprintInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class SslThumbprintDataListener {

   private static final Logger log = LoggerFactory.getLogger("hms.monitor.host.sslThumbprintData");
   /**
    * Only entries with this owner tag are ever edited or removed; entries owned by others are left
    * alone.
    */
   private static final String HMS_OWNER_TAG = "com.vmware.hms";

   @Autowired
   private HbrServerRepository hbrServerRepository;
   @Autowired
   private HostInventoryManager hostInventoryManager;


   /**
    * We are always expecting to get the fully set of thumprints for each host, so
    * in case of an update we are checking if we need to add a thumprint or not
    */
   public void processUpdate(ManagedObjectReference hostRef, SslThumbprintInfo[] changedValue, VcServerView vcView) {

      //Do same check that the host version is supported
      String hostVersion = hostInventoryManager.getHostVersion(hostRef);
      if (!EnableHostOnHbrHelper.isHostSupported(hostVersion)) {
         return;
      }

      HostSystem host = vcView.createStub(HostSystem.class, hostRef);
      RuntimeInfo hostRuntimeInfo = host.getRuntime();

      // Acts only on connected hosts that are neither entering nor in standby; standby mode is
      // compared by its enum name as a string.
      if (HostSystem.ConnectionState.connected == hostRuntimeInfo.getConnectionState() &&
         (!HostSystem.StandbyMode.entering.name().equals(hostRuntimeInfo.getStandbyMode())) &&
         (!HostSystem.StandbyMode.in.name().equals(hostRuntimeInfo.getStandbyMode()))) {

         ThumbprintAlgorithm thumbprintAlg = HostInventoryManager.getHostThumbprintAlgorithm(hostVersion);
         Set<String> knownThumbprints = readKnownThumbprints(thumbprintAlg);

         boolean didFindHmsOwnerTag = false;
         for (SslThumbprintInfo thumbprintInfo : (changedValue != null ? changedValue : new SslThumbprintInfo[0])) {
            if (StringUtil.equalStrings(thumbprintInfo.getOwnerTag(), HMS_OWNER_TAG)) {
               didFindHmsOwnerTag = true;
               // Removal runs before the update check, and both use the same known set, so the
               // check looks at the entry as it was before removal.
               removeUnknownThumbprintsFromHost(knownThumbprints, thumbprintInfo, host);
               boolean shouldUpdateHostThumbprintsInfo = shouldUpdateThumbprints(knownThumbprints,  thumbprintInfo);
               if (shouldUpdateHostThumbprintsInfo) {
                  updateHostsThumbprints(knownThumbprints, hostRef, vcView);
               }
            }
         }

         if (!didFindHmsOwnerTag) {
            //no HMS owned thumbprint entry on the host yet
            updateHostsThumbprints(knownThumbprints, hostRef, vcView);
         }
      }

   }


   public void removeStaleThumbprintsFromHost(HostSystem host, String hostVersion) {
      // A host with no thumbprint data has nothing to clean, so the method returns early.
      SslThumbprintInfo[] sslThumbprintData = host.getConfig().getSslThumbprintData();
      if (sslThumbprintData == null ) {
         return;
      }

      ThumbprintAlgorithm thumbprintAlg = HostInventoryManager.getHostThumbprintAlgorithm(hostVersion);
      Set<String> knownThumbprints = readKnownThumbprints(thumbprintAlg);

      for (SslThumbprintInfo thumbprintInfo : sslThumbprintData) {
         if (StringUtil.equalStrings(thumbprintInfo.getOwnerTag(), HMS_OWNER_TAG)) {
            removeUnknownThumbprintsFromHost(knownThumbprints, thumbprintInfo, host);
         }
      }
   }


   /**
    * Computes the stale set as the entry's thumbprints minus the known ones. For example, host
    * {A,B} and known {B,C} give {A}, which is removed. An empty difference makes no host call.
    */
   private static void removeUnknownThumbprintsFromHost(Set<String> knownThumbprints, SslThumbprintInfo thumbprintInfo, HostSystem hostSystem) {
      Set<String> staleThumbprints = new HashSet<String>();
      for (String thumbprint : thumbprintInfo.getSslThumbprints()) {
         staleThumbprints.add(thumbprint);
      }
      staleThumbprints.removeAll(knownThumbprints);
      if (staleThumbprints.isEmpty()) {
         return;
      }

      try {
         EnableHostOnHbrHelper.removeThumbprintsFromHost(hostSystem, staleThumbprints.toArray(new String[staleThumbprints.size()]));
      } catch (Exception e) {
         log.error("Exception while removing stale host " + hostSystem._getRef() + " ssl thumbprint info.", e);
      }
   }


   /**
    * Returns true as soon as one known thumbprint is missing from the host entry; extra
    * thumbprints on the host do not count here. For example, known {B,C} against registered {A,B}
    * gives true, because C is missing.
    */
   private boolean shouldUpdateThumbprints(Set<String> knownThumbprints, SslThumbprintInfo thumbprintInfo) {
      Set<String> registeredThumbprints = new HashSet<String>();
      for (String thumbprint : thumbprintInfo.getSslThumbprints()) {
         registeredThumbprints.add(thumbprint);
      }

      boolean result = false;
      for (String knownThumbprint : knownThumbprints) {
         if (!registeredThumbprints.contains(knownThumbprint)) {
            result = true;
            break;
         }
      }

      return result;
   }


   /**
    * Writes the entire known set, not only the missing thumbprints, through a freshly created
    * stub. With an empty known set no call is made, so this path never writes an empty list to the
    * host.
    */
   private void updateHostsThumbprints(Set<String> knownThumbprints, ManagedObjectReference hostRef, VcServerView vcView) {
      try {
         List <String> allThumbprints = new ArrayList<String>(knownThumbprints);

         if (!allThumbprints.isEmpty()) {
            HostSystem host = vcView.createStub(HostSystem.class, hostRef);
            EnableHostOnHbrHelper.putThumbprintsIntoHost(host, allThumbprints.toArray(new String[0]));
         }
      } catch (Exception e) {
         log.error("Exception while updating host " + hostRef + " ssl thumbprint info.", e);
      }
   }


   @Transactional(readOnly = true)
   private Set<String> readKnownThumbprints(ThumbprintAlgorithm thumprintAlg) {
      Set<String> result = new HashSet<String>();
      List<HbrServerEntity> allHbrServers = hbrServerRepository.list();
      for (HbrServerEntity hbrServerEntity : allHbrServers) {
         try {
            String thumbprint = hbrServerEntity.getThumbprint(thumprintAlg).toString();
            result.add(thumbprint);
         }
         catch (Exception e) {
            log.warn("Failed to get thumbprint for VR Server " + hbrServerEntity.getHbrServerName(), e);
         }
      }
      return result;
   }
}
