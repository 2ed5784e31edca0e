/*
 * Tests static helpers of PrimaryGroupImpl on plain entities: building id specs, clearing recovery
 * NICs and validating a reconfigure. The builders create disk, VM and group entities. groupObject
 * puts a group entity into a PrimaryVcGroupImpl by writing the private `entity` field, so the
 * tested bodies read it without any storage.
 */
package com.vmware.hms.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.PersistentManagedObject;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.RecoveryVmNicEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.GroupNotConfiguredFault;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PrimaryGroupImplTest {

   /**
    * The replicated disk id is "RDID-" plus the device key; for example, key 2000 gives
    * "RDID-2000", which the id-spec test checks.
    */
   private static DiskEntity disk(int key, String uuid, boolean excluded) {
      DiskEntity disk = new DiskEntity();
      disk.setDeviceKey(key);
      disk.setDiskUUID(uuid);
      disk.setExcluded(excluded);
      disk.setReplicatedDiskId("RDID-" + key);
      disk.setCapacityInKb(1024L);
      return disk;
   }

   private static PrimaryVirtualMachineEntity vm(String vcVmMoId, DiskEntity... disks) {
      PrimaryVirtualMachineEntity vm = new PrimaryVirtualMachineEntity();
      vm.setVcVmMoId(vcVmMoId);
      vm.setName("name-" + vcVmMoId);
      // Each VM gets a random instance UUID and a name made from its mo id.
      vm.setInstanceUuid(UUID.randomUUID().toString());
      vm.setDisks(new ArrayList<>(Arrays.asList(disks)));
      return vm;
   }

   private static PrimaryGroupEntity group(PrimaryVirtualMachineEntity... vms) {
      PrimaryGroupEntity entity = new PrimaryGroupEntity();
      // Every group uses mo value "GID-1", which the id-spec test expects as the VM replication
      // id.
      entity.setMoValue("GID-1");
      entity.setPrimaryVirtualMachines(new ArrayList<>(Arrays.asList(vms)));
      return entity;
   }

   private static PrimaryGroupImpl<?> groupObject(PrimaryGroupEntity entity) throws Exception {
      PrimaryGroupImpl<?> group = new PrimaryVcGroupImpl("GID-1", UUID.randomUUID());
      // The field is looked up on PersistentManagedObject because it is declared there, not on the
      // group class.
      Field field = PersistentManagedObject.class.getDeclaredField("entity");
      field.setAccessible(true);
      field.set(group, entity);
      return group;
   }

   @Test
   void idSpecsTakeTheGroupReplicationIdAndReplicationDataOnlyForIncludedDisks() {
      DiskEntity included = disk(2000, "uuid-a", false);
      included.setKeyId("key-1");
      DiskEntity excluded = disk(2001, "uuid-b", true);
      PrimaryGroupEntity entity = group(vm("vm-7", included, excluded));

      // One VM yields one spec; both of its disks appear in it, the included one first.
      Collection<Group.IdSpec> specs = PrimaryGroupImpl.getIdSpecsCollection(entity);

      assertEquals(1, specs.size());
      Group.IdSpec spec = specs.iterator().next();
      assertEquals("GID-1", spec.getVmReplicationId());
      assertEquals("vm-7", spec.getVmMoId());
      Group.IdSpec.IdSpecDisk[] disks = spec.getDiskIdSpec();
      // The excluded disk still gets an entry, so the array has two disks.
      assertEquals(2, disks.length);
      assertEquals(2000, disks[0].key);
      assertEquals("RDID-2000", disks[0].diskReplicationId);
      // A key id without a provider gives a crypto key with no provider.
      assertEquals("key-1", disks[0].getVmDiskKey().getKeyId());
      assertNull(disks[0].getVmDiskKey().getProviderId());
      // Excluded disks carry their key and UUID only.
      assertEquals(2001, disks[1].key);
      // The excluded disk's entry carries its source UUID but no replication id.
      assertEquals("uuid-b", disks[1].sourceDiskUUID);
      assertNull(disks[1].diskReplicationId);
   }

   @Test
   void cleanupOfRecoveryNicsEmptiesTheListOfTheSingleVm() throws Exception {
      // A VM with no disks is enough for the NIC cleanup tests.
      PrimaryVirtualMachineEntity vm = vm("vm-1");
      List<RecoveryVmNicEntity> nics = new ArrayList<>();
      nics.add(new RecoveryVmNicEntity(vm, "00:50:56:00:00:01"));
      vm.setRecoveryVmNics(nics);

      // With exactly one VM in the group, its recovery NIC list is emptied.
      PrimaryGroupImpl.cleanupRecoveryVmNicEntitiesBody(groupObject(group(vm)));

      assertTrue(vm.getRecoveryVmNics().isEmpty());
   }

   @Test
   void cleanupOfRecoveryNicsLeavesGroupsWithSeveralVmsUnchanged() throws Exception {
      PrimaryVirtualMachineEntity first = vm("vm-1");
      List<RecoveryVmNicEntity> nics = new ArrayList<>();
      nics.add(new RecoveryVmNicEntity(first, "00:50:56:00:00:01"));
      first.setRecoveryVmNics(nics);

      // With two VMs, the first VM's single NIC stays in place.
      PrimaryGroupImpl.cleanupRecoveryVmNicEntitiesBody(groupObject(group(first, vm("vm-2"))));

      assertEquals(1, first.getRecoveryVmNics().size());
   }

   @Test
   void aGroupWithoutVmsWasNeverConfiguredAndRefusesReconfigure() throws Exception {
      // A group entity with no VMs.
      PrimaryGroupImpl<?> group = groupObject(group());

      // An empty spec with these settings is refused with GroupNotConfiguredFault because the
      // group has no VMs.
      assertThrows(GroupNotConfiguredFault.class, () -> PrimaryGroupImpl.validateReconfigSpecBody(group,
            new Group.VcReplicationSpec(), new PrimaryGroupImpl.ReconfigureSettings(true, false, true)));
   }
}
