/*
 * Looks up a vCenter's service registration in a lookup service by VC UUID and fails at
 * construction if no registration with an endpoint is found. It then exposes the first endpoint's
 * URL and SSL trust. The LS thumbprint is either taken from ForeignSiteParams and enforced through
 * an allow-known verifier, or recorded from the connection by a SniffingThumbprintVerifier.
 */
package com.vmware.hms.o11n.connection.impl.server;

import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;

public class VcRegistrationLsCheck {
   private final String vcUuid;
   private final String lsAddress;
   private final String thumbprint;
   private final ServiceRegistration.Info info;

   public VcRegistrationLsCheck(ForeignSiteParams foreignSiteParams) {
      this.vcUuid = foreignSiteParams.vcUuid;
      this.lsAddress = foreignSiteParams.uri;
      this.thumbprint = foreignSiteParams.thumbprint;
      ThumbprintVerifier verifier = ThumbprintVerifier.Factory
              .createAllowKnownThumbprintVerifier(new String[] { thumbprint });
      info = LsClient.getVcServiceRegistration(lsAddress, verifier, vcUuid);
      checkInfo();
   }

   public VcRegistrationLsCheck(String lsAddress, String vcUuid) {
      this.vcUuid = vcUuid;
      this.lsAddress = lsAddress;
      SniffingThumbprintVerifier verifier = new SniffingThumbprintVerifier();
      info = LsClient.getVcServiceRegistration(lsAddress, verifier, vcUuid);
      // Read after the lookup, so it holds what the verifier saw during that connection; it stays
      // null if onSuccess never ran.
      this.thumbprint = verifier.getSniffedThumbprint();
      checkInfo();
   }

   private void checkInfo() {
      // This check ensures at least one endpoint, which getVcUri and getVcSslTrust rely on when
      // they read index 0.
      if (info == null
              || info.serviceEndpoints == null
              || info.serviceEndpoints.length < 1) {
         throw ExceptionsDecorator.getRuntimeException(
                 "Endpoint registration for VC with UUID %s was not found at LS %s", vcUuid, lsAddress);
      }
   }


   /**
    * @return the lsThumbprint
    */
   public String getLsThumbprint() {
      return thumbprint;
   }

   public URI getVcUri() {
      return info.serviceEndpoints[0].url;
   }

   public String[] getVcSslTrust() {
      return info.serviceEndpoints[0].sslTrust;
   }

   public ServiceRegistration.Info getInfo() {
      return info;
   }

   public URI getLsUri() {
      // Recomputed from the address on each call, adding the default SDK path when the address has
      // none.
      return LsClient.lsUriFromAddress(lsAddress);
   }
}
