/*
 * Converts group moids between their bare, _PRIMARY and _SECONDARY forms and recognises group
 * references by vmodl type name. A static block maps each group vmodl type to PRIMARY, SECONDARY
 * or COMMON, and its keys form the set isGroupRef checks. Every suffix helper goes through
 * stripSuffix first, so a converted moid carries exactly one suffix. The reference builders accept
 * only ids that IdGenerator classifies as GROUP.
 */
package com.vmware.hms.util;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.PrimaryVcGroup;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.SecondaryVcGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to work with group MoIDs.
 */
public class GroupMoRef {
   /**
    * In toId, PRIMARY and SECONDARY pick the suffixed moid, while COMMON returns the id unchanged.
    */
   public static enum GroupType {
      PRIMARY, SECONDARY, COMMON;
   }

   private static final String PRIMARY_GROUP_SUFFIX = "_PRIMARY";
   private static final String SECONDARY_GROUP_SUFFIX = "_SECONDARY";
   /**
    * Five entries: Group is COMMON, the two Primary types are PRIMARY and the two Secondary types
    * are SECONDARY.
    */
   private static final Map<String, GroupType> GROUP_VMODL_TYPES;

   static {
      final Map<String, GroupType> groupVmodlTypes = new HashMap<>();
      groupVmodlTypes.put(ManagedObjectImpl.getVmodlTypeName(Group.class), GroupType.COMMON);
      groupVmodlTypes.put(ManagedObjectImpl.getVmodlTypeName(PrimaryGroup.class), GroupType.PRIMARY);
      groupVmodlTypes.put(ManagedObjectImpl.getVmodlTypeName(SecondaryGroup.class), GroupType.SECONDARY);
      groupVmodlTypes.put(ManagedObjectImpl.getVmodlTypeName(PrimaryVcGroup.class), GroupType.PRIMARY);
      groupVmodlTypes.put(ManagedObjectImpl.getVmodlTypeName(SecondaryVcGroup.class), GroupType.SECONDARY);
      GROUP_VMODL_TYPES = Collections.unmodifiableMap(groupVmodlTypes);
      // Assigning this blank final, which is declared further down, is legal inside the static
      // block. It is a read-only view of the map's keys.
      GROUP_VMODL_TYPE_NAMES = Collections.unmodifiableSet(GROUP_VMODL_TYPES.keySet());
   }

   private static final Set<String> GROUP_VMODL_TYPE_NAMES;

   public static Map<String, GroupType> getGroupVmodlTypes() {
      // The map is unmodifiable, so callers can read it but cannot change it.
      return GROUP_VMODL_TYPES;
   }

   public static Set<String> getGroupVmodlTypeNames() {
      return GROUP_VMODL_TYPE_NAMES;
   }

   /**
    * @return a new reference of the same type whose moid is the moid of the other side
    *       (see {@link #toRemoteMoid(String)}).
    */
   public static ManagedObjectReference toRemoteRef(ManagedObjectReference localGroupRef) {
      // A non-group type fails before any reference is built, and a null ref throws
      // NullPointerException inside isGroupRef.
      if (!isGroupRef(localGroupRef)) {
         throw new IllegalArgumentException("Unexpected type:" + localGroupRef.getType());
      }
      // Only the moid changes; the type and server GUID are copied. For example, moid X_PRIMARY
      // becomes X_SECONDARY under the same type.
      ManagedObjectReference remoteGroupRef = new MoRef(localGroupRef.getType(),
            toRemoteMoid(localGroupRef.getValue()), localGroupRef.getServerGuid());
      return remoteGroupRef;
   }

   /**
    * @return true if provided {@code ref} is of one of the group vmodl types.
    */
   public static boolean isGroupRef(ManagedObjectReference ref) {
      return GROUP_VMODL_TYPE_NAMES.contains(ref.getType());
   }

   /**
    * Gets group moid of the other side.
    * For PRIMARY id, gets the moid of the SECONDARY.
    * For SECONDARY id, gets the moid of the PRIMARY.
    * In case input id has neither suffix, returns input params as is.
    *
    * @param localGroupMoid
    *         - moid of current group.
    */
   public static String toRemoteMoid(String localGroupMoid) {
      // Example: "abc_SECONDARY" strips to "abc" and yields "abc_PRIMARY", while "abc" has no
      // suffix and is returned unchanged.
      String bareGroupMoid = stripSuffix(localGroupMoid);
      if (localGroupMoid.endsWith(PRIMARY_GROUP_SUFFIX)) {
         return bareGroupMoid + SECONDARY_GROUP_SUFFIX;
      } else if (localGroupMoid.endsWith(SECONDARY_GROUP_SUFFIX)) {
         return bareGroupMoid + PRIMARY_GROUP_SUFFIX;
      } else {
         return localGroupMoid;
      }
   }

   /**
    * @return provided {@code groupMoId} if it ends in _PRIMARY or adds the _PRIMARY suffix to the provided id.
    */
   public static String toPrimaryMoId(String groupMoId) {
      // The _SECONDARY suffix is stripped first, so "abc_SECONDARY" becomes "abc_PRIMARY", not
      // "abc_SECONDARY_PRIMARY".
      return groupMoId.endsWith(PRIMARY_GROUP_SUFFIX)
            ? groupMoId
            : stripSuffix(groupMoId) + PRIMARY_GROUP_SUFFIX;
   }

