/*
 * Pairs a display name with a managed object reference, and the reference alone decides equality;
 * toString shows both.
 */
package com.vmware.hms.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public class ManagedObjectNameAndReference implements Serializable {
   private static final long serialVersionUID = 1L;
   private String name;
   private ManagedObjectReference ref;

   public ManagedObjectNameAndReference(String name, ManagedObjectReference ref) {
      this.name = name;
      this.ref = ref;
   }

   public String getName() {
      return this.name;
   }

   public ManagedObjectReference getRef() {
      return this.ref;
   }

   /**
    * The name is ignored: two instances with the same reference but different names are equal, and
    * so are two with null references.
    */
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ManagedObjectNameAndReference)) {
         return false;
      } else {
         ManagedObjectNameAndReference other = (ManagedObjectNameAndReference)obj;
         if (this.getRef() == null) {
            if (other.getRef() != null) {
               return false;
            }
         } else if (!this.getRef().equals(other.getRef())) {
            return false;
         }

         return true;
      }
   }

   /**
    * Hashes only the reference, in line with equals; a null reference gives 0.
    */
   public int hashCode() {
      return this.getRef() != null ? this.getRef().hashCode() : 0;
   }

   public String toString() {
      return "ManagedObject " + this.getName() + ", MoRef: " + this.getRef();
   }
}
