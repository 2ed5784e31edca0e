/* Stand-in host program (see HostStandIn): the SSO administration service. It publishes the token
 * service's signing certificate and keeps the local solution users (with their certificates), groups
 * and roles in memory. Changes need a valid token of the administrator (the user the program was
 * started with); a solution user may also delete itself. */
package com.vmware.vim.standin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.DomainManagementService;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.GroupDetails;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.admin.SolutionDetails;
import com.vmware.vim.binding.sso.admin.SolutionUser;
import com.vmware.vim.binding.sso.fault.InvalidPrincipalFault;
import com.vmware.vim.binding.sso.fault.NoPermission;
import com.vmware.vim.binding.sso.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.Activation;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SsoAdminStandIn implements Sts.SolutionUsers {
   private static final Logger log = LoggerFactory.getLogger(SsoAdminStandIn.class);

   private final Sts sts;
   /**
    * Solution users, groups, memberships and roles exist only in memory and are lost when the
    * program stops, unlike the real SSO service, which stores its principals.
    */
   private final Map<String, SolutionDetails> solutionUsers = new LinkedHashMap<>();
   private final Map<String, GroupDetails> groups = new LinkedHashMap<>();
   private final Map<String, Set<String>> members = new LinkedHashMap<>();
   private final Map<String, String> roles = new LinkedHashMap<>();
   private ServiceContent content;

   SsoAdminStandIn(Sts sts, String adminUser) {
      this.sts = sts;
      roles.put(adminUser, RoleManagementService.Role.Administrator.name());
   }

   void register(CallPipeline p) {
      content = new ServiceContent();
      content.principalManagementService = p.register(PrincipalManagementService.class, "principalManagementService",
            new Principals());
      content.principalDiscoveryService = p.register(PrincipalDiscoveryService.class, "principalDiscoveryService",
            new Discovery());
      content.domainManagementService = p.register(DomainManagementService.class, "domainManagementService",
            new Domains());
      content.roleManagementService = p.register(RoleManagementService.class, "roleManagementService", new Roles());
      content.configurationManagementService = p.register(ConfigurationManagementService.class,
            "configurationManagementService", new Configuration());
      p.register(ServiceInstance.class, "SsoAdminServiceInstance", new Instance());
   }

   @Override
   public synchronized String findByCertificate(X509Certificate cert) {
      String encoded = encode(cert);
      for (Map.Entry<String, SolutionDetails> e : solutionUsers.entrySet()) {
         if (e.getValue().certificate != null && encoded.equals(strip(e.getValue().certificate))) {
            return e.getKey();
         }
      }
      return null;
   }

   private static String strip(String pem) {
      return pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
   }

   private static String encode(X509Certificate cert) {
      try {
         return Base64.getEncoder().encodeToString(cert.getEncoded());
      } catch (CertificateEncodingException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /** The subject of the token the current call is signed with; NotAuthenticated when there is none. */
   private String caller() {
      Activation a = CallPipeline.current();
      SamlToken token = a == null || a.getRequest() == null ? null : sts.verify(a.getRequest().getSamlToken());
      if (token == null) {
         NotAuthenticated fault = new NotAuthenticated();
         fault.setMessage("The call needs a valid token");
         throw fault;
      }
      return token.getSubject().getName() + "@" + token.getSubject().getDomain();
   }

   /** Adds the service account as a local principal (no certificate); false when the name is taken. */
   synchronized boolean addServiceAccount(String name, String description) {
      if (solutionUsers.containsKey(name) || groups.containsKey(name)) {
         return false;
      }
      SolutionDetails details = new SolutionDetails();
      details.description = description;
      solutionUsers.put(name, details);
      return true;
   }

   /** Removes the service account's principal and its memberships; false when there is none. */
   synchronized boolean removeServiceAccount(String name) {
      SolutionDetails d = solutionUsers.get(name);
      if (d == null || d.certificate != null) {
         return false;
      }
      solutionUsers.remove(name);
      roles.remove(name);
      roles.remove(name + "#wstrust");
      for (Set<String> m : members.values()) {
         m.remove(name);
      }
      return true;
   }

   /** The names of the local solution users and service accounts. */
   synchronized Set<String> principalNames() {
      return new LinkedHashSet<>(solutionUsers.keySet());
   }

   String requireAdmin() {
      String caller = caller();
      if (!sts.isAdmin(caller)) {
         NoPermission fault = new NoPermission();
         fault.setMessage(caller + " is not an administrator");
         throw fault;
      }
      return caller;
   }

   private PrincipalId principal(String name) {
      return new PrincipalId(name, sts.getDomain());
   }

   public final class Instance {
      public ServiceContent retrieveServiceContent() {
         return content;
      }
   }

   public final class Configuration {
      public String[] getIssuersCertificates() {
         return new String[] { encode(sts.getSigningCertificate()) };
      }
   }

   public final class Domains {
      public String getSystemDomainName() {
         return sts.getDomain();
      }
   }

   public final class Principals {
      public PrincipalId createLocalSolutionUser(String userName, SolutionDetails details) {
         requireAdmin();
         if (userName == null || details == null || details.certificate == null) {
            throw new InvalidArgument("details");
         }
         Sts.cert(details.certificate);
         synchronized (SsoAdminStandIn.this) {
            if (solutionUsers.containsKey(userName) || groups.containsKey(userName)) {
               AlreadyExists fault = new AlreadyExists();
               fault.setMessage("Principal " + userName + " exists");
               throw fault;
            }
            solutionUsers.put(userName, details);
         }
         log.info("Solution user {} created", userName);
         return principal(userName);
      }

      public PrincipalId updateLocalSolutionUserDetails(String userName, SolutionDetails details) {
         requireAdmin();
         synchronized (SsoAdminStandIn.this) {
            if (!solutionUsers.containsKey(userName)) {
               InvalidPrincipalFault fault = new InvalidPrincipalFault();
               fault.setMessage("No solution user " + userName);
               throw fault;
            }
            solutionUsers.put(userName, details);
         }
         return principal(userName);
      }

      public void deleteLocalPrincipal(String principalName) {
         String caller = caller();
         if (!sts.isAdmin(caller) && !caller.equalsIgnoreCase(principalName + "@" + sts.getDomain())) {
            NoPermission fault = new NoPermission();
            fault.setMessage(caller + " may not delete " + principalName);
            throw fault;
         }
         synchronized (SsoAdminStandIn.this) {
            boolean removed = solutionUsers.remove(principalName) != null;
            removed |= groups.remove(principalName) != null;
            members.remove(principalName);
            roles.remove(principalName);
            for (Set<String> m : members.values()) {
               m.remove(principalName);
            }
            if (!removed) {
               throw new InvalidArgument("principalName");
            }
         }
         log.info("Principal {} deleted", principalName);
      }

      public PrincipalId createLocalGroup(String groupName, GroupDetails details) {
         requireAdmin();
         synchronized (SsoAdminStandIn.this) {
            if (groups.containsKey(groupName) || solutionUsers.containsKey(groupName)) {
               InvalidPrincipalFault fault = new InvalidPrincipalFault();
               fault.setMessage("Principal " + groupName + " exists");
               throw fault;
            }
            groups.put(groupName, details);
            members.put(groupName, new LinkedHashSet<>());
         }
         return principal(groupName);
      }

      public boolean addUserToLocalGroup(PrincipalId user, String groupName) {
         requireAdmin();
         synchronized (SsoAdminStandIn.this) {
            Set<String> m = members.get(groupName);
            if (m == null) {
               throw new InvalidArgument("groupName");
            }
            return m.add(user.getName());
         }
      }
   }

   public final class Discovery {
      public SolutionUser[] findSolutionUsers(String searchString, int limit) {
         List<SolutionUser> result = new ArrayList<>();
         synchronized (SsoAdminStandIn.this) {
            for (Map.Entry<String, SolutionDetails> e : solutionUsers.entrySet()) {
               if ((searchString == null || e.getKey().toLowerCase().contains(searchString.toLowerCase()))
                     && (limit <= 0 || result.size() < limit)) {
                  SolutionUser u = new SolutionUser();
                  u.id = principal(e.getKey());
                  u.details = e.getValue();
                  result.add(u);
               }
            }
         }
         return result.toArray(new SolutionUser[0]);
      }

      public Group[] findDirectParentGroups(PrincipalId principal) {
         List<Group> result = new ArrayList<>();
         synchronized (SsoAdminStandIn.this) {
            for (Map.Entry<String, Set<String>> e : members.entrySet()) {
               if (principal != null && e.getValue().contains(principal.getName())) {
                  result.add(group(e.getKey()));
               }
            }
         }
         return result.toArray(new Group[0]);
      }

      public PrincipalDiscoveryService.SearchResult find(PrincipalDiscoveryService.SearchCriteria criteria, int limit) {
         // Only the search string is used and the criteria's domain is ignored. The result never
         // contains person users, only solution users, service accounts and groups.
         String s = criteria == null ? null : criteria.searchString;
         PrincipalDiscoveryService.SearchResult r = new PrincipalDiscoveryService.SearchResult();
         r.solutionUsers = findSolutionUsers(s, limit);
         List<Group> found = new ArrayList<>();
         synchronized (SsoAdminStandIn.this) {
            for (String g : groups.keySet()) {
               if ((s == null || g.toLowerCase().contains(s.toLowerCase())) && (limit <= 0 || found.size() < limit)) {
                  found.add(group(g));
               }
            }
         }
         r.groups = found.toArray(new Group[0]);
         return r;
      }

      private Group group(String name) {
         Group g = new Group();
         g.id = principal(name);
         g.details = groups.get(name);
         return g;
      }
   }

   public final class Roles {
      public boolean setRole(PrincipalId principal, String role) {
         requireAdmin();
         if (role == null || Arrays.stream(RoleManagementService.Role.values()).noneMatch(r -> r.name().equals(role))) {
            throw new InvalidArgument("role");
         }
         synchronized (SsoAdminStandIn.this) {
            return !role.equals(roles.put(principal.getName(), role));
         }
      }

      public boolean grantWSTrustRole(PrincipalId principal, String role) {
         requireAdmin();
         synchronized (SsoAdminStandIn.this) {
            return !role.equals(roles.put(principal.getName() + "#wstrust", role));
         }
      }
   }
}
