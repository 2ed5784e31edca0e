/*
 * Produces string identifiers for managed objects, disks, tasks and sync instances, mostly as a
 * type prefix followed by a UUID, and maps an identifier back to its type by prefix. Random
 * identifiers come from UUID.randomUUID. The FromString variants hash a fixed namespace string
 * plus the given store id with UUID.nameUUIDFromBytes, so the same input always yields the same
 * identifier.
 */
package com.vmware.hms.util;

import java.util.UUID;

public final class IdGenerator {

   /**
    * Each constant supplies the prefix used both to build and to recognise its identifiers.
    * Prefixes must stay distinct, and none may begin another, because lookup returns the first
    * match in declaration order.
    */
   public enum ManagedObjectIdType {
      GROUP {
         @Override
         public String getPrefix() {
            return "GID-";
         }
      },
      GROUP_INSTANCE {
         @Override
         public String getPrefix() {
            return "GINST-";
         }
      },
      GROUP_IMAGE {
         @Override
         public String getPrefix() {
            return "GIMG-";
         }
      },
      HMS_TASK {
         @Override
         public String getPrefix() {
            return "HTID-";
         }
      },
      HBR_SERVER {
         @Override
         public String getPrefix() {
            return "HBRSRV-";
         }
      },
      HMS_SERVER {
         @Override
         public String getPrefix() {
            return "HMSSRV-";
         }
      }, HMS_VM {
         @Override
         public String getPrefix() {
            return "HMSVM-";
         }
      };


      public abstract String getPrefix();
   }

   private static final IdGenerator THE_ID_GENERATOR = new IdGenerator();
   private static final String REPLICATION_DISK_ID_PREFIX = "RDID";

   private final String NAMESPACE = "3f18cba3-f7a1-4e0e-b463-b37397589976";


   /**
    * Returns null when no prefix matches, as for disk identifiers starting with RDID-, which have
    * no enum type. A null id throws NullPointerException.
    */
   public static ManagedObjectIdType getManagedObjectIdType(String id) {
      for (ManagedObjectIdType type : ManagedObjectIdType.values()) {
         if (id.startsWith(type.getPrefix())) {
            return type;
         }
      }
      return null;
   }

   private IdGenerator() {
   }

   public static IdGenerator getInstance() {
      return THE_ID_GENERATOR;
   }

   public String generateManagedObjectId(ManagedObjectIdType type) {
      return type.getPrefix() + UUID.randomUUID().toString();
   }



   public String generateUniqueGroupID() {
      return generateManagedObjectId(ManagedObjectIdType.GROUP);
   }

   //Deterministic GroupId
   public String generateGroupIdFromString(String groupStoreId) {
      // The same groupStoreId always gives the same GID- value, because the UUID is derived from
      // the namespace plus the id. The bytes use the platform default charset.
      return ManagedObjectIdType.GROUP.getPrefix()
            + UUID.nameUUIDFromBytes(new StringBuilder(NAMESPACE)
                  .append(groupStoreId).toString().getBytes());
   }



   /**
    * Not a UUID: the caller's object id is appended unchanged after GINST-.
    */
   public String generateGroupInstanceID(String hbrInstanceMoId) {
      return ManagedObjectIdType.GROUP_INSTANCE.getPrefix() + hbrInstanceMoId;
   }

   public String generateGroupImageID(String hbrImageMoId) {
      return ManagedObjectIdType.GROUP_IMAGE.getPrefix() + hbrImageMoId;
   }

   public String generateUniqueHmsTaskID() {
      return generateManagedObjectId(ManagedObjectIdType.HMS_TASK);
   }

   public String generateUniqueReplicatedDiskID() {
      return REPLICATION_DISK_ID_PREFIX + "-" + UUID.randomUUID().toString();
   }

   //Deterministic ReplicatedDiskId
   public String generateReplicatedDiskIdFromString(String diskStoreId) {
      return REPLICATION_DISK_ID_PREFIX
            + "-" + UUID.nameUUIDFromBytes(new StringBuilder(NAMESPACE).append(diskStoreId)
                  .toString().getBytes());
   }

   public String generateUniqueHbrServerID() {
      return generateManagedObjectId(ManagedObjectIdType.HBR_SERVER);
   }

   public String generateUniqueHmsServerID() {
      return generateManagedObjectId(ManagedObjectIdType.HMS_SERVER);
   }

   public String generateUniqueHmsVmID() {
      return generateManagedObjectId(ManagedObjectIdType.HMS_VM);
   }

   public String generateInstanceSyncId() {
      return UUID.randomUUID().toString();
   }

   private static final String DISK_GUID_PREFIX = "6000C29";
   public String generateDiskUuid() {
      String diskId = UUID.randomUUID().toString();
      // Stamp the prefix for vmware issued disks
      diskId = DISK_GUID_PREFIX + diskId.substring(DISK_GUID_PREFIX.length());
      return diskId;
   }

   public String generateUniqueTaskTag() {
      return "TaskTag:" + UUID.randomUUID().toString();
   }

   /**
    * Checks only the GID- prefix and not the UUID part, so any string beginning with GID- passes.
    * A null id throws.
    */
   public static boolean isReplicationIdValid(String replicationId) {
      // Allow both Deterministic and random groupIds
      return replicationId.startsWith(ManagedObjectIdType.GROUP.getPrefix());
   }
}
