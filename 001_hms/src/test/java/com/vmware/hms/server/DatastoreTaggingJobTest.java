package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.vmware.hms.HmsService;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.gateway.is.impl.InventoryServiceFactory;
import com.vmware.hms.sdrs.DatastoreTaggingService;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.core.util.VmomiUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The datastore tagging job of a server started as App starts it (InProcessSite):
 * stage 2 makes the replication categories and tags in the host stand-in's tagging service, and
 * the tagging service bean attaches the disks tag to the target datastores of a group and detaches
 * it again. What the stand-in holds is read through a client of the server's own inventory service
 * factory.
 */
class DatastoreTaggingJobTest {

   private static final String HAS_VR_DISKS_TAG = "com.vmware.vr.HasVrDisks";

   private static InProcessSite site;
   private static Client tagging;

   @BeforeAll
   static void startServer() throws Exception {
      site = InProcessSite.start();
      HmsService hms = site.server.getContext().getBean(HmsService.class);
      InProcessSite.waitFor("stage 2 of the server's start", () -> hms.isRunning());
      tagging = site.server.getContext().getBean(InventoryServiceFactory.class).createClient();
      assertNotNull(tagging, "inventory service client (lookup service registration)");
   }

   @AfterAll
   static void stopServer() throws Exception {
      if (tagging != null) {
         tagging.close();
      }
      if (site != null) {
         site.close();
      }
   }

   @Test
   void tagsTheTargetDatastoresOfAGroupAndUntagsThem() throws Exception {
      TagManager tm = tagging.getTagManager();
      // stage 2 made two categories with one tag each: the disks tag and the disallowed-host tag
      Set<String> tags = new HashSet<>();
      for (ManagedObjectReference c : tm.enumerateCategories()) {
         ManagedObjectReference[] inCategory = tm.queryTagsByCategory(c);
         assertEquals(1, inCategory.length);
         tags.add(tagging.getVmomiClient().createStub(Tag.class, inCategory[0]).getInfo().getName());
      }
      assertEquals(Set.of(HAS_VR_DISKS_TAG, "com.vmware.vr.disallowedHost"), tags);
      ManagedObjectReference tag = hasVrDisksTag(tm);

      DatastoreTaggingService service = site.server.getContext().getBean(DatastoreTaggingService.class);
      SecondaryGroupEntity group = group("datastore-21", "datastore-22");
      service.tagGroupDatastores(group);
      Set<URI> expected = Set.of(datastore("datastore-21"), datastore("datastore-22"));
      InProcessSite.waitFor("tag on " + expected, () -> attached(tm, tag).equals(expected));
      assertEquals(Arrays.asList(tag), Arrays.asList(tm.queryAttachedTags(datastore("datastore-21"))));

      service.untagGroupDatastores(group);
      InProcessSite.waitFor("no tag left", () -> attached(tm, tag).isEmpty());
   }

   @Test
   void aDatastoreTheVcDoesNotKnowStaysUntaggedWhileTheOthersAreTagged() throws Exception {
      TagManager tm = tagging.getTagManager();
      ManagedObjectReference tag = hasVrDisksTag(tm);

      site.server.getContext().getBean(DatastoreTaggingService.class).tagGroupDatastores(
            group("datastore-23", "datastore-99"));
      InProcessSite.waitFor("tag on datastore-23", () -> attached(tm, tag).contains(datastore("datastore-23")));
      assertFalse(attached(tm, tag).contains(datastore("datastore-99")));
   }

   private static ManagedObjectReference hasVrDisksTag(TagManager tm) {
      for (ManagedObjectReference t : tm.enumerateTags()) {
         if (HAS_VR_DISKS_TAG.equals(tagging.getVmomiClient().createStub(Tag.class, t).getInfo().getName())) {
            return t;
         }
      }
      throw new AssertionError("no tag " + HAS_VR_DISKS_TAG);
   }

   private static Set<URI> attached(TagManager tm, ManagedObjectReference tag) {
      return new HashSet<>(Arrays.asList(tm.queryAttachedObjects(tag)));
   }

   /** The URI the server names a datastore of its VC by. */
   private static URI datastore(String moid) {
      return VmomiUtil.createDirectURI(new MoRef<>("Datastore", moid, site.standIn.getVcInstanceUuid()));
   }

   /** A replication group with one VM: its configuration files on the first datastore, a disk on the second. */
   private static SecondaryGroupEntity group(String configDatastore, String diskDatastore) {
      DiskEntity disk = new DiskEntity();
      disk.setDestinationDatastoreMoid(diskDatastore);
      SecondaryVirtualMachineEntity vm = new SecondaryVirtualMachineEntity();
      vm.setConfigFilesDatastoreMoid(configDatastore);
      vm.setDisks(new ArrayList<>(List.of(disk)));
      SecondaryGroupEntity group = new SecondaryGroupEntity();
      group.setSecondaryVirtualMachines(new ArrayList<>(List.of(vm)));
      return group;
   }
}
