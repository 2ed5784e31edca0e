/*
 * Disk format choices for a replicated disk's source and destination.
 */
package com.vmware.hms.o11n.model;

public enum VirtualDiskFormat {
  SAME_AS_SOURCE,
  SAME_AS_PRIMARY,
  AS_DEFINED_IN_PROFILE,
  FLAT,
  THICK,
  NATIVE_THICK,
  THIN,
}
