/*
 * Carries the inputs for removing a host from an HBR server. hostVcMoId is the host's VC MoId,
 * while hostHbrMoRef points to the host's object on the HBR server, which is a separate
 * identifier, and the server is named by its UUID.
 */
package com.vmware.hms.monitor.host.task;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.UUID;

public class RemoveHostFromHbrParams {

   private String hostVcMoId;
   private UUID hbrServerUuid;
   private ManagedObjectReference hostHbrMoRef;

   public RemoveHostFromHbrParams(String hostVcMoId, UUID hbrServerUuid,
         ManagedObjectReference hostHbrMoRef) {
      this.hostVcMoId = hostVcMoId;
      this.hbrServerUuid = hbrServerUuid;
      this.hostHbrMoRef = hostHbrMoRef;
   }

   public String getHostVcMoId() {
      return hostVcMoId;
   }

   public UUID getHbrServerUuid() {
      return hbrServerUuid;
   }

   public ManagedObjectReference getHostHbrMoRef() {
      return hostHbrMoRef;
   }

}
