/*
 * Opens the HMS database described by a given configuration file and offers a few read and patch
 * operations on its HBR server, HMS server and local VC records. The constructor builds and
 * initializes the database service once. Each method then wraps that shared service in a new
 * repository, reads entities, changes fields and writes them back with update. close destroys the
 * service and ignores any failure, so it belongs last.
 */
package com.vmware.hms.apps.util.upgrade;

import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.configtool.DbServiceUtils;
import com.vmware.hms.db.HmsDatabaseService;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.db.repository.impl.HbrServerRepositoryImpl;
import com.vmware.hms.db.repository.impl.HmsServerRepositoryImpl;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.sessions.db.repository.impl.LocalVcRepositoryImpl;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public class HmsDbUtil {
   HmsDatabaseService db = null;

   HmsDbUtil(String hmsConfigFilePath) throws Exception {
      HmsConfigService configService = new HmsConfigService(hmsConfigFilePath);
      configService.setProperty("config-file-location", hmsConfigFilePath);
      // The config file location is set on the service before the database prototype is built from
      // it.
      db = new DbServiceUtils(configService).createHmsDatabaseServicePrototype();
      db.afterPropertiesSet();
   }

   public void close() {
      try {
         db.destroy();
      } catch (Exception e) {
         //Ignore
      }
   }

   public HbrServerEntity patchEmbeddedHbrServerEntity(String uuid, String hmsVmMoId,
      String hbrServerName) {

      HbrServerRepository repo = new HbrServerRepositoryImpl(db);
      // UUID.fromString throws IllegalArgumentException for a malformed uuid before any lookup is
      // made.
      HbrServerEntity hbr = repo.findByUuid(UUID.fromString(uuid));
      if (hbr != null) {
         hbr.setVmMoId(hmsVmMoId);
         hbr.setHbrServerName(hbrServerName);
         repo.update(hbr);
         return hbr;
      } else {
         // Null means no HBR server has that uuid, and nothing is written.
         return null;
      }
   }

   public LocalVcEntity patchLocalVcEntity(String localVcSha2Thumbprint) {
      LocalVcRepository repo = new LocalVcRepositoryImpl(db);
      LocalVcEntity vc = repo.getLocalVc();
      if (vc != null) {
         // The local VC thumbprint is replaced by the parsed SHA-2 value; if there is no local VC
         // record, null is returned and nothing is written.
         vc.setThumbprint(CertificateThumbprint.fromString(localVcSha2Thumbprint));
         repo.update(vc);
         return vc;
      } else {
         return null;
      }
   }

   public List<HmsServerEntity> getHmsServerEntities() {
      HmsServerRepository repo = new HmsServerRepositoryImpl(db);
      return repo.list();
   }

   /**
    * Adds tag to every HBR server whose VM moref is set and differs from hmsVmMoid, then returns
    * how many were updated. For example, servers with morefs vm-1, vm-2 and null, with hmsVmMoid
    * vm-1, give a count of 1. A server that already had the tag is still updated and counted.
    */
   public int tagInventoryHbrs(String tag, String hmsVmMoid) {
      int taggedHbrs = 0;
      HbrServerRepository repo = new HbrServerRepositoryImpl(db);
      for (HbrServerEntity hbr : repo.list()) {
         String hbrVmMoid = hbr.getVmMoId();
         if (hbrVmMoid != null && !hbrVmMoid.equals(hmsVmMoid)) {
            Set<String> tags = hbr.getServerTags();
            tags.add(tag);
            hbr.populateServerTags(tags.toArray(new String[tags.size()]));
            repo.update(hbr);
            taggedHbrs++;
         }
      }
      return taggedHbrs;
   }

   public void updateHmsServerEntity(HmsServerEntity entity) {
      HmsServerRepository repo = new HmsServerRepositoryImpl(db);
      repo.update(entity);
   }
}
