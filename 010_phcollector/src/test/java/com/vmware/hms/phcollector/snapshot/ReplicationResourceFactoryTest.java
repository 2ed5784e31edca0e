/*
 * Tests ReplicationResourceFactory against a Snapshot whose data provider is a proxy serving fixed
 * values. The provider has one peer site, "site-b" on VC "vc-b", and fake replica and replication
 * managers that page through the incoming and outgoing arrays. Each test fills those arrays,
 * builds and syncs a fresh snapshot, and runs createResources. It then maps each resulting
 * replication entry through EntityToResourceMapper and checks its attributes and relations. The
 * list of incoming page starts shows how many page requests the factory made.
 */
package com.vmware.hms.phcollector.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.hms.phcollector.HmsPhoneHomeDataProvider;
import com.vmware.hms.phcollector.model.support.EntityToResourceMapper;
import com.vmware.jvsl.util.MoRef;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.VirtualMachineExtendedInfo;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.vmomi.core.Future;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReplicationResourceFactoryTest {

   /**
    * Records, in call order, the start argument of every incoming page request.
    */
   private final List<Integer> incomingPageStarts = new ArrayList<>();
   private Group.ExtendedInfo[] incoming;
   private Group.ExtendedInfo[] outgoing;

   /** Proxy answering the named methods; a method taking a Future gets its answer through it. */
   @SuppressWarnings({"unchecked", "rawtypes"})
   private static <T> T fake(Class<T> type, String name, Function<Object[], Object> answer) {
      // Every method except the named one answers false if it returns boolean, and null otherwise.
      return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
         if (!m.getName().equals(name)) {
            return m.getReturnType() == boolean.class ? false : null;
         }
         Object result = answer.apply(a);
         // For asynchronous calls whose last argument is a Future, the answer is set on that
         // Future and the call itself returns null.
         if (a != null && a.length > 0 && a[a.length - 1] instanceof Future) {
            ((Future) a[a.length - 1]).set(result);
            return null;
         }
         return result;
      });
   }

   /** Hands out the groups a page at a time, starting at the requested position. */
   private static Group.ExtendedInfo.Page page(Group.ExtendedInfo[] all, int start, int count) {
      // The end index is clipped to the array length; a start at or past the end yields an empty
      // slice. For example, two groups with start 2 and count 2 give end 2 and an empty page.
      int end = Math.min(all.length, start + count);
      Group.ExtendedInfo[] slice = start >= end ? new Group.ExtendedInfo[0] : Arrays.copyOfRange(all, start, end);
      // The page reports the requested start and count together with the total number of groups,
      // not only the slice length.
      return new Group.ExtendedInfo.Page(start, count, all.length, slice);
   }

   /**
    * Builds one group with a single VM "vm-" plus the group id, which has one disk on the given
    * datastore; its retention policy has one tier of 60 per slot count, and the HBR uuid is fixed.
    */
   private static Group.ExtendedInfo group(String moid, String sourceSite, String destinationSite, long rpo,
                                           int[] slots, String dsMoid) {
      Group.Settings settings = new Group.Settings();
      settings.setRpo(rpo);
      settings.setNetworkCompressionEnabled(true);
      settings.setQuiesceGuestEnabled(false);
      settings.setDataSetsReplicationEnabled(false);
      // The tests expect the slot counts to add up: tiers of 24 and 7 give mpit_slots 31, and no
      // tiers give 0.
      Group.RetentionPolicy.Tier[] tiers = new Group.RetentionPolicy.Tier[slots.length];
      for (int i = 0; i < slots.length; i++) {
         tiers[i] = new Group.RetentionPolicy.Tier(60, slots[i]);
      }
      settings.setRetentionPolicy(new Group.RetentionPolicy(tiers));

      Disk disk = new Disk();
      disk.setDestination(new DatastorePath(new MoRef("Datastore", dsMoid), "vm", "vm.vmdk"));
      VirtualMachineExtendedInfo vm = new VirtualMachineExtendedInfo();
      vm.setVm(new MoRef("VirtualMachine", "vm-" + moid));
      vm.setDisks(new Disk[] {disk});

      HbrServer.Info hbr = new HbrServer.Info();
      hbr.setUuid("hbr-uuid");

      Group.ExtendedInfo info = new Group.ExtendedInfo();
      info.setGroup(new MoRef("HmsGroup", moid));
      info.setSettings(settings);
      info.setSourceSiteUuid(sourceSite);
      info.setDestinationSiteUuid(destinationSite);
      info.setVm(new VirtualMachineExtendedInfo[] {vm});
      info.setHbr(hbr);
      return info;
   }

   private Snapshot snapshot() {
      HmsServer.Info peerInfo = new HmsServer.Info();
      peerInfo.setUuid("site-b");
      ForeignSiteParams params = new ForeignSiteParams();
      params.setVcUuid("vc-b");
      peerInfo.setConnectionParams(params);
      // The peer answers getInfo through its single Future argument with site-b's info, and
      // _getRef with the id that the test expects as pairing_id.
      HmsServer peer = (HmsServer) Proxy.newProxyInstance(HmsServer.class.getClassLoader(),
            new Class<?>[] {HmsServer.class}, (p, m, a) -> {
               if (m.getName().equals("getInfo") && a != null && a.length == 1) {
                  ((Future<HmsServer.Info>) a[0]).set(peerInfo);
                  return null;
               }
               if (m.getName().equals("_getRef")) {
                  return new MoRef("HmsServer", "HmsServer-site-b");
               }
               return null;
            });

      // Argument 1 is the page start and argument 2 the count, in both managers.
      ReplicaManager replicaManager = fake(ReplicaManager.class, "getIncomingReplicationExtendedInfoPage", a -> {
         incomingPageStarts.add((Integer) a[1]);
         return page(incoming, (Integer) a[1], (Integer) a[2]);
      });
      ReplicationManager replicationManager = fake(ReplicationManager.class, "getOutgoingReplicationExtendedInfoPage",
            a -> page(outgoing, (Integer) a[1], (Integer) a[2]));

      // Every datastore lookup answers "vsan" and every VM info lookup "vmfs"; the test expects
      // incoming groups to carry the former and outgoing ones the latter.
      HmsPhoneHomeDataProvider provider = (HmsPhoneHomeDataProvider) Proxy.newProxyInstance(
            HmsPhoneHomeDataProvider.class.getClassLoader(), new Class<?>[] {HmsPhoneHomeDataProvider.class},
            (p, m, a) -> {
               switch (m.getName()) {
                  case "getHmsUuid": return "hms-a";
                  case "getVcUuid": return "vc-a";
                  case "getHmsVersion": return "9.0.1.1000";
                  case "getHmsBuildNumber": return "1000";
                  case "getVcVersion": return "8.0.2";
                  case "getHmsDbType": return com.vmware.hms.phcollector.model.HmsServerDbType.pgsql;
                  case "getVrNetworkTrafficIsolationInfo":
                     return new HmsPhoneHomeDataProvider.NetworkTrafficIsolationInfo(1, 0, 0);
                  case "getAllPeerVcSites": return new HmsServer[] {peer};
                  case "getReplicaManager": return replicaManager;
                  case "getReplicationManager": return replicationManager;
                  case "getDatastoreType": return "vsan";
                  case "getVirtualMachineInfo":
                     return new HmsPhoneHomeDataProvider.VirtualMachineInfo("inst-1", "bios-1", "vmfs",
                           new HmsPhoneHomeDataProvider.VirtualMachineInfo.DiskInfo[0]);
                  default: return null;
               }
            });
      Snapshot snapshot = new Snapshot(provider);
      // Synced before being handed out, so each test gets a freshly loaded snapshot.
      snapshot.syncExternalSystems();
      return snapshot;
   }

   private static Object attr(Resource r, String key) {
      return r.getAttribute(key).getValue();
   }

   private static String relation(Resource r, String name) {
      for (com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource rr : r.getRelations()) {
         if (rr.getName().equals(name)) {
            return rr.getResourceId();
         }
      }
      return null;
   }

   @BeforeEach
   void setUp() {
      // Both arrays reset to empty, so a test that sets only incoming groups gets empty outgoing
      // pages.
      incoming = new Group.ExtendedInfo[0];
      outgoing = new Group.ExtendedInfo[0];
   }

   @Test
   void everyPagedGroupBecomesOneReplicationIncomingFirst() {
      // The first incoming group has a "_SECONDARY" suffix and two retention tiers; the second has
      // no tiers and a 60 RPO.
      incoming = new Group.ExtendedInfo[] {
            group("GID-1_SECONDARY", "site-b", "site-a", 15, new int[] {24, 7}, "ds-1"),
            group("GID-2", "site-b", "site-a", 60, new int[0], "ds-2")};
      outgoing = new Group.ExtendedInfo[] {group("GID-3", "site-a", "site-b", 5, new int[] {3}, "ds-3")};
      Snapshot snapshot = snapshot();

      new ReplicationResourceFactory(snapshot).createResources();

      List<Snapshot.ReplicationEntry> entries = snapshot.getReplicationResources();
      // Two incoming and one outgoing group give three entries, with the incoming ones first.
      assertEquals(3, entries.size());
      // Pages are asked for until one comes back empty.
      assertEquals(Arrays.asList(0, 2), incomingPageStarts);

      Resource in1 = EntityToResourceMapper.toResource(entries.get(0).getReplicationResource());
      assertEquals("INCOMING", attr(in1, "direction"));
      // Expected as the number taken from "GID-1_SECONDARY".
      assertEquals("1", attr(in1, "protection_id"));
      assertEquals("LOCAL", attr(in1, "pairing_type"));
      assertEquals(31, attr(in1, "mpit_slots"));
      assertEquals("vsan", attr(in1, "ds_type"));
      assertEquals("HmsServer-site-b", attr(in1, "pairing_id"));
      assertEquals("vc-b", relation(in1, "paired_target_vc__fk"));
      assertEquals("HMS", attr(in1, "recovered_by"));
      // No VM info is expected on this incoming entry.
      assertNull(entries.get(0).getVmInfo());

      Resource in2 = EntityToResourceMapper.toResource(entries.get(1).getReplicationResource());
      // The test expects the second incoming group to be reported as a VC2VC pairing, unlike the
      // first, which is LOCAL.
      assertEquals("VC2VC", attr(in2, "pairing_type"));
      assertEquals(0, attr(in2, "mpit_slots"));

      Resource out = EntityToResourceMapper.toResource(entries.get(2).getReplicationResource());
      assertEquals("OUTGOING", attr(out, "direction"));
      assertEquals("vmfs", attr(out, "ds_type"));
      // The RPO comes back as a long, 5L.
      assertEquals(5L, attr(out, "rpo"));
   }

   @Test
   void groupWithMalformedIdIsSkippedAndTheOthersKept() {
      // "nodash" has no dash in its id, so that group must be dropped while GID-2 is still turned
      // into a resource.
      incoming = new Group.ExtendedInfo[] {
            group("nodash", "site-b", "site-a", 15, new int[0], "ds-1"),
            group("GID-2", "site-b", "site-a", 15, new int[0], "ds-2")};
      Snapshot snapshot = snapshot();

      new ReplicationResourceFactory(snapshot).createResources();

      assertEquals(1, snapshot.getReplicationResources().size());
   }
}
