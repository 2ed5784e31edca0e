/* Stand-in for the helper library's reader of an extension description file. The file holds one
 * extension under /config/extension:
 *   <key>, <description><label/><summary/></description>, <company>,
 *   <servers><server><type/><url/><serverThumbprint/>...</server>...</servers>,
 *   <clients><client><type/><url/></client>...</clients>,
 *   <roles><role><name/><privilege/>...</role>...</roles>
 * Other elements (admin e-mails, solution details) are left to the appliance. */
package com.vmware.jvsl.cfg;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Extension;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ExtensionXmlParser {

   private ExtensionXmlParser() {
   }

   public static ExtensionData parse(Document doc) throws ConfigException {
      Element root = doc.getDocumentElement();
      Element ext = root == null ? null : child(root, "extension");
      if (ext == null) {
         throw new ConfigException("No /config/extension element in the extension description");
      }
      String key = text(ext, "key");
      if (key == null || key.isEmpty()) {
         throw new ConfigException("The extension description has no key");
      }

      ExtensionData data = new ExtensionData();
      data.key = key;
      data.company = text(ext, "company");
      Element desc = child(ext, "description");
      data.label = desc == null ? null : text(desc, "label");
      data.summary = desc == null ? null : text(desc, "summary");

      List<Extension.ServerInfo> servers = new ArrayList<>();
      for (Element s : children(child(ext, "servers"), "server")) {
         Extension.ServerInfo info = new Extension.ServerInfo();
         info.setType(text(s, "type"));
         info.setUrl(text(s, "url"));
         info.setServerThumbprint(text(s, "serverThumbprint"));
         info.setCompany(data.company);
         servers.add(info);
      }
      data.servers = servers.toArray(new Extension.ServerInfo[0]);

      List<Extension.ClientInfo> clients = new ArrayList<>();
      for (Element c : children(child(ext, "clients"), "client")) {
         Extension.ClientInfo info = new Extension.ClientInfo();
         info.setType(text(c, "type"));
         info.setUrl(text(c, "url"));
         clients.add(info);
      }
      data.clients = clients.toArray(new Extension.ClientInfo[0]);

      List<AuthorizationManager.Role> roles = new ArrayList<>();
      for (Element r : children(child(ext, "roles"), "role")) {
         AuthorizationManager.Role role = new AuthorizationManager.Role();
         role.setName(text(r, "name"));
         List<String> privileges = new ArrayList<>();
         for (Element p : children(r, "privilege")) {
            privileges.add(p.getTextContent().trim());
         }
         role.setPrivilege(privileges.toArray(new String[0]));
         roles.add(role);
      }
      data.roles = roles.toArray(new AuthorizationManager.Role[0]);
      return data;
   }

   private static Element child(Element parent, String name) {
      List<Element> found = children(parent, name);
      return found.isEmpty() ? null : found.get(0);
   }

   private static List<Element> children(Element parent, String name) {
      List<Element> result = new ArrayList<>();
      if (parent == null) {
         return result;
      }
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node n = nodes.item(i);
         if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
            result.add((Element) n);
         }
      }
      return result;
   }

   private static String text(Element parent, String name) {
      Element e = child(parent, name);
      return e == null ? null : e.getTextContent().trim();
   }

   /** What the extension description says: key, description, servers, clients and roles. */
   public static class ExtensionData {
      private String key;
      private String label;
      private String summary;
      private String company;
      private Extension.ServerInfo[] servers;
      private Extension.ClientInfo[] clients;
      private AuthorizationManager.Role[] roles;

      public String getKey() {
         return key;
      }

      public String getLabel() {
         return label;
      }

      public String getSummary() {
         return summary;
      }

      public Extension.ServerInfo[] getServers() {
         return servers;
      }

      public AuthorizationManager.Role[] getRoleInfo() {
         return roles;
      }

      /** The extension to register, with label and summary taken from the locale resources. */
      public Extension toExtension(ResourceLoader resources) {
         Extension ext = new Extension();
         ext.setKey(key);
         Description description = new Description();
         description.setLabel(resources == null ? label : resources.getString(key + ".label", label));
         description.setSummary(resources == null ? summary : resources.getString(key + ".summary", summary));
         ext.setDescription(description);
         ext.setServer(servers);
         ext.setClient(clients);
         return ext;
      }
   }
}
