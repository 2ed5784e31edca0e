/*
 * Published inside the server when a peer site has been added; carries the site's id.
 */
package com.vmware.hms.app.event;

public class PeerSiteAddedEvent {

   private final String siteId;

   public PeerSiteAddedEvent(String siteId) {
      this.siteId = siteId;
   }

   public String getSiteId() {
      return siteId;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[" + siteId + "]";
   }
}
