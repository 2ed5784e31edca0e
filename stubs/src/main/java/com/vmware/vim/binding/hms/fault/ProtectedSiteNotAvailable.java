/*
 * Stand-in for one of the replication server API's faults: ProtectedSiteNotAvailable,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class ProtectedSiteNotAvailable extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String siteName;
   private String siteUuid;

   public ProtectedSiteNotAvailable() {
   }

   public ProtectedSiteNotAvailable(String message, String siteName, String siteUuid) {
      setOriginalMessage(message);
      setMessage(message);
      this.siteName = siteName;
      this.siteUuid = siteUuid;
   }

   public String getSiteName() {
      return siteName;
   }

   public void setSiteName(String siteName) {
      this.siteName = siteName;
   }

   public String getSiteUuid() {
      return siteUuid;
   }

   public void setSiteUuid(String siteUuid) {
      this.siteUuid = siteUuid;
   }
}
