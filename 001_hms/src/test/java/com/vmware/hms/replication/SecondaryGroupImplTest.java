/*
 * Tests SecondaryGroupImpl. It covers building a group object from an id, recording datastore
 * clusters from a replication spec, and refusing a cluster without a datastore or an encrypted
 * disk. It also covers retried pause and resume, and the native snapshot check on a vSAN
 * datastore. Collaborators are supplied in three ways: some fields are assigned directly, private
 * fields are set through `set` by reflection, and interfaces are implemented by `answering`
 * proxies. groupWithVm writes an entity with one VM into the private `entity` field, so group
 * methods read it without a repository.
 */
package com.vmware.hms.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.HmsException;
import com.vmware.hms.PersistentManagedObject;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.gateway.pbm.PbmService;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.utils.GroupStatusCalculator;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExtendedDatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.Datastore;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SecondaryGroupImplTest {

   /**
    * The entity's mo value matches the id passed to create.
    */
   private static SecondaryGroupImpl<?, ?> groupWithVm(SecondaryVirtualMachineEntity vm) throws Exception {
      SecondaryGroupEntity entity = new SecondaryGroupEntity();
      entity.setMoValue("GID-8_SECONDARY");
      List<SecondaryVirtualMachineEntity> vms = new ArrayList<>();
      vms.add(vm);
      entity.setSecondaryVirtualMachines(vms);
      SecondaryGroupImpl<?, ?> group = SecondaryGroupImpl.create("GID-8_SECONDARY", UUID.randomUUID());
      Field field = PersistentManagedObject.class.getDeclaredField("entity");
      field.setAccessible(true);
      field.set(group, entity);
      return group;
   }

   /** An implementation of the interface whose methods return result, or null where it does not fit. */
   private static <T> T answering(Class<T> type, Object result) {
      // Each call returns `result` when the method's return type is primitive or accepts it, and
      // null otherwise. For example, answering(Datastore.class, summary) returns the summary from
      // a method typed Datastore.Summary and null from the others.
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (p, m, a) -> m.getReturnType().isPrimitive() || m.getReturnType().isInstance(result) ? result : null));
   }

   /**
    * The declaring class is passed in, so fields inherited from PersistentManagedObject can be
    * set, which a lookup on the runtime class would not find.
    */
   private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      field.set(target, value);
   }

   private static DiskEntity disk(int key) {
      DiskEntity disk = new DiskEntity();
      disk.setDeviceKey(key);
      return disk;
   }

   /**
    * The cluster is always set, but the datastore only when one is given; a null datastore builds
    * the cluster-only case.
    */
   private static ExtendedDatastorePath clusterPath(String datastore, String cluster) {
      ExtendedDatastorePath path = new ExtendedDatastorePath();
      path.setDatastore(datastore != null ? new MoRef(com.vmware.vim.binding.vim.Datastore.class, datastore) : null);
      path.setDsCluster(new MoRef(com.vmware.vim.binding.vim.StoragePod.class, cluster));
      path.setPath("vm-1");
      return path;
   }

   @Test
   void groupIdsGiveTheVcGroupBoundToTheSourceSite() {
      UUID sourceSite = UUID.randomUUID();

      // An id of the "GID-…_SECONDARY" form gives a SecondaryVcGroupImpl whose reference value is
      // that id.
      SecondaryGroupImpl<?, ?> group = SecondaryGroupImpl.create("GID-1234_SECONDARY", sourceSite);

      assertTrue(group instanceof SecondaryVcGroupImpl);
      assertEquals("GID-1234_SECONDARY", group._getRef().getValue());
      assertEquals(sourceSite, group.getSourceSiteUuid());
   }

   @Test
   void aSpecDiskWithoutDestinationKeepsItsDeviceKey() {
      Disk disk = new Disk();
      disk.setDeviceKey(2001);
      DiskEntity entity = new DiskEntity();

      // The IdSpecDisk has no destination set, so the device key 2001 must come from the Disk
      // argument.
      entity.initReplicated(new com.vmware.vim.binding.hms.Group.IdSpec.IdSpecDisk(), disk,
            new SecondaryVirtualMachineEntity());

      assertEquals(2001, entity.getDisk().getDeviceKey());
   }

   @Test
   void idsOfOtherObjectsAreRefused() {
      // Ids of other forms, here "GINST-77" and "vm-12", are rejected with
      // IllegalArgumentException.
      assertThrows(IllegalArgumentException.class,
            () -> SecondaryGroupImpl.create("GINST-77", UUID.randomUUID()));
      assertThrows(IllegalArgumentException.class,
            () -> SecondaryGroupImpl.create("vm-12", UUID.randomUUID()));
   }

   @Test
   void datastoreClustersOfTheSpecAreRecordedOnTheMatchingDisk() throws Exception {
      SecondaryVirtualMachineEntity vm = new SecondaryVirtualMachineEntity();
      vm.setVcVmMoId("vm-1");
      List<DiskEntity> disks = new ArrayList<>();
      // Two disks, 2000 and 2001, but the spec below describes only 2001.
      disks.add(disk(2000));
      disks.add(disk(2001));
      vm.setDisks(disks);
      SecondaryGroupImpl<?, ?> group = groupWithVm(vm);

      Disk diskSpec = new Disk();
      diskSpec.setDeviceKey(2001);
      // The disk goes to cluster group-p1, while the config files go to cluster group-p2.
      diskSpec.setDestination(clusterPath("ds-2", "group-p1"));
      VirtualMachine.VcReplicationVmSpec vmSpec = new VirtualMachine.VcReplicationVmSpec();
      vmSpec.setVm(new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, "vm-1"));
      vmSpec.setConfigFileLocation(clusterPath("ds-1", "group-p2"));
      vmSpec.setDisks(new Disk[] {diskSpec});

      // Afterwards the VM holds group-p2 for its config files, disk 2001 holds group-p1, and disk
      // 2000, which the spec does not name, keeps a null cluster.
      group.validateAndUseDsClusters(vmSpec);

      assertEquals("group-p2", vm.getDestConfigFilesDatastoreClusterMoId());
      assertNull(disks.get(0).getDestinationDsClusterMoId());
      assertEquals("group-p1", disks.get(1).getDestinationDsClusterMoId());
   }

   @Test
   void aClusterWithoutAChosenDatastoreIsRefused() throws Exception {
      SecondaryVirtualMachineEntity vm = new SecondaryVirtualMachineEntity();
      vm.setVcVmMoId("vm-1");
      vm.setDisks(new ArrayList<>());
      SecondaryGroupImpl<?, ?> group = groupWithVm(vm);

      VirtualMachine.VcReplicationVmSpec vmSpec = new VirtualMachine.VcReplicationVmSpec();
      vmSpec.setVm(new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, "vm-1"));
      // A cluster with no datastore chosen makes the validation throw HmsException.
      vmSpec.setConfigFileLocation(clusterPath(null, "group-p2"));

      assertThrows(HmsException.class, () -> group.validateAndUseDsClusters(vmSpec));
   }

   @Test
   void encryptedDisksNeedVmEncryptionAtThisSite() throws Exception {
      DiskEntity encrypted = disk(2000);
      // Setting a key id marks this disk as encrypted for the resolve call below.
      encrypted.setKeyId("key-1");
      SecondaryGroupImpl<?, ?> group = groupWithVm(new SecondaryVirtualMachineEntity());

      // With false as the first argument and a null second one, resolving the encrypted disk
      // throws HmsException.
      assertThrows(HmsException.class,
            () -> group.resolveReplicationTargetDisk(false, null, encrypted, new HashMap<>()));
   }

   @Test
   void aRetriedPauseOrResumeIsApplied() throws Exception {
      SecondaryGroupEntity entity = new SecondaryGroupEntity();
      entity.setMoValue("GID-9_SECONDARY");
      SecondaryGroupImpl<?, ?> group = SecondaryGroupImpl.create("GID-9_SECONDARY", UUID.randomUUID());
      // The repository proxy returns this same entity from every method whose return type fits it,
      // so the group works on the object the assertions read.
      group.secondaryGroupRepository = answering(SecondaryGroupRepository.class, entity);
      group.lockManager = new LocksManager(10, 10, null, null);
      set(SecondaryGroupImpl.class, group, "groupStatusCalculator", new GroupStatusCalculator() {
         @Override
         public Group.Status calculateAndUpdateGroupStatus(SecondaryGroupEntity e) {
            // The stub derives status only from the paused flag, paused or OK, and writes it back
            // to the entity.
            e.setGroupStatus(e.isPaused() ? Group.Status.paused : Group.Status.OK);
            return e.getGroupStatus();
         }
      });
      set(SecondaryGroupImpl.class, group, "issueCalcRequestRepository",
            answering(IssueCalcRequestRepository.class, null));
      set(PersistentManagedObject.class, group, "changeMonitor", answering(ChangeMonitor.class, null));

      // the retries a lock failure scheduled find the group as the first tries left it
      assertNotNull(group.pauseRpoViolationReporting("op-1", true, 2));
      // The entity handed out by the repository proxy shows the change, which proves the group
      // wrote to that same object.
      assertTrue(entity.isPaused());
      assertNotNull(group.resumeRpoViolationReporting("op-2", true, 2));
      assertFalse(entity.isPaused());
   }

   @Test
   void aVsanDatastoreAsksTheStoragePolicyServiceOfTheRegistry() throws Exception {
      Datastore.Summary summary = new Datastore.Summary();
      // With type "vsan", the snapshot check takes the storage policy path.
      summary.type = "vsan";
      // The datastore proxy returns the summary from methods typed Datastore.Summary, and the VC
      // view proxy returns the datastore from methods typed Datastore.
      Datastore datastore = answering(Datastore.class, summary);
      VcServerView vc = answering(VcServerView.class, datastore);
      // Overriding getLocalVcUserView makes the group use the proxied view.
      SecondaryGroupImpl<?, ?> group = new SecondaryVcGroupImpl("GID-10_SECONDARY", UUID.randomUUID()) {
         @Override
         protected VcServerView getLocalVcUserView() {
            return vc;
         }
      };
      // The registry is built with nulls; only getAdminPbmService is overridden, and it returns a
      // proxy answering true wherever a boolean fits.
      group.serverRegistry = new ServerRegistryHms(null, null, null, null, null, null, null, false, null, null,
            null, null, null, null, 0L) {
         @Override
         public PbmService getAdminPbmService() {
            return answering(PbmService.class, true);
         }
      };

      // The true result must come from the registry's PBM service, which is the only source of
      // true in this setup.
      assertTrue(group.isNativeSnapshotsSupported(new DiskEntity(), "datastore-1", new ProfileId("profile-1")));
   }
}
