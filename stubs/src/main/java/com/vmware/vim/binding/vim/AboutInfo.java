/* Stand-in for the virtualization API binding type AboutInfo: data object (plain bean) */

package com.vmware.vim.binding.vim;

/**
 * Holds six fields only; the vSphere AboutInfo also carries vendor, osType and productLineId,
 * among others.
 */
public class AboutInfo {
   public String name;
   public String version;
   public String apiVersion;
   public String instanceUuid;
   public String build;
   public String fullName;
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public String getVersion() { return version; }
   public void setVersion(String version) { this.version = version; }
   public String getApiVersion() { return apiVersion; }
   public void setApiVersion(String apiVersion) { this.apiVersion = apiVersion; }
   public String getInstanceUuid() { return instanceUuid; }
   public void setInstanceUuid(String instanceUuid) { this.instanceUuid = instanceUuid; }
   public String getBuild() { return build; }
   public void setBuild(String build) { this.build = build; }
   public String getFullName() { return fullName; }
   public void setFullName(String fullName) { this.fullName = fullName; }
}
