/*
 * Builds managed object references tagged with a server GUID: the injected local vCenter GUID, the
 * local HMS GUID, or for a remote site the vCenter GUID paired with that site's HMS server record.
 * Remote GUIDs are looked up once per site UUID in a read-only transaction and kept in a cache
 * until cleanupSiteUuid removes the entry.
 */
package com.vmware.hms.util;

import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class MoRefFactory {
   @Resource(name = "localVcServerGuid")
   private String localVcServerGuid;
   @Resource(name = "localHmsServerGuid")
   private String localHmsServerGuid;
   @Autowired
   private HmsServerRepository hmsServerRepository;
   /**
    * Cache from site UUID string to paired vCenter GUID; an empty string is stored when no server
    * record or no paired UUID was found.
    */
   private final Map<String, String> siteUuidToVcGuidMap = new ConcurrentHashMap();
   private static JoinPoint.StaticPart findHmsServerByUuidJoinPoint;

   static {
      initJoinPoints();
   }

   public MoRefFactory() {
   }

   public ManagedObjectReference toLocalVc(Class<?> clasz, String moid) {
      // A null moid gives null instead of a reference, and so does a null moRef in the overloads
      // below; those overloads keep the type and value and replace only the server GUID.
      return moid != null ? new MoRef((Class)clasz, moid, this.localVcServerGuid) : null;
   }

   public ManagedObjectReference toLocalVc(ManagedObjectReference moRef) {
      return moRef != null ? new MoRef(moRef.getType(), moRef.getValue(), this.localVcServerGuid) : null;
   }

   public ManagedObjectReference toLocalHms(Class<?> clasz, String moid) {
      return moid != null ? new MoRef((Class)clasz, moid, this.localHmsServerGuid) : null;
   }

   public ManagedObjectReference toLocalHms(ManagedObjectReference moRef) {
      return moRef != null ? new MoRef(moRef.getType(), moRef.getValue(), this.localHmsServerGuid) : null;
   }

   public ManagedObjectReference toRemoteVc(Class<?> clazz, String moid, String siteUuid) {
      // When moid is null the site lookup is skipped entirely.
      return moid != null ? new MoRef((Class)clazz, moid, this.getVcGuid(siteUuid)) : null;
   }

   /**
    * Until this is called, the cached GUID for a site, including a cached empty string, is
    * returned without a new lookup.
    */
   public void cleanupSiteUuid(String siteUuid) {
      this.siteUuidToVcGuidMap.remove(siteUuid);
   }

   private String getVcGuid(String siteUuid) {
      // computeIfAbsent stores whatever the lambda returns. UUID.fromString throws
      // IllegalArgumentException for a malformed siteUuid, and then nothing is cached;
      // ConcurrentHashMap rejects a null siteUuid.
      return this.siteUuidToVcGuidMap.computeIfAbsent(siteUuid, (key) -> {
         HmsServerEntity hmsServerEntity = this.findHmsServerByUuid(UUID.fromString(siteUuid));
         if (hmsServerEntity != null) {
            String vcServerGuid = hmsServerEntity.getPairedVcUuid();
            if (vcServerGuid != null) {
               return vcServerGuid;
            }
         }

         return "";
      });
   }

   @Transactional(
      readOnly = true
   )
   HmsServerEntity findHmsServerByUuid(UUID uuid) {
      // Runs doFindHmsServerByUuid through the Spring transaction around advice: the closure
      // carries {target, uuid}, and the advice takes the read-only setting from the join point
      // built in initJoinPoints.
      MoRefFactory target = this;
      UUID serverUuid = uuid;
      AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
      Object[] args = new Object[]{target, serverUuid};
      return (HmsServerEntity)aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(target, new FindHmsServerByUuidClosure(args), findHmsServerByUuidJoinPoint);
   }

   static final HmsServerEntity doFindHmsServerByUuid(MoRefFactory factory, UUID uuid) {
      return factory.hmsServerRepository.findByUUID(uuid);
   }

   // Join point metadata passed to the transactional around advice.
   private static void initJoinPoints() {
      // This runs in the static initializer, so the join point exists before any instance can call
      // findHmsServerByUuid.
      Factory factory = new Factory("MoRefFactory.java", MoRefFactory.class);
      findHmsServerByUuidJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("0", "findHmsServerByUuid", "com.vmware.hms.util.MoRefFactory", "java.util.UUID",
            "UUID", "", "com.vmware.hms.db.entities.HmsServerEntity"), 116);
   }
}
