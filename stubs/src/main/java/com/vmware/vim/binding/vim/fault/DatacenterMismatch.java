/*
 * Stand-in for one of the virtualization manager API's faults: DatacenterMismatch,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatacenterMismatch extends VimFault {
   private static final long serialVersionUID = 1L;

   private Argument[] invalidArgument;
   private ManagedObjectReference expectedDatacenter;

   public DatacenterMismatch() {
   }

   public DatacenterMismatch(Argument[] invalidArgument, ManagedObjectReference expectedDatacenter) {
      this.invalidArgument = invalidArgument;
      this.expectedDatacenter = expectedDatacenter;
   }

   public Argument[] getInvalidArgument() {
      return invalidArgument;
   }

   public void setInvalidArgument(Argument[] invalidArgument) {
      this.invalidArgument = invalidArgument;
   }

   public ManagedObjectReference getExpectedDatacenter() {
      return expectedDatacenter;
   }

   public void setExpectedDatacenter(ManagedObjectReference expectedDatacenter) {
      this.expectedDatacenter = expectedDatacenter;
   }

   /** One entity that is not in the expected datacenter, with the datacenter it is in. */
   public static class Argument {
      private ManagedObjectReference entity;
      private ManagedObjectReference inputDatacenter;

      public Argument() {
      }

      public Argument(ManagedObjectReference entity, ManagedObjectReference inputDatacenter) {
         this.entity = entity;
         this.inputDatacenter = inputDatacenter;
      }

      public ManagedObjectReference getEntity() {
         return entity;
      }

      public void setEntity(ManagedObjectReference entity) {
         this.entity = entity;
      }

      public ManagedObjectReference getInputDatacenter() {
         return inputDatacenter;
      }

      public void setInputDatacenter(ManagedObjectReference inputDatacenter) {
         this.inputDatacenter = inputDatacenter;
      }
   }
}
