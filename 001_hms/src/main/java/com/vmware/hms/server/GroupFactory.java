/*
 * Loads group entities through the repositories inside read-only transactions. Each entity is
 * wrapped as a PrimaryGroupImpl or SecondaryGroupImpl, depending on its runtime type.
 */
package com.vmware.hms.server;

import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.GroupRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.SecondaryGroup;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class GroupFactory {
    @Autowired
    private GroupRepository<GroupEntity>             groupRepository;
    @Autowired
    private PrimaryGroupRepository                   primaryGroupRepository;
    @Autowired
    private SecondaryGroupRepository                 secondaryGroupRepository;

    @Transactional(readOnly = true)
    public Group loadGroup(String id) {
        GroupEntity entity = groupRepository.find(id);
        return loadGroup(entity);
    }

    /**
     * T is chosen by the caller and filled through an unchecked cast. A caller expecting an
     * incompatible type gets a ClassCastException at the assignment.
     */
    @Transactional(readOnly = true)
    public <T extends PrimaryGroup> T loadPrimaryGroup(String id) {
        return loadGroup(primaryGroupRepository.find(id));
    }

    @Transactional(readOnly = true)
    public <T extends SecondaryGroup> T loadSecondaryGroup(String id) {
        return loadGroup(secondaryGroupRepository.find(id));
    }

    /**
     * Not transactional itself; it relies on the caller's transaction when the entity needs one.
     */
    @SuppressWarnings("unchecked")
    public <T extends Group> T loadGroup(GroupEntity entity) {
        // A null entity gives null rather than an exception.
        if (entity == null) {
            return null;
        }
        if (entity instanceof PrimaryGroupEntity) {
            return (T) PrimaryGroupImpl.createExisting((PrimaryGroupEntity) entity);
        } else {
            // Any entity that is not a PrimaryGroupEntity is cast to SecondaryGroupEntity. A
            // different subtype would throw ClassCastException here.
            return (T) SecondaryGroupImpl.create((SecondaryGroupEntity) entity);
        }
    }
}
