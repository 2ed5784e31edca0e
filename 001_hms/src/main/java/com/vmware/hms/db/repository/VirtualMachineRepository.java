/*
 * Base contract for VM repositories of any entity type, adding a lookup of a VM by its instance
 * UUID.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.UUID;

public interface VirtualMachineRepository<T> extends Repository<T> {
   public VirtualMachineEntity findVmForInstanceUuid(UUID uuid);
}
