/* Stand-in for the virtualization API binding type host.MountInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class MountInfo {
   public String path;
   public String accessMode;
   public Boolean mounted;
   public Boolean accessible;
   public String inaccessibleReason;
   public String getPath() { return path; }
   public void setPath(String path) { this.path = path; }
   public String getAccessMode() { return accessMode; }
   public void setAccessMode(String accessMode) { this.accessMode = accessMode; }
   public Boolean getMounted() { return mounted; }
   public void setMounted(Boolean mounted) { this.mounted = mounted; }
   public Boolean getAccessible() { return accessible; }
   public void setAccessible(Boolean accessible) { this.accessible = accessible; }
   public String getInaccessibleReason() { return inaccessibleReason; }
   public void setInaccessibleReason(String inaccessibleReason) { this.inaccessibleReason = inaccessibleReason; }

   public static enum AccessMode {
      readWrite, readOnly;
   }
}
