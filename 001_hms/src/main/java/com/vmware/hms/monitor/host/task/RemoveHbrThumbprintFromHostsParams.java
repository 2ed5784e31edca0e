/*
 * Holds the same data as RemoveHbrThumbprintFromHostParams but for several hosts at once, all
 * sharing one server UUID, name and thumbprint. The list is stored as passed, with no copy, so
 * later changes the caller makes to it show through getHostRefs.
 */
package com.vmware.hms.monitor.host.task;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.UUID;

public class RemoveHbrThumbprintFromHostsParams {

   private List<ManagedObjectReference> hostRefs;
   private UUID hbrServerUuid;
   private String hbrServerName;
   private CertificateThumbprint thumbprint;

   public RemoveHbrThumbprintFromHostsParams(List<ManagedObjectReference> hostRefs, UUID hbrServerUuid,
         String hbrServerName, CertificateThumbprint thumbprint) {
      this.hostRefs = hostRefs;
      this.hbrServerUuid = hbrServerUuid;
      this.hbrServerName = hbrServerName;
      this.thumbprint = thumbprint;
   }

   public List<ManagedObjectReference> getHostRefs() {
      return hostRefs;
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
