/* Stand-in for the helper library's extension removal: removes the roles named in the extension
 * file, the reverse-proxy tunnels to its server URLs and then the extension itself. */
package com.vmware.jvsl.cfg;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.fault.NotFound;

import java.util.HashSet;
import java.util.Set;

public class UnregisterExtensionCommand {
   private final ExtensionXmlParser.ExtensionData data;
   private final ExtensionManager extMgr;
   private final AuthorizationManager authMgr;
   private final ProxyService proxyService;

   public UnregisterExtensionCommand(ExtensionXmlParser.ExtensionData data, ExtensionManager extMgr,
         AuthorizationManager authMgr, ProxyService proxyService) {
      this.data = data;
      this.extMgr = extMgr;
      this.authMgr = authMgr;
      this.proxyService = proxyService;
   }

   public void execute() throws ConfigException {
      Set<String> roleNames = new HashSet<>();
      for (AuthorizationManager.Role role : data.getRoleInfo()) {
         roleNames.add(role.getName());
      }
      AuthorizationManager.Role[] existing = authMgr.getRoleList();
      if (existing != null) {
         for (AuthorizationManager.Role role : existing) {
            if (roleNames.contains(role.getName())) {
               try {
                  authMgr.removeRole(role.getRoleId(), false);
               } catch (NotFound e) {
                  // already gone
               }
            }
         }
      }

      if (data.getServers() != null) {
         for (Extension.ServerInfo server : data.getServers()) {
            if (server.getUrl() != null) {
               try {
                  proxyService.removeEndpoint(RegisterExtensionCommand.tunnelOf(server.getUrl()));
               } catch (NotFound e) {
                  // no tunnel
               }
            }
         }
      }

      try {
         extMgr.unregisterExtension(data.getKey());
      } catch (NotFound e) {
         // already unregistered
      }
   }
}
