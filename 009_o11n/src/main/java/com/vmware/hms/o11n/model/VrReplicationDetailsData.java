/*
 * Holds the details of one replication as a mutable bean: references to related managed objects,
 * settings for quiescing, compression, encryption and point-in-time instances, error information,
 * disk and storage selections, and last-sync statistics. The @VsoFinder and @VsoObject annotations
 * register it with the orchestrator plugin SDK, which looks instances up by getId(). Some other
 * code fills it through the setters, and scripting code reads it back through the @VsoMethod
 * getters. No method validates, copies or derives anything, so every field holds exactly what was
 * last passed in. A field that was never set keeps the Java default: null, false or 0.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Date;

/**
 * 
 * Represents the consolidated data associated with a VR Replication.
 * 
 */
@VsoFinder(
   name = VrReplicationDetailsData.TYPE, 
   image = "images/default-16x16.png", 
   idAccessor = "getId()")
@VsoObject(description = "Represents consolidated Replication information")
public class VrReplicationDetailsData extends ScriptingObjectExt {

   /**
    * Managed-object references are stored exactly as passed in and may be null. Nothing checks
    * that they point to the objects their names suggest, or that they agree with each other.
    */
   private ManagedObjectReference _replicationRef;
   private ManagedObjectReference _targetVcRef;
   private String                 _hbrServerName;
   private ManagedObjectReference _vmRef;
   /**
    * Errors are kept as Exception objects, not as messages. Whoever reads them gets the full
    * exception, including its type and cause.
    */
   private Exception              _configurationError;
   private Exception              _lastGroupError;
   private String                 _targetSiteName;
   /**
    * The RPO has no unit check or range check. A negative value is stored as given, and 0 is also
    * what an unset object holds.
    */
   private long                   _RPO;
   private boolean                _isQuiescingEnabled;
   private boolean                _isNetworkCompressionEnabled;
   private boolean                _encryptionEnabled;
   /**
    * The point-in-time fields are independent. Nothing forces _mpitInstances and _mpitDays to be 0
    * when _isMpitEnabled is false.
    */
   private boolean                _isMpitEnabled;
   private int                    _mpitInstances;
   private int                    _mpitDays;
   private boolean                _isDataSetsReplicationEnabled;
   private String                 _recoveryError;
   private ManagedObjectReference _targetHmsRef;
   private String                 _hbrServerUuid;
   private boolean                _isHbrInternallyManaged;
   private String                 _dataRetrievalError;
   /**
    * _vmDisks and _originalVmDisks are separate arrays with no enforced relation. One may be null
    * while the other is filled, and neither is checked to be a subset of the other.
    */
   private VmDisk[]               _vmDisks;
   private VmDisk[]               _originalVmDisks;
   /**
    * Nothing links _perDisk to _diskTypes, _storageProfiles or _datastores. Those arrays may be
    * null or empty whatever the flag says.
    */
   private boolean                _perDisk;
   private DiskType[]             _diskTypes;
   private StorageProfile[]       _storageProfiles;
   private RemoteDatastore[]      _datastores;
   private boolean                _autoReplicateNewDisks;
   /**
    * The sync time is kept twice, as a String in _lastSyncTime and as a Date in _lastSyncDate.
    * They are set separately, so nothing keeps them consistent.
    */
   private String                 _lastSyncTime;
   private long		          _lastSyncSize;
   private long			  _lastSyncDuration;
   private Date			  _lastSyncDate;
   /**
    * A value of 0 here is indistinguishable from the field never having been set.
    */
   private long			  _rpoViolationMinutes;
   
   public static final String TYPE = "VrReplicationDetailsData";

   /**
    * The constructor gives every instance the same starting identity, so a newly created object
    * cannot be told apart from another by id or name.
    */
   public VrReplicationDetailsData() {
      // The id starts as "-1". Because the finder reads identity through getId(), every instance
      // reports "-1" until setId is called with a real value.
      setId("-1");
      // The name is a literal that happens to equal TYPE but is not tied to it. Changing TYPE
      // alone leaves this name unchanged.
      setName("VrReplicationDetailsData");
   }

   @VsoMethod
   public void setTargetHmsRef(final ManagedObjectReference targetHmsRef) {
      _targetHmsRef = targetHmsRef;
   }

   @VsoMethod
   public ManagedObjectReference getTargetHmsRef() {
      return _targetHmsRef;
   }

   @VsoMethod
   public void setHbrServerUuid(final String hbrServerUuid) {
      _hbrServerUuid = hbrServerUuid;
   }

   @VsoMethod
   public String getHbrServerUuid() {
      return _hbrServerUuid;
   }

   @VsoMethod
   public void setHbrInternallyManaged(final boolean hbrInternallyManaged) {
      _isHbrInternallyManaged = hbrInternallyManaged;
   }

   @VsoMethod
   public boolean isHbrInternallyManaged() {
      return _isHbrInternallyManaged;
   }

   public void setDataRetrievalError(final String dataRetrievalError) {
      _dataRetrievalError = dataRetrievalError;
   }

