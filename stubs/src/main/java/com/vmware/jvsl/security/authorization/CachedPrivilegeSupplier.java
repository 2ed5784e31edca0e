/* Stand-in for the security library's caching privilege source: answers from memory until refreshed. */
package com.vmware.jvsl.security.authorization;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CachedPrivilegeSupplier implements PrivilegeSupplier {
   private final PrivilegeSupplier delegate;
   private final Map<String, Privileges> systemPrivileges = new ConcurrentHashMap<>();
   private final Map<String, Map<String, Set<String>>> objectPrivileges = new ConcurrentHashMap<>();

   public CachedPrivilegeSupplier(PrivilegeSupplier delegate) {
      this.delegate = delegate;
   }

   private static String key(ManagedObjectReference target) {
      return target.getType() + ":" + target.getValue();
   }

   @Override
   public Privileges getPrivileges(String user) throws RuntimeFault {
      Privileges p = systemPrivileges.get(user);
      if (p == null) {
         p = delegate.getPrivileges(user);
         systemPrivileges.put(user, p);
      }
      return p;
   }

   @Override
   public Set<String> getPrivileges(ManagedObjectReference target, String user) throws RuntimeFault {
      Map<String, Set<String>> perUser = objectPrivileges.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
      Set<String> p = perUser.get(key(target));
      if (p == null) {
         p = delegate.getPrivileges(target, user);
         perUser.put(key(target), p);
      }
      return p;
   }

   @Override
   public void refresh() throws RuntimeFault {
      systemPrivileges.clear();
      objectPrivileges.clear();
      delegate.refresh();
   }

   @Override
   public void refresh(String user) throws RuntimeFault {
      systemPrivileges.remove(user);
      objectPrivileges.remove(user);
      delegate.refresh(user);
   }
}
