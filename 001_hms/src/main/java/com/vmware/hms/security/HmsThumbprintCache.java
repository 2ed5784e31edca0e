/*
 * Keeps an in-memory map from certificate thumbprints to the set of keys registered for them. init
 * fills it with keys built by Util.formatThumbprintKey from the address and port of the local VC
 * and of every server listed by the HMS and HBR repositories. registerThumbprint and
 * unregisterThumbprint maintain the map, and hasThumbprint tells whether a thumbprint still has at
 * least one key. All four methods are synchronized on the instance, so loading, updates and
 * lookups never interleave.
 */
package com.vmware.hms.security;

import com.vmware.hms.db.entities.ManagedObjectServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.remote.Util;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntity;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.ThumbprintCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Is a cache of thumbprints and set of host address and ports
 *
 */
public class HmsThumbprintCache implements ThumbprintCache
{

   private HmsServerRepository hmsServerRepository;

   private HbrServerRepository hbrServerRepository;

   private LocalVcRepository localVcRepository;

   /**
    * Invariant: no thumbprint maps to an empty set, because unregisterThumbprint drops the entry
    * once its last key is removed; hasThumbprint relies on this.
    */
   private final Map<CertificateThumbprint, Set<String>> knownThumbprints =
         new HashMap<CertificateThumbprint, Set<String>>();

   public HmsThumbprintCache(HmsServerRepository hmsServerRepository,
         HbrServerRepository hbrServerRepository, LocalVcRepository localVcRepo)
   {
      this.hmsServerRepository = hmsServerRepository;
      this.hbrServerRepository = hbrServerRepository;
      this.localVcRepository = localVcRepo;
   }

   /**
    * Returns true only if the key was new for this thumbprint. A null thumbprint, or a repeated
    * key such as a second init for the same address and port, returns false and leaves the map
    * unchanged.
    */
   @Override
   public synchronized boolean registerThumbprint(final CertificateThumbprint thumbprint,
         final String key)
   {
      if (thumbprint != null) {
         Set<String> keys = knownThumbprints.get(thumbprint);
         if (keys == null) {
            keys = new HashSet<String>();
            knownThumbprints.put(thumbprint, keys);
         }
         return keys.add(key);
      }

      return false;
   }

   /**
    * Returns true only if the key was present; a null or unknown thumbprint, or a key not
    * registered for it, returns false.
    */
   @Override
   public synchronized boolean unregisterThumbprint(final CertificateThumbprint thumbprint,
         final String key)
   {
      if (thumbprint != null) {
         final Set<String> keys = knownThumbprints.get(thumbprint);
         if (keys != null) {
            final boolean keyRemoved = keys.remove(key);
            if (keys.isEmpty()) {
               knownThumbprints.remove(thumbprint);
            }
            return keyRemoved;
         }
      }

      return false;
   }

   @Override
   public synchronized boolean hasThumbprint(final CertificateThumbprint thumbprint)
   {
      // Checks the thumbprint alone; the keys it was registered under do not matter.
      if ((thumbprint != null) && knownThumbprints.containsKey(thumbprint)) {
         return true;
      }
      return false;
   }

   /**
    * The local VC is registered first, then HMS servers, then HBR servers. Any entry whose
    * thumbprint is null is skipped by registerThumbprint instead of failing the load.
    */
   @Transactional(readOnly = true)
   public synchronized void init() throws NotInitializedException
   {
      final LocalVcEntity localVCentity = localVcRepository.getLocalVc();
      final String localVcAddressPort = Util.formatThumbprintKey(
            localVCentity.getAddress(), localVCentity.getPort());
      this.registerThumbprint(localVCentity.getThumbprint(), localVcAddressPort);

      // Servers from both repositories go into one list so a single loop builds and registers
      // their keys.
      final List<VmomiServerEntity> vmomiServers = new ArrayList<VmomiServerEntity>();
      hmsServerRepository.list().stream()
            .<VmomiServerEntity> map(ManagedObjectServerEntity::getServer).forEach(vmomiServers::add);
      hbrServerRepository.list().stream()
            .<VmomiServerEntity> map(ManagedObjectServerEntity::getServer).forEach(vmomiServers::add);

      for (final VmomiServerEntity vmomiServer : vmomiServers) {
         final String vmomiServerAddressPort = Util.formatThumbprintKey(vmomiServer.getAddress(),
               vmomiServer.getPort());
         this.registerThumbprint(vmomiServer.getThumbprint(),
               vmomiServerAddressPort);
      }
   }

}
