/* Stand-in for the security library's checks of virtualization-manager sessions: whether a session
 * holds privileges on an object, asked of the VC's authorization manager. */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class VcSessionService {

   /**
    * Throws (inside an ExecutionException) NoPermission naming the first missing privilege when the
    * session lacks any of them on the entity; remote faults come wrapped the same way.
    */
   public void checkPrivilege(VcServerView view, String sessionId, ManagedObjectReference entity,
         String[] privilegeIds) throws InterruptedException, ExecutionException {
      try {
         AuthorizationManager am = view.createStub(AuthorizationManager.class,
               view.getConnectionContext().getSic().getAuthorizationManager());
         boolean[] has = am.hasPrivilegeOnEntity(entity, sessionId, privilegeIds);
         List<String> missing = new ArrayList<>();
         for (int i = 0; i < privilegeIds.length; i++) {
            if (has == null || i >= has.length || !has[i]) {
               missing.add(privilegeIds[i]);
            }
         }
         if (!missing.isEmpty()) {
            throw new NoPermission(entity, missing.get(0), new NoPermission.EntityPrivileges[] {
                  new NoPermission.EntityPrivileges(entity, missing.toArray(new String[0])) });
         }
      } catch (RuntimeException e) {
         throw new ExecutionException(e);
      }
   }
}
