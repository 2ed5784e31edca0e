/* Stand-in for the security library's privilege source that asks the local virtualization manager
 * (through the administrative connection) which of the defined privileges a user holds. */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.sessions.net.ServerRegistry;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.Set;
import java.util.TreeSet;

public class VcPrivilegeSupplier implements PrivilegeSupplier {
   private final ServerRegistry serverRegistry;

   public VcPrivilegeSupplier(ServerRegistry serverRegistry) {
      this.serverRegistry = serverRegistry;
   }

   private VcServerView adminView() {
      try {
         return serverRegistry.getLocalVcServer().getAdminView();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException("Interrupted while connecting to the local VC", e);
      } catch (java.util.concurrent.ExecutionException e) {
         throw new IllegalStateException(e.getCause());
      }
   }

   private AuthorizationManager authorizationManager(VcServerView view) {
      return view.createStub(AuthorizationManager.class, view.getConnectionContext().getSic().getAuthorizationManager());
   }

   @Override
   public Privileges getPrivileges(String user) throws RuntimeFault {
      VcServerView view = adminView();
      VcConnectionContext ctx = view.getConnectionContext();
      return new Privileges(getPrivileges(view, ctx.getSic().getRootFolder(), user));
   }

   @Override
   public Set<String> getPrivileges(ManagedObjectReference target, String user) throws RuntimeFault {
      return getPrivileges(adminView(), target, user);
   }

   private Set<String> getPrivileges(VcServerView view, ManagedObjectReference target, String user) {
      AuthorizationManager am = authorizationManager(view);
      Set<String> defined = new TreeSet<>();
      AuthorizationManager.Role[] roles = am.getRoleList();
      if (roles != null) {
         for (AuthorizationManager.Role role : roles) {
            if (role.privilege != null) {
               for (String p : role.privilege) {
                  defined.add(p);
               }
            }
         }
      }
      Set<String> granted = new TreeSet<>();
      if (defined.isEmpty()) {
         return granted;
      }
      AuthorizationManager.EntityPrivilege[] answer = am.hasUserPrivilegeOnEntities(
            new ManagedObjectReference[] { target }, user, defined.toArray(new String[0]));
      if (answer != null) {
         for (AuthorizationManager.EntityPrivilege ep : answer) {
            if (ep.privAvailability != null) {
               for (AuthorizationManager.PrivilegeAvailability pa : ep.privAvailability) {
                  if (pa.isGranted) {
                     granted.add(pa.privId);
                  }
               }
            }
         }
      }
      return granted;
   }

   /** Nothing is kept here; every answer is asked afresh. */
   @Override
   public void refresh() {
   }

   @Override
   public void refresh(String user) {
   }
}
