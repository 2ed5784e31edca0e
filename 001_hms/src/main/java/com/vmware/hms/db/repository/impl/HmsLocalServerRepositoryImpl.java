/*
 * Reads the local site record stored as HmsLocalServerEntity, using the generic entity operations
 * of the superclass, which the constructors set up with a database service, a manager, or a
 * manager and transaction. An empty table is treated as a site that is not initialized, while
 * extra rows are tolerated by logging them and picking one.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.HmsLocalServerEntity;
import com.vmware.hms.db.repository.HmsLocalServerRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.util.Exceptions;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmsLocalServerRepositoryImpl extends EntityAdapter<HmsLocalServerEntity>
        implements HmsLocalServerRepository {
    public static final Logger log = LoggerFactory.getLogger(HmsLocalServerRepositoryImpl.class);

    public HmsLocalServerRepositoryImpl() {
        super(HmsLocalServerEntity.class);
    }

    public HmsLocalServerRepositoryImpl(DatabaseService dbService) {
        super(HmsLocalServerEntity.class, dbService);
    }

    public HmsLocalServerRepositoryImpl(EntityManager manager) {
        super(HmsLocalServerEntity.class, manager);
    }

    public HmsLocalServerRepositoryImpl(EntityManager manager, EntityTransaction transaction) {
        super(HmsLocalServerEntity.class, manager, transaction);
    }

    @Override
    public HmsLocalServerEntity getLocalSite() throws NotInitializedException {
        // The result is the first element in the order that list() returns, so with several rows
        // that order decides which one is used.
        List<HmsLocalServerEntity> entityList = list();
        if (entityList.isEmpty()) {
            throw new NotInitializedException("Missing local site data.");
        }

        if (entityList.size() != 1) {
            // Extra rows are logged with the current stack trace instead of failing, so the caller
            // still gets an entity.
            log.error("More than one data present for local site. Using the first one." +
                    Exceptions.getStackTrace());
        }

        return entityList.get(0);
    }
}
