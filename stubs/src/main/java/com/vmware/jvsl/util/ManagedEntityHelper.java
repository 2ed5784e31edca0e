/* Stand-in for the helper library's inventory helper: the datacenter that contains a managed
 * entity, found by following the entity's parent chain on the server behind a remote-call client. */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

public final class ManagedEntityHelper {

   /** Guards against a parent cycle in a broken inventory. */
   private static final int MAX_DEPTH = 64;

   private ManagedEntityHelper() {
   }

   /** The datacenter holding entityRef (itself when it is one), or null when there is none. */
   public static ManagedObjectReference getDatacenter(Client client, ManagedObjectReference entityRef) {
      final String datacenterType = MoRef.getVmodlTypeName(Datacenter.class);
      ManagedObjectReference current = entityRef;
      for (int i = 0; current != null && i < MAX_DEPTH; i++) {
         if (datacenterType.equals(current.getType())) {
            return current;
         }
         current = client.createStub(ManagedEntity.class, current).getParent();
      }
      return null;
   }
}
