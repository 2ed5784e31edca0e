/*
 * Holds a group configuration state as the enum constant together with a version number. It can be
 * built from the enum alone, from the enum and a version, from a constant name and a version, or
 * from a Group.VersionedConfigurationState whose state is carried as a string. Both fields are
 * final, so an instance never changes.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

/**
 * Represents {@code Group.VersionedConfigurationState} without the enum to
 * string conversion.
 */
public class VersionedGroupConfigurationState {

   /**
    * Marks a state whose version was not supplied. The enum-only constructor stores it.
    */
   public final static long UNKNOWN_VERSION = -1;

   private final Group.CommonInfo.ConfigurationState configurationState;

   private final long version;

   public VersionedGroupConfigurationState(String configurationStateString, long version) {
      // Enum valueOf throws IllegalArgumentException when the string is not the exact name of a
      // constant, and NullPointerException when it is null.
      this.configurationState = Group.CommonInfo.ConfigurationState.valueOf(configurationStateString);
      this.version = version;
   }

   public VersionedGroupConfigurationState(Group.CommonInfo.ConfigurationState configurationState) {
      this.configurationState = configurationState;
      this.version = UNKNOWN_VERSION;
   }

   /**
    * The wrapped state is carried as a string, so it is converted back with valueOf and fails on
    * an unknown name just like the string constructor.
    */
   public VersionedGroupConfigurationState(Group.VersionedConfigurationState versionedConfigurationState) {
      this.configurationState = Group.CommonInfo.ConfigurationState.valueOf(
            versionedConfigurationState.getConfigurationState());
      this.version = versionedConfigurationState.getVersion();
   }

   public VersionedGroupConfigurationState(Group.CommonInfo.ConfigurationState newConfigurationState, long version) {
      this.configurationState = newConfigurationState;
      this.version = version;
   }

   public Group.CommonInfo.ConfigurationState getConfigurationState() {
      return configurationState;
   }

   public long getVersion() {
      return version;
   }

   /**
    * Produces, for example, "VersionedGroupConfigurationState[configurationState: STATE; version:
    * -1]" for an instance built without a version.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(VersionedGroupConfigurationState.class.getSimpleName());
      sb.append("[").append("configurationState: ").append(configurationState);
      sb.append("; ").append("version: ").append(version);
      sb.append("]");
      return sb.toString();
   }

}