   @VsoMethod(description = "Getter for all the VM disks configured in the replication")
   public VmDisk[] getVmDisks() {
      return _vmDisks;
   }

   @VsoMethod(description = "Setter for all the VM disks configured in the replication")
   public void setVmDisks(final VmDisk[] vmDisks) {
      // The array reference is stored as passed in, with no copy. Later changes to the caller's
      // array show up through getVmDisks(), and null is accepted.
      this._vmDisks = vmDisks;
   }

   @VsoMethod(description = "Setter for all VM disks taken from the VC")
   public void setOriginalVmDisks(final VmDisk[] originalVmDisks) {
      // The setter stores the caller's array itself. Changes made to it after this call show up
      // through getOriginalVmDisks().
      this._originalVmDisks = originalVmDisks;
   }

   @VsoMethod(description = "Getter for all VM disks taken from the VC")
   public VmDisk[] getOriginalVmDisks() {
      return this._originalVmDisks;
   }

   /**
    * Setter for replication ref
    * 
    * @param replicationRef
    */
   @VsoMethod(description = "Setter for replication ref")
   public void setReplicationRef(final ManagedObjectReference replicationRef) {
      _replicationRef = replicationRef;
   }

   /**
    * Getter for replication ref
    * 
    * @return the _replicationRef
    */
   @VsoMethod(description = "Getter for replication ref")
   public ManagedObjectReference getReplicationRef() {
      return _replicationRef;
   }

   /**
    * Getter for target VC ref
    * 
    * @return the _targetVcRef
    */
   @VsoMethod(description = "Getter for target VC ref")
   public ManagedObjectReference getTargetVcRef() {
      return _targetVcRef;
   }

   /**
    * Setter for target VC ref
    * 
    * @param targetVcRef
    */
   @VsoMethod(description = "Setter for target VC ref")
   public void setTargetVcRef(final ManagedObjectReference targetVcRef) {
      _targetVcRef = targetVcRef;
   }

   
   @VsoMethod(description = "Setter for HBR server name")
   public void setHbrServerName(final String hbrServerName) {
      _hbrServerName = hbrServerName;
   }

   @VsoMethod(description = "Getter for HBR server name")
   public String getHbrServerName() {
      return _hbrServerName;
   }

   /**
    * @return the _vmRef
    */
   @VsoMethod(description = "getter for VM ref")
   public ManagedObjectReference getVmRef() {
      return _vmRef;
   }

   /**
    * Setter for VMRef
    * 
    * @param vmRef
    */
   @VsoMethod(description = "Getter for vmRef")
   public void setVmRef(final ManagedObjectReference vmRef) {
      // Passing null simply clears the stored VM reference. No check is made.
      _vmRef = vmRef;
   }

   @VsoMethod(description = "Setter for configuration error")
   public void setConfigurationError(final Exception configurationError) {
      _configurationError = configurationError;
   }

   @VsoMethod(description = "Getter for configuration error")
   public Exception getConfigurationError() {
      return _configurationError;
   }

   @VsoMethod(description = "Setter for last group  error")
   public void setLastGroupError(final Exception lastGroupError) {
      _lastGroupError = lastGroupError;
   }

   @VsoMethod(description = "Getter for last group error")
   public Exception getLastGroupError() {
      return _lastGroupError;
   }

   @VsoMethod(description = "Getter for Target Site Name")
   public String getTargetSiteName() {
      return _targetSiteName;
   }

   @VsoMethod(description = "Setter for Target Site Name")
   public void setTargetSiteName(final String targetSiteName) {
      this._targetSiteName = targetSiteName;
   }

   @VsoMethod(description = "Setter for RPO")
   public void setRPO(final long rPO) {
      // The value is taken as given. For example, setRPO(-5) makes getRPO() return -5.
      _RPO = rPO;
   }

   @VsoMethod
   public long getRPO() {
      return _RPO;
   }

   @VsoMethod(description = "Setter for Quiescing Enabled")
   public void setQuiescingEnabled(final boolean quiescingEnabled) {
      this._isQuiescingEnabled = quiescingEnabled;
   }

   @VsoMethod
   public boolean isQuiescingEnabled() {
      return _isQuiescingEnabled;
   }

   @VsoMethod(description = "Getter for isNetworkCompressionEnabled")
   public void setNetworkCompressionEnabled(final boolean networkCompressionEnabled) {
      this._isNetworkCompressionEnabled = networkCompressionEnabled;
   }

   @VsoMethod
   public boolean isEncryptionEnabled() {
      return _encryptionEnabled;
   }

   @VsoMethod(description = "Getter for encryptionEnabled")
   public void setEncryptionEnabled(final boolean encryptionEnabled) {
      this._encryptionEnabled = encryptionEnabled;
   }

   @VsoMethod
   public boolean isNetworkCompressionEnabled() {
      return _isNetworkCompressionEnabled;
   }

   @VsoMethod(description = "Getter for isMpitEnabled")
   public boolean isMpitEnabled() {
      return _isMpitEnabled;
   }

