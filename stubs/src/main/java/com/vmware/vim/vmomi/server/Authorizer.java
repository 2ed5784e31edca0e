/* Stand-in for the remote-call runtime's authorizer: decides whether the caller of an activation
 * holds the given privileges on the given objects, answering through its Future. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

import java.util.List;

public interface Authorizer {
   void authorize(Activation activation, List<MoRefPrivilege> privileges, Authorizer.Future future);

   interface Future {
      boolean isAuthorized();

      SecurityError getSecurityError();

      void setAuthorized();

      void setSecurityError(SecurityError error);
   }

   class MoRefPrivilege {
      private final ManagedObjectReference moRef;
      private final String privilege;

      public MoRefPrivilege(ManagedObjectReference moRef, String privilege) {
         this.moRef = moRef;
         this.privilege = privilege;
      }

      public ManagedObjectReference getMoRef() {
         return moRef;
      }

      public String getPrivilege() {
         return privilege;
      }

      @Override
      public String toString() {
         return privilege + "@" + moRef;
      }
   }
}
