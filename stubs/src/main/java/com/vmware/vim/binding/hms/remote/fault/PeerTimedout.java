/*
 * Stand-in for one of the replication server API's site and server connection faults: PeerTimedout,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PeerTimedout extends SitePairingFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference peer;

   public PeerTimedout() {
   }

   public PeerTimedout(String message, String address, int port, String name, String uuid, ManagedObjectReference peer) {
      setOriginalMessage(message);
      setMessage(message);
      setAddress(address);
      setPort(port);
      setName(name);
      setUuid(uuid);
      this.peer = peer;
   }

   public ManagedObjectReference getPeer() {
      return peer;
   }

   public void setPeer(ManagedObjectReference peer) {
      this.peer = peer;
   }
}
