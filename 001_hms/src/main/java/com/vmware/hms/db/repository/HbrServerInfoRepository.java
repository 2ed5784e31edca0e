/*
 * Adds to the HbrServerInfoEntity repository a listing of entries requested for a connection
 * status update.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;

public interface HbrServerInfoRepository extends Repository<HbrServerInfoEntity> {

   public List<HbrServerInfoEntity> listAllConnectionStatusUpdateRequested();

}
