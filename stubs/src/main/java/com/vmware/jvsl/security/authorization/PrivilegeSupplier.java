/* Stand-in for the security library's source of the privileges a user holds. */
package com.vmware.jvsl.security.authorization;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface PrivilegeSupplier {

   /** The privileges a user holds on the inventory root (system-wide). */
   class Privileges {
      private final Set<String> privilegeIds;

      public Privileges(Set<String> privilegeIds) {
         this.privilegeIds = Collections.unmodifiableSet(new HashSet<>(privilegeIds));
      }

      public Set<String> getPrivilegeIds() {
         return privilegeIds;
      }

      public boolean has(String privilegeId) {
         return privilegeIds.contains(privilegeId);
      }
   }

   Privileges getPrivileges(String user) throws RuntimeFault;

   /** The privileges a user holds on one object. */
   Set<String> getPrivileges(ManagedObjectReference target, String user) throws RuntimeFault;

   /** Forgets what is known about every user. */
   void refresh() throws RuntimeFault;

   /** Forgets what is known about one user. */
   void refresh(String user) throws RuntimeFault;
}
