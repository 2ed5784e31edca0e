/*
 * Checks a custom privilege on a group VC replication spec by turning it into VIM datastore
 * checks. handle collects the distinct destination datastores of every disk of every VM in the
 * spec. It then asks the Authorizer for Datastore.FileManagement on each of them. The answer comes
 * back through a HandlerFeedback object, which serves both as the Authorizer.Future handed to
 * authorize and as the return value. getPrivilege and getTargetType tell the caller which
 * privilege name and target class this handler covers.
 */
package com.vmware.hms.security.authorization;

import com.vmware.jvsl.security.authorization.CustomPrivilegeValidator;
import com.vmware.jvsl.security.authorization.PrivilegeHandler;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.Authorizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom privilege handler that requires the datastore file management
 * privilege on the destination datastores of all disks in a group
 * replication spec.
 */
public class RemoteGroupSpecHandler implements PrivilegeHandler {
  private final Logger log = LoggerFactory.getLogger("hms.security.authorization");
  public static final String SUPPORTED_PRIVILEGE = "Custom.RemoteGS";
  /**
   * getTargetType reports this class, and handle casts its input to it.
   */
  public static final Class<Group.VcReplicationSpec> PRIVILEGE_TARGET_CLASS = Group.VcReplicationSpec.class;
  private static final String DATASTORE_PRIVILEGE = "Datastore.FileManagement";
  private final Authorizer authorizer;

  public RemoteGroupSpecHandler(Authorizer au) {
    this.authorizer = au;
  }

  @Override
  public String getPrivilege() {
    return SUPPORTED_PRIVILEGE;
  }

  @Override
  public Class<?> getTargetType() {
    return PRIVILEGE_TARGET_CLASS;
  }

  @Override
  public Authorizer.Future handle(Object object, Activation activation) {
    log.info("Handle method for a custom privilege: \"" + RemoteGroupSpecHandler.SUPPORTED_PRIVILEGE + "\".");
    CustomPrivilegeValidator.HandlerFeedback feedback = new CustomPrivilegeValidator.HandlerFeedback();

    // An object of any other type makes Class.cast throw ClassCastException before any
    // authorization happens.
    Group.VcReplicationSpec groupSpec = PRIVILEGE_TARGET_CLASS.cast(object);
    // The destination datastores.
    Set<ManagedObjectReference> dataStores = new HashSet<ManagedObjectReference>();

    VirtualMachine.VcReplicationVmSpec []hmsVirtualMachines = groupSpec.getVms();
    // Every disk of every VM contributes; for example, two VMs with three disks spread over two
    // datastores produce two entries.
    for (VirtualMachine.VcReplicationVmSpec hmsVm: hmsVirtualMachines) {
      Disk[] hmsDisks = hmsVm.getDisks();
      for (Disk hmsDisk: hmsDisks) {
        // Promote to the managed object reference.
        String datastoreMoRef = hmsDisk.getDestination().getDatastore().getValue();
        // Only the destination datastore's value string is kept and rewrapped as a Datastore
        // MoRef, so disks on the same datastore map to equal references.
        ManagedObjectReference moRef = new MoRef(Datastore.class, datastoreMoRef);
        if (!dataStores.contains(moRef)) {
          dataStores.add(moRef);
        }
      }
    }

    // Each distinct datastore yields one MoRefPrivilege requiring file management, so a shared
    // datastore is checked once.
    List<Authorizer.MoRefPrivilege> dstList = new ArrayList<Authorizer.MoRefPrivilege>(dataStores.size());
    Iterator<ManagedObjectReference> iterator = dataStores.iterator();
    while (iterator.hasNext()) {
      ManagedObjectReference dataStoreItem = iterator.next();
      dstList.add(new Authorizer.MoRefPrivilege(dataStoreItem, DATASTORE_PRIVILEGE));
      log.debug("Add a privilege for a Datastore: " + dataStoreItem);
    }

    // The authorizer fills in the feedback object asynchronously, and the same object is returned
    // to the caller to wait on.
    authorizer.authorize(activation, dstList, (Authorizer.Future) feedback);
    return (Authorizer.Future) feedback;
  }
}