   /**
    * @return provided {@code groupMoId} if it ends in _SECONDARY or adds the _SECONDARY suffix to the provided id.
    */
   public static String toSecondaryMoId(String groupMoId) {
      // "abc_PRIMARY" becomes "abc_SECONDARY", and "abc" also becomes "abc_SECONDARY".
      return groupMoId.endsWith(SECONDARY_GROUP_SUFFIX)
            ? groupMoId
            : stripSuffix(groupMoId) + SECONDARY_GROUP_SUFFIX;
   }

   /**
    * Converts provided {@code groupId} into the id for the given {@link GroupMoRef.GroupType}.
    */
   public static String toId(String groupId, GroupMoRef.GroupType moIdType) {
      // A null moIdType throws NullPointerException from the switch. With the three current
      // constants, the default branch is never reached.
      switch (moIdType) {
         case PRIMARY:
            return toPrimaryMoId(groupId);
         case SECONDARY:
            return toSecondaryMoId(groupId);
         case COMMON:
            return groupId;
         default:
            throw new IllegalArgumentException("Unknown group type: " + moIdType);
      }
   }

   /**
    * @return {@code true} if {@code id} is ROBO group moid, {@code false} otherwise.
    * ROBO group moids start with the group id prefix and end with "_PRIMARY" or "_SECONDARY".
    */
   public static boolean isRoboGroupId(String id) {
      // The group prefix and one of the suffixes are both required, and a null id gives false.
      if (id != null &&
            id.startsWith(IdGenerator.ManagedObjectIdType.GROUP.getPrefix()) &&
            (id.endsWith(PRIMARY_GROUP_SUFFIX) || id.endsWith(SECONDARY_GROUP_SUFFIX))) {
         return true;
      }
      return false;
   }

   /**
    * Remove the '_PRIMARY' or '_SECONDARY' suffix from the ID.
    */
   public static String stripSuffix(String groupMoid) {
      // At most one suffix is removed, and _PRIMARY is checked first: "a_SECONDARY_PRIMARY" yields
      // "a_SECONDARY".
      if (groupMoid.endsWith(PRIMARY_GROUP_SUFFIX)) {
         return groupMoid.substring(0, groupMoid.length() - PRIMARY_GROUP_SUFFIX.length());
      }
      if (groupMoid.endsWith(SECONDARY_GROUP_SUFFIX)) {
         return groupMoid.substring(0, groupMoid.length() - SECONDARY_GROUP_SUFFIX.length());
      }
      return groupMoid;
   }

   public static String[] stripSuffix(String[] groupMoIds) {
      // A null array maps to null, but a null element throws NullPointerException in stripSuffix.
      if (groupMoIds == null) {
         return null;
      }

      int len = groupMoIds.length;
      // The input array is left untouched and a new array is filled.
      String[] result = new String[len];
      for (int i = 0; i < len; ++i) {
         result[i] = stripSuffix(groupMoIds[i]);
      }

      return result;
   }

   /**
    * @return groupMoId with the _PRIMARY suffix if source and destination site are the same,
    * otherwise groupMoId as is.
    */
   public static String makePrimaryGroupMoId(String groupMoId, String sourceSiteUuid, String destSiteUuid) {
      // The suffix is applied only when both UUIDs are equal: with both "s1", "g" becomes
      // "g_PRIMARY". A null sourceSiteUuid throws NullPointerException.
      if (sourceSiteUuid.equals(destSiteUuid)) {
         return stripSuffix(groupMoId) + PRIMARY_GROUP_SUFFIX;
      } else {
         return groupMoId;
      }
   }

   /**
    * @return groupMoId with the _SECONDARY suffix if source and destination site are the same,
    * otherwise groupMoId as is.
    */
   public static String makeSecondaryGroupMoId(String groupMoId, String sourceSiteUuid, String destSiteUuid) {
      // When both sites are equal, an existing _PRIMARY suffix is replaced rather than kept.
      if (sourceSiteUuid.equals(destSiteUuid)) {
         return stripSuffix(groupMoId) + SECONDARY_GROUP_SUFFIX;
      } else {
         return groupMoId;
      }
   }

   /**
    * Builds a Group-typed reference with the moid exactly as given, keeping any suffix. Non-GROUP
    * ids throw.
    */
   public static ManagedObjectReference makeSecondaryGroupRef(String groupMoId, String serverGuid) {
      IdGenerator.ManagedObjectIdType type = IdGenerator.getManagedObjectIdType(groupMoId);
      switch (type) {
         case GROUP:
            return new MoRef(Group.class, groupMoId, serverGuid);
         default:
            throw new IllegalArgumentException("unknown group id type [" + groupMoId + "]");
      }
   }

   /**
    * Unlike the string overload, this one returns a SecondaryGroup-typed reference, copying the
    * moid and server GUID from moRef.
    */
   public static ManagedObjectReference makeSecondaryGroupRef(ManagedObjectReference moRef) {
      switch (IdGenerator.getManagedObjectIdType(moRef.getValue())) {
         case GROUP:
            return new MoRef(SecondaryGroup.class, moRef.getValue(), moRef.getServerGuid());
         default:
            throw new IllegalArgumentException("unknown group id type [" + moRef.getValue() + "]");
      }
   }

   /**
    * Produces the same Group-typed reference as makeSecondaryGroupRef(String, String), and adds no
    * _PRIMARY suffix to the moid.
    */
   public static ManagedObjectReference makePrimaryGroupRef(String groupMoId, String serverGuid) {
      IdGenerator.ManagedObjectIdType type = IdGenerator.getManagedObjectIdType(groupMoId);
      switch (type) {
         case GROUP:
            return new MoRef(Group.class, groupMoId, serverGuid);
         default:
            throw new IllegalArgumentException("unknown group id type [" + groupMoId + "]");
      }
   }
}
