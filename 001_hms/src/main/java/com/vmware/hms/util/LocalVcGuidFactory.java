/*
 * Spring factory bean that exposes the local vCenter server's UUID as a String bean. The UUID is
 * loaded through a read-only transaction from the local VC repository and cached in a field.
 */
package com.vmware.hms.util;

import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class LocalVcGuidFactory implements FactoryBean<String> {

   public static final Logger log = LoggerFactory.getLogger(LocalVcGuidFactory.class);

   protected String cachedLocalVcServerGuid;

   @Autowired
   private LocalVcRepository localVcRepository;

   @Override
   public String getObject() throws Exception {
      //TODO: It can happen that multiple threads request local abstract server id here.
      // Make sure you handle that!
      if (cachedLocalVcServerGuid == null) {
         // Only a non-null result is cached. When the lookup fails, getLocalVcGuid returns null
         // and the next call queries the repository again.
         cachedLocalVcServerGuid = getLocalVcGuid();
         if (cachedLocalVcServerGuid == null) {
            throw new IllegalStateException("Local VC server GUID is not available");
         }
      }

      return cachedLocalVcServerGuid;
   }

   @Override
   public Class<?> getObjectType() {
      return String.class;
   }

   @Override
   public boolean isSingleton() {
      return true;
   }

   @Transactional(readOnly = true)
   private String getLocalVcGuid() {
      String vcServerGuid = null;

      // Any failure, including a missing entity, is logged and turned into a null return instead
      // of being thrown.
      try {
         LocalVcEntity entity = localVcRepository.getLocalVc();
         vcServerGuid = entity.getUuidAsString();
      } catch (Exception e) {
         log.error("Failed to obtain local VC server GUID", e);
      }

      return vcServerGuid;
   }
}
