/*
 * Stand-in for one of the replication server API's site and server connection faults: InternallyManagedHbrFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

public class InternallyManagedHbrFault extends HbrServerFault {
   private static final long serialVersionUID = 1L;

   public InternallyManagedHbrFault() {
   }

   public InternallyManagedHbrFault(String message, String address, int port, String name, String uuid) {
      setOriginalMessage(message);
      setMessage(message);
      setAddress(address);
      setPort(port);
      setName(name);
      setUuid(uuid);
   }
}
