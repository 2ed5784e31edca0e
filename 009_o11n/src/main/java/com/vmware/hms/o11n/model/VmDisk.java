/*
 * Holds one disk of a VM as used when replication is configured, or the VM's home files as a
 * pseudo-disk. The constructors set the identity: the VM-home form uses device key -1 and id "-1",
 * and the disk form uses the device key as its id. Every other property is a plain plugin-exposed
 * field that callers fill in and read back. The defaults are enabled for replication, no seed, and
 * a destination format the same as the source.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The finder id carries only the device key, not the VM, so disks with the same key on different
 * VMs share an id.
 */
@VsoFinder(name = VmDisk.TYPE, image = "images/default-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents virtual machine replication  disks")
public class VmDisk extends ScriptingObjectExt {

  public static final String TYPE = "VmDisk";

  // the VM that declares this disk
  private ManagedObjectReference _vmRef;

  /**
   * -1 marks the VM-home entry set by the single-argument constructor.
   */
  private int _deviceKey;

  private boolean _isVmHome;
  
  /**
   * Leaves vmRef null, device key 0, VM home false and the name unset; only the id is set, to an
   * empty string.
   */
  public VmDisk() {
    setId("");
  }

  public VmDisk(ManagedObjectReference vmRef) {
    _vmRef = vmRef;
    _deviceKey = -1;
    _isVmHome = true;

    setId("-1");
    setName(TYPE);
  }

  public VmDisk(ManagedObjectReference vmRef, int deviceKey) {
    _vmRef = vmRef;
    _deviceKey = deviceKey;
    _isVmHome = false;

    // For example, key 2000 gives id "2000" and name "VmDisk key:2000".
    setId(deviceKey + "");
    setName(TYPE + " key:" + _deviceKey);
  }

  /**
   * These initializers run before any constructor body, so every constructor starts with these
   * defaults.
   */
  private boolean _isNewDisk = false;  
  /**
   * The setter stores the caller's array itself, and the getter returns that same array.
   */
  private String[] foundSeeds;
  private long _capacityInKB;
  private VirtualDiskFormat _sourceDiskFormat;
  private String _sourceStoragePolicyName;
  private String _sourceStoragePolicyId;
  private String _label;
  /**
   * Starts true, so a disk counts as selected for replication until a caller clears it.
   */
  private boolean _enabledForReplication = true;
  private boolean _useSeed = false;
  private String _destinationStoragePolicyId;
  private String _destinationStoragePolicyName;
  private String _destinationPath;
  private ManagedObjectReference _destinationDatastoreRef;
  /**
   * Used unless a caller picks another format.
   */
  private VirtualDiskFormat _destinationDiskFormat = VirtualDiskFormat.SAME_AS_SOURCE;
  private boolean seedsAreConfigured = false;
  private boolean _replicated = false;

  @VsoMethod
  public ManagedObjectReference getVmRef() {
    return _vmRef;
  }

  @VsoMethod
  public void setVmRef(ManagedObjectReference vmRef) {
    _vmRef = vmRef;
  }

  @VsoMethod
  public int getDeviceKey() {
    return _deviceKey;
  }

  @VsoMethod
  public void setDeviceKey(int deviceKey) {
    _deviceKey = deviceKey;
  }

  @VsoMethod
  public boolean isVmHome() {
    return _isVmHome;
  }

  @VsoMethod
  public void setVmHome(boolean vmHome) {
    _isVmHome = vmHome;
  }

  @VsoMethod
  public String[] getFoundSeeds() {
    return foundSeeds;
  }

  @VsoMethod
  public void setFoundSeeds(String[] foundSeeds) {
    this.foundSeeds = foundSeeds;
  }

  @VsoMethod
  public long getCapacityInKB() {
    return _capacityInKB;
  }

  @VsoMethod
  public void setCapacityInKB(long capacityInKB) {
    _capacityInKB = capacityInKB;
  }

