/*
 * Stand-in for one of the virtualization manager API's faults: ExtendedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vim.KeyValue;

public class ExtendedFault extends VimFault {
   private static final long serialVersionUID = 1L;

   private String faultTypeId;
   private KeyValue[] data;

   public ExtendedFault() {
   }

   public String getFaultTypeId() {
      return faultTypeId;
   }

   public void setFaultTypeId(String faultTypeId) {
      this.faultTypeId = faultTypeId;
   }

   public KeyValue[] getData() {
      return data;
   }

   public void setData(KeyValue[] data) {
      this.data = data;
   }
}
