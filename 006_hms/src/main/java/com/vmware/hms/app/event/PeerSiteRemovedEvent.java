/*
 * Published inside the server when a peer site has been removed; carries the site's id.
 */
package com.vmware.hms.app.event;

public class PeerSiteRemovedEvent {

   private final String siteId;

   public PeerSiteRemovedEvent(String siteId) {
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
