/*
 * Collects a VM's storage-related data: its reference, name, devices, config file info and
 * datastore references. It derives the virtual disks from the device list the first time they are
 * asked for. It carries no plugin annotations and has no behaviour beyond that lazy disk
 * derivation.
 */
package com.vmware.hms.o11n.model;

import com.vmware.vim.binding.vim.vm.FileInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;

public class VmStorageData {

  private ManagedObjectReference _vmRef;

  private String _vmName;

  private VirtualDevice[] _devices;

  private FileInfo _vmFileConfig;

  private VirtualDisk[] _disks = null;

  private ManagedObjectReference _vmConfigDatastoreRef;

  private ManagedObjectReference[] _vmDatastoreRefs;

  public ManagedObjectReference getVmRef() {
    return _vmRef;
  }

  public void setVmRef(ManagedObjectReference moRef) {
    _vmRef = moRef;
  }

  public String getVmName() {
    return _vmName;
  }

  public void setVmName(String name) {
    _vmName = name;
  }

  public VirtualDevice[] getDevices() {
    return _devices;
  }

  public void setDevices(VirtualDevice[] devices) {
    _devices = devices;
  }

  /**
   * Derived once and then cached. Setting devices later does not refresh the cache unless
   * setDisks(null) clears it first.
   */
  public VirtualDisk[] getDisks() {
    if (_disks == null) {
      _disks = extractVirtualDisks(getDevices());
    }

    return _disks;
  }

  /**
   * An explicit array replaces the derived one; null makes the next getDisks derive it again.
   */
  public void setDisks(VirtualDisk[] disks) {
    _disks = disks;
  }

  public FileInfo getVmFileConfig() {
    return _vmFileConfig;
  }

  public void setVmFileConfig(FileInfo vmFileConfig) {
    _vmFileConfig = vmFileConfig;
  }

  public ManagedObjectReference getVmConfigDatastoreRef() {
    return _vmConfigDatastoreRef;
  }

  public void setVmConfigDatastoreRef(ManagedObjectReference vmConfigDatastoreRef) {
    _vmConfigDatastoreRef = vmConfigDatastoreRef;
  }

  public ManagedObjectReference[] getVmDatastoreRefs() {
    return _vmDatastoreRefs;
  }

  public void setVmDatastoreRefs(ManagedObjectReference[] vmDatastoreRefs) {
    _vmDatastoreRefs = vmDatastoreRefs;
  }

  /**
   * Keeps only VirtualDisk devices, in their original order. For example, controller, disk A, NIC,
   * disk B gives A, B. A null or empty device array yields an empty array, never null.
   */
  private VirtualDisk[] extractVirtualDisks(VirtualDevice[] devices) {
    if (ArrayUtils.isEmpty(devices)) {
      return new VirtualDisk[0];
    }

    ArrayList<VirtualDisk> disks = new ArrayList<VirtualDisk>();
    for (VirtualDevice device : devices) {
      if (device instanceof VirtualDisk) {
        disks.add((VirtualDisk) device);
      }
    }

    return disks.toArray(new VirtualDisk[0]);
  }
}
