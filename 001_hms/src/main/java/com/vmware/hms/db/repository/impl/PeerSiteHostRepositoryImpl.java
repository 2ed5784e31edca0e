/*
 * Runs JPQL queries over PeerSiteHostEntity rows that belong to a site through their hmsUuid
 * field. One query finds a site's rows, one bulk-deletes them, and one returns a bounded batch of
 * rows marked removed before a cutoff. Queries name the entity by its simple class name.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.PeerSiteHostEntity;
import com.vmware.hms.db.repository.PeerSiteHostRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.List;

import javax.persistence.Query;

public class PeerSiteHostRepositoryImpl extends EntityAdapter<PeerSiteHostEntity>
              implements PeerSiteHostRepository {

   public PeerSiteHostRepositoryImpl() {
      super(PeerSiteHostEntity.class);
   }

   @Override
   public List<PeerSiteHostEntity> findBySite(String siteId) {
      final String queryStr = new StringBuilder()
               .append("SELECT x FROM ").append(PeerSiteHostEntity.class.getSimpleName()).append(" x")
               .append(" WHERE")
               .append(" x.").append("hmsUuid").append("=:").append("hmsUuid")
               .toString();
      final Query query = manager.createQuery(queryStr);
      query.setParameter("hmsUuid", siteId);
      return query.getResultList();
   }

   @Override
   public int removeBySite(String siteId) {
      final String queryStr = new StringBuilder()
               .append("DELETE FROM ").append(PeerSiteHostEntity.class.getSimpleName()).append(" x")
               .append(" WHERE")
               .append(" x.").append("hmsUuid").append("=:").append("hmsUuid")
               .toString();
      final Query query = manager.createQuery(queryStr);
      query.setParameter("hmsUuid", siteId);
      // Returns the number of rows the bulk delete removed.
      return query.executeUpdate();
   }

   @Override
   public List<PeerSiteHostEntity> findMarkedAsRemoved(long maxTimestamp, int maxSize) {
      final String queryStr = new StringBuilder()
               .append("SELECT x FROM ").append(PeerSiteHostEntity.class.getSimpleName()).append(" x")
               .append(" WHERE")
               .append(" x.").append("removedTimestamp").append(" IS NOT NULL")
               .append(" AND ").append("removedTimestamp").append(" <:maxTimestamp")
               .toString();
      final Query query = manager.createQuery(queryStr);
      query.setParameter("maxTimestamp", maxTimestamp);
      query.setMaxResults(maxSize);
      return query.getResultList();
   }

}
