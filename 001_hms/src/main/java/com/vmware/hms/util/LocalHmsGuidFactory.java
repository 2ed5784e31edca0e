/*
 * Spring factory bean that exposes the local HMS server's UUID as a String bean. The UUID is read
 * once from the local server repository and then cached.
 */
package com.vmware.hms.util;

import com.vmware.hms.db.repository.HmsLocalServerRepository;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

public class LocalHmsGuidFactory implements FactoryBean<String> {

   @Autowired
   private HmsLocalServerRepository localServerRepository;

   private String cachedLocalHmsGuid;

   @Override
   public synchronized String getObject() throws Exception {
      // getObject is synchronized, so concurrent first calls perform a single lookup. If the
      // lookup or getUuid throws, nothing is cached and the next call tries again.
      if (cachedLocalHmsGuid == null) {
         LocalServerEntity localSiteEntity = localServerRepository.getLocalSite();
         cachedLocalHmsGuid = localSiteEntity.getUuid().toString();
      }

      return cachedLocalHmsGuid;
   }

   @Override
   public Class<?> getObjectType() {
      return String.class;
   }

   @Override
   public boolean isSingleton() {
      return true;
   }
}
