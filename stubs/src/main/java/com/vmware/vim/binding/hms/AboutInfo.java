/* Stand-in for the replication server's generated API (hms): AboutInfo, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class AboutInfo {
   public String apiType;
   public String apiVersion;
   public String build;
   public String configurationUrl;
   public String fullName;
   public String instanceUuid;
   public String licenseProductName;
   public String licenseProductVersion;
   public String localeBuild;
   public String localeVersion;
   public String name;
   public String osType;
   public String productLineId;
   public String vcServerGuid;
   public String vendor;
   public String version;

   public String getApiType() {
      return apiType;
   }
   public void setApiType(String apiType) {
      this.apiType = apiType;
   }
   public String getApiVersion() {
      return apiVersion;
   }
   public void setApiVersion(String apiVersion) {
      this.apiVersion = apiVersion;
   }
   public String getBuild() {
      return build;
   }
   public void setBuild(String build) {
      this.build = build;
   }
   public String getConfigurationUrl() {
      return configurationUrl;
   }
   public void setConfigurationUrl(String configurationUrl) {
      this.configurationUrl = configurationUrl;
   }
   public String getFullName() {
      return fullName;
   }
   public void setFullName(String fullName) {
      this.fullName = fullName;
   }
   public String getInstanceUuid() {
      return instanceUuid;
   }
   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
   public String getLicenseProductName() {
      return licenseProductName;
   }
   public void setLicenseProductName(String licenseProductName) {
      this.licenseProductName = licenseProductName;
   }
   public String getLicenseProductVersion() {
      return licenseProductVersion;
   }
   public void setLicenseProductVersion(String licenseProductVersion) {
      this.licenseProductVersion = licenseProductVersion;
   }
   public String getLocaleBuild() {
      return localeBuild;
   }
   public void setLocaleBuild(String localeBuild) {
      this.localeBuild = localeBuild;
   }
   public String getLocaleVersion() {
      return localeVersion;
   }
   public void setLocaleVersion(String localeVersion) {
      this.localeVersion = localeVersion;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getOsType() {
      return osType;
   }
   public void setOsType(String osType) {
      this.osType = osType;
   }
   public String getProductLineId() {
      return productLineId;
   }
   public void setProductLineId(String productLineId) {
      this.productLineId = productLineId;
   }
   public String getVcServerGuid() {
      return vcServerGuid;
   }
   public void setVcServerGuid(String vcServerGuid) {
      this.vcServerGuid = vcServerGuid;
   }
   public String getVendor() {
      return vendor;
   }
   public void setVendor(String vendor) {
      this.vendor = vendor;
   }
   public String getVersion() {
      return version;
   }
   public void setVersion(String version) {
      this.version = version;
   }
}
