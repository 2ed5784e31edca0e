/*
 * Stand-in for the helper library's four-part product version (major.minor.revision.build), as the
 * configuration tool uses it: built from four numbers, printed as "a.b.c.d" (the form its upgrade
 * code parses back), ordered part by part, and used as a map key.
 */
package com.vmware.jvsl.util;

import java.util.Objects;

public class ExtendedProductVersion implements Comparable<ExtendedProductVersion> {

   private final int major;
   private final int minor;
   private final int revision;
   private final int build;

   public ExtendedProductVersion(int major, int minor, int revision, int build) {
      this.major = major;
      this.minor = minor;
      this.revision = revision;
      this.build = build;
   }

   /** Compares all four parts. */
   @Override
   public int compareTo(ExtendedProductVersion other) {
      int result = compareToIgnoreBuild(other);
      return result != 0 ? result : Integer.compare(build, other.build);
   }

   /** Compares major, minor and revision only. */
   public int compareToIgnoreBuild(ExtendedProductVersion other) {
      int result = Integer.compare(major, other.major);
      if (result == 0) {
         result = Integer.compare(minor, other.minor);
      }
      if (result == 0) {
         result = Integer.compare(revision, other.revision);
      }
      return result;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ExtendedProductVersion && compareTo((ExtendedProductVersion) o) == 0;
   }

   @Override
   public int hashCode() {
      return Objects.hash(major, minor, revision, build);
   }

   @Override
   public String toString() {
      return major + "." + minor + "." + revision + "." + build;
   }
}
