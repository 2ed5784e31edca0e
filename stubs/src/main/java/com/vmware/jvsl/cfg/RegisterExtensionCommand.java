/* Stand-in for the helper library's extension registration: registers the extension described by
 * an extension file with the virtualization manager (or updates it when the key is taken), creates
 * or updates its roles, and opens a reverse-proxy tunnel to each of its server URLs. */
package com.vmware.jvsl.cfg;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterExtensionCommand {
   private static final Logger log = LoggerFactory.getLogger(RegisterExtensionCommand.class);

   private final ExtensionManager extMgr;
   private final AuthorizationManager authMgr;
   private final ExtensionXmlParser.ExtensionData data;
   private final ResourceLoader resources;
   private final ProxyService proxyService;
   private final String vcAddress;

   public RegisterExtensionCommand(ExtensionManager extMgr, AuthorizationManager authMgr,
         ExtensionXmlParser.ExtensionData data, ResourceLoader resources, ProxyService proxyService,
         String vcAddress, Client vc, ManagedObjectReference rootFolder, String defaultDomainName) {
      this.extMgr = extMgr;
      this.authMgr = authMgr;
      this.data = data;
      this.resources = resources;
      this.proxyService = proxyService;
      this.vcAddress = vcAddress;
   }

   public void execute() throws ConfigException {
      Extension ext = data.toExtension(resources);
      if (extMgr.findExtension(data.getKey()) == null) {
         log.info("Registering extension {} with {}", data.getKey(), vcAddress);
         extMgr.registerExtension(ext);
      } else {
         log.info("Updating extension {} at {}", data.getKey(), vcAddress);
         extMgr.updateExtension(ext);
      }

      AuthorizationManager.Role[] existing = authMgr.getRoleList();
      for (AuthorizationManager.Role role : data.getRoleInfo()) {
         AuthorizationManager.Role current = null;
         if (existing != null) {
            for (AuthorizationManager.Role r : existing) {
               if (r.getName() != null && r.getName().equals(role.getName())) {
                  current = r;
                  break;
               }
            }
         }
         if (current == null) {
            authMgr.addAuthorizationRole(role.getName(), role.getPrivilege());
         } else {
            authMgr.updateAuthorizationRole(current.getRoleId(), role.getName(), role.getPrivilege());
         }
      }

      if (data.getServers() != null) {
         for (Extension.ServerInfo server : data.getServers()) {
            if (server.getUrl() != null) {
               proxyService.createEndpoint(tunnelOf(server.getUrl()));
            }
         }
      }
   }

   /** The tunnel to a server URL: named host:port, plain HTTP, to that host and port. */
   static ProxyService.RemoteTunnelSpec tunnelOf(String serverUrl) throws ConfigException {
      String url = serverUrl;
      int pos = url.indexOf('|');
      if (pos >= 0) {
         url = url.substring(pos + 1);
      }
      try {
         URI uri = new URI(url);
         String host = uri.getHost();
         String bare = host != null && host.startsWith("[") && host.endsWith("]")
               ? host.substring(1, host.length() - 1) : host;
         return new ProxyService.RemoteTunnelSpec(host + ":" + uri.getPort(),
               ProxyService.AccessMode.httpOnly.toString(), bare, uri.getPort());
      } catch (URISyntaxException e) {
         throw new ConfigException("Bad extension server URL: " + serverUrl, e);
      }
   }
}