   @VsoMethod(description = "Setter for isMpitEnabled")
   public void setMpitEnabled(final boolean isMpitEnabled) {
      this._isMpitEnabled = isMpitEnabled;
   }

   @VsoMethod(description = "Getter for mpitInstances")
   public void setMpitInstances(final int mpitInstances) {
      // Negative counts are not rejected and are returned unchanged by getMpitInstances().
      this._mpitInstances = mpitInstances;
   }

   @VsoMethod
   public int getMpitInstances() {
      return _mpitInstances;
   }

   @VsoMethod(description = "Getter for mpitDays")
   public void setMpitDays(final int mpitDays) {
      // Any int is accepted, including 0 and negative values.
      this._mpitDays = mpitDays;
   }

   @VsoMethod
   public int getMpitDays() {
      return _mpitDays;
   }

   @VsoMethod(description = "Getter for isDataSetsReplicationEnabled")
   public boolean isDataSetsReplicationEnabled() {
      return _isDataSetsReplicationEnabled;
   }

   @VsoMethod(description = "Setter for isDataSetsReplicationEnabled")
   public void setDataSetsReplicationEnabled(final boolean isDataSetsReplicationEnabled) {
      this._isDataSetsReplicationEnabled = isDataSetsReplicationEnabled;
   }

   @VsoMethod(description = "Setter for RecoveryError")
   public void setRecoveryError(final String recoveryError) {
      // The recovery error is kept as a String, while the configuration and group errors are kept
      // as Exception objects.
      this._recoveryError = recoveryError;
   }

   @VsoMethod(description = "Getter for RecoveryError")
   public String getRecoveryError() {
      return _recoveryError;
   }

   // Accessors for the per-disk flag
   @VsoMethod
   public boolean isPerDisk() {
      return _perDisk;
   }

   @VsoMethod
   public void setPerDisk(final boolean _perDisk) {
      // The parameter shares the field's name, so the explicit this is what makes the assignment
      // write to the field and not back to the parameter.
      this._perDisk = _perDisk;
   }

   // Accessors for disk types
   @VsoMethod
   public DiskType[] getDiskTypes() {
      return _diskTypes;
   }

   @VsoMethod
   public void setDiskTypes(final DiskType[] _diskTypes) {
      // The array is stored by reference, like the other array setters.
      this._diskTypes = _diskTypes;
   }

   // Accessors for storage profiles
   @VsoMethod
   public StorageProfile[] getStorageProfiles() {
      return _storageProfiles;
   }

   @VsoMethod
   public void setStorageProfiles(final StorageProfile[] _storageProfiles) {
      this._storageProfiles = _storageProfiles;
   }

   // Accessors for datastores
   @VsoMethod
   public RemoteDatastore[] getDatastores() {
      return _datastores;
   }

   @VsoMethod
   public void setDatastores(final RemoteDatastore[] _datastores) {
      this._datastores = _datastores;
   }

   // Accessors for automatic protection of new disks
   @VsoMethod
   public boolean isAutoReplicateNewDisks() {
      return _autoReplicateNewDisks;
   }

   @VsoMethod
   public void setAutoReplicateNewDisks(final boolean _autoReplicateNewDisks) {
      this._autoReplicateNewDisks = _autoReplicateNewDisks;
   }

   
   @VsoMethod
   public String getLastSyncTime() {
      return _lastSyncTime;
   }

   @VsoMethod
   public void setLastSyncTime(final String _lastSyncTime) {
      // The string is stored as is. Nothing parses it or checks it against _lastSyncDate.
      this._lastSyncTime = _lastSyncTime;
   }

   
   @VsoMethod
   public long getLastSyncSize() {
      return _lastSyncSize;
   }

   @VsoMethod
   public void setLastSyncSize(final long _lastSyncSize) {
      // Any long is accepted. Nothing keeps it non-negative or consistent with _lastSyncDuration.
      this._lastSyncSize = _lastSyncSize;
   }

   @VsoMethod
   public long getLastSyncDuration() {
      return _lastSyncDuration;
   }

   @VsoMethod
   public void setLastSyncDuration(final long _lastSyncDuration) {
      this._lastSyncDuration = _lastSyncDuration;
   }

   @VsoMethod
   public Date getLastSyncDate() {
      return _lastSyncDate;
   }

   @VsoMethod
   public void setLastSyncDate(final Date _lastSyncDate) {
      // Date is mutable, and both this setter and getLastSyncDate() pass the same object around
      // without copying. Calling setTime on either side changes the value this object holds.
      this._lastSyncDate = _lastSyncDate;
   }

   @VsoMethod
   public void setRpoViolationMinutes(final long rpoViolationMinutes) {
      // The value is stored without reference to _RPO or the sync fields. Nothing here computes it
      // from them.
      this._rpoViolationMinutes = rpoViolationMinutes;
   }

   @VsoMethod
   public long getRpoViolationMinutes() {
      return _rpoViolationMinutes;
   }
}
