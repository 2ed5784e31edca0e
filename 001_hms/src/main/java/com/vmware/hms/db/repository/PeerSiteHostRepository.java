/*
 * Finds and removes PeerSiteHostEntity rows by site id, and lists rows marked as removed older
 * than a long threshold.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.PeerSiteHostEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;

public interface PeerSiteHostRepository extends Repository<PeerSiteHostEntity> {

   List<PeerSiteHostEntity> findBySite(String siteId);

   int removeBySite(String siteId);

   List<PeerSiteHostEntity> findMarkedAsRemoved(long olderThan, int buffer);

}