  @VsoMethod
  public VirtualDiskFormat getSourceDiskFormat() {
    return _sourceDiskFormat;
  }

  @VsoMethod
  public void setSourceDiskFormat(VirtualDiskFormat sourceDiskFormat) {
    _sourceDiskFormat = sourceDiskFormat;
  }

  @VsoMethod
  public String getSourceStoragePolicyName() {
    return _sourceStoragePolicyName;
  }

  @VsoMethod
  public void setSourceStoragePolicyName(String sourceStoragePolicyName) {
    _sourceStoragePolicyName = sourceStoragePolicyName;
  }

  @VsoMethod
  public String getSourceStoragePolicyId() {
    return _sourceStoragePolicyId;
  }

  @VsoMethod
  public void setSourceStoragePolicyId(String sourceStoragePolicyId) {
    _sourceStoragePolicyId = sourceStoragePolicyId;
  }

  @VsoMethod
  public String getLabel() {
    return _label;
  }

  @VsoMethod
  public void setLabel(String label) {
    _label = label;
  }

  @VsoMethod
  public boolean isEnabledForReplication() {
    return _enabledForReplication;
  }

  @VsoMethod
  public void setEnabledForReplication(boolean enabledForReplication) {
    _enabledForReplication = enabledForReplication;
  }

  @VsoMethod
  public boolean isUseSeed() {
    return _useSeed;
  }

  @VsoMethod
  public void setUseSeed(boolean useSeed) {
    _useSeed = useSeed;
  }

  @VsoMethod
  public String getDestinationStoragePolicyId() {
    return _destinationStoragePolicyId;
  }

  @VsoMethod
  public void setDestinationStoragePolicyId(String destinationStoragePolicyId) {
    _destinationStoragePolicyId = destinationStoragePolicyId;
  }

  @VsoMethod
  public String getDestinationStoragePolicyName() {
    return _destinationStoragePolicyName;
  }

  @VsoMethod
  public void setDestinationStoragePolicyName(String destinationStoragePolicyName) {
    _destinationStoragePolicyName = destinationStoragePolicyName;
  }

  @VsoMethod
  public String getDestinationPath() {
    return _destinationPath;
  }

  @VsoMethod
  public void setDestinationPath(String destinationPath) {
    _destinationPath = destinationPath;
  }

  @VsoMethod
  public ManagedObjectReference getDestinationDatastoreRef() {
    return _destinationDatastoreRef;
  }

  @VsoMethod
  public void setDestinationDatastoreRef(ManagedObjectReference destinationDatastoreRef) {
    _destinationDatastoreRef = destinationDatastoreRef;
  }

  @VsoMethod
  public VirtualDiskFormat getDestinationDiskFormat() {
    return _destinationDiskFormat;
  }

  @VsoMethod
  public void setDestinationDiskFormat(VirtualDiskFormat destinationDiskFormat) {
    _destinationDiskFormat = destinationDiskFormat;
  }

  @VsoMethod
  public boolean isSeedsAreConfigured() {
    return seedsAreConfigured;
  }

  @VsoMethod
  public void setSeedsAreConfigured(boolean seedsAreConfigured) {
    this.seedsAreConfigured = seedsAreConfigured;
  }

  @VsoMethod
  public boolean isReplicated() {
    return _replicated;
  }

  @VsoMethod
  public void setReplicated(boolean replicated) {
    _replicated = replicated;
  }

  @Override
  public String toString() {
    // Leaves out the VM and the label, so the VM-home entry prints as "VmDisk key:-1 replicated:
    // false".
    return TYPE + " key:" + _deviceKey + " replicated: " + _replicated;
  }

  @VsoMethod
  public boolean isNewDisk() {
    return _isNewDisk;
  }

  @VsoMethod
  public void setNewDisk(boolean newDisk) {
    this._isNewDisk = newDisk;
  }
}
