/*
 * Carries the inputs RemoveHbrThumbprintFromHostTaskRunner needs for a single host: the reference
 * it turns into a host stub, the certificate thumbprint to remove, and the server UUID and name.
 * There are no setters, so the values are fixed at construction.
 */
package com.vmware.hms.monitor.host.task;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.UUID;

public class RemoveHbrThumbprintFromHostParams {

   private ManagedObjectReference hostRef;
   private UUID hbrServerUuid;
   private String hbrServerName;
   /**
    * The thumbprint is passed unchanged to EnableHostOnHbrHelper.removeSslThumbprint; the UUID and
    * name appear only in log messages.
    */
   private CertificateThumbprint thumbprint;

   public RemoveHbrThumbprintFromHostParams(ManagedObjectReference hostRef, UUID hbrServerUuid,
         String hbrServerName, CertificateThumbprint thumbprint) {
      this.hostRef = hostRef;
      this.hbrServerUuid = hbrServerUuid;
      this.hbrServerName = hbrServerName;
      this.thumbprint = thumbprint;
   }

   public ManagedObjectReference getHostRef() {
      return hostRef;
   }

   public UUID getHbrServerUuid() {
      return hbrServerUuid;
   }

   public String getHbrServerName() {
      return hbrServerName;
   }

   public CertificateThumbprint getThumbprint() {
      return thumbprint;
   }
}
