/* Stand-in host program (see HostStandIn): the storage-policy service. Serves its service instance
 * (about info, profile, compliance and session managers, placement solver), the session manager
 * (login with a token of the token service delegated to this service's owner, or a holder-of-key
 * token; other calls need a logged-in session), the profile manager over the profiles of the data file ("profiles": id, name,
 * resourceType, category, "datastores" that satisfy it, "default": the default requirement profile
 * of those datastores), the placement solver (a datastore meets a profile requirement when the
 * profile lists it) and the compliance manager (no entity has a profile assigned). */
package com.vmware.vim.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.pbm.AboutInfo;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CapabilityProfileRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.placement.Requirement;
import com.vmware.vim.binding.pbm.auth.SessionManager;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PbmStandIn {
   private static final Logger log = LoggerFactory.getLogger(PbmStandIn.class);

   static final String USER_SESSION = "standin.pbmSession";
   /** Calls that need no login, by method name. */
   private static final Set<String> OPEN_CALLS = new java.util.HashSet<>(Arrays.asList("retrieveContent",
         "loginByToken", "logout"));

   /** One profile of the data file. */
   private static final class Entry {
      String id;
      String name;
      String resourceType;
      String category;
      /** The datastores (ids) that satisfy the profile. */
      final Set<String> datastores = new HashSet<>();
      /** The profile is the default requirement profile of its datastores. */
      boolean isDefault;
   }

   private final Sts sts;
   private final String owner;
   private final String instanceUuid;
   private final Map<String, Entry> profiles = new LinkedHashMap<>();
   /** The datastores (ids) of the data file's inventory. */
   private final Set<String> datastores = new HashSet<>();
   private ServiceInstanceContent content;

   /** owner: the service's solution user (without domain), to whom login tokens must be delegated. */
   PbmStandIn(JsonNode data, Sts sts, String owner, String vcUuid) {
      this.sts = sts;
      this.owner = owner;
      this.instanceUuid = UUID.nameUUIDFromBytes(("pbm:" + vcUuid).getBytes()).toString();
      JsonNode list = data.get("profiles");
      if (list != null) {
         for (JsonNode p : list) {
            Entry e = new Entry();
            e.id = p.path("id").asText();
            e.name = p.path("name").asText(e.id);
            e.resourceType = p.path("resourceType").asText("STORAGE");
            e.category = p.path("category").asText("REQUIREMENT");
            p.path("datastores").forEach(d -> e.datastores.add(d.asText()));
            e.isDefault = p.path("default").asBoolean(false);
            profiles.put(e.id, e);
         }
      }
      for (JsonNode o : data.path("objects")) {
         if ("Datastore".equals(o.path("type").asText())) {
            datastores.add(o.path("id").asText());
         }
      }
   }

   String getOwner() {
      return owner;
   }

   void register(CallPipeline p) {
      content = new ServiceInstanceContent();
      content.aboutInfo = new AboutInfo();
      content.aboutInfo.instanceUuid = instanceUuid;
      content.sessionManager = p.register(SessionManager.class, "SessionManager", new Sessions());
      content.profileManager = p.register(ProfileManager.class, "ProfileManager", new Profiles());
      content.complianceManager = p.register(ComplianceManager.class, "ComplianceManager", new Compliance());
      content.placementSolver = p.register(PlacementSolver.class, "PlacementSolver", new Solver());
      p.register(ServiceInstance.class, "ServiceInstance", new Instance());
      p.setGuard(this::guard);
   }

   private Exception guard(Activation a) {
      String method = a.getMethod() != null ? a.getMethod().getName()
            : a.getRequest() == null ? null : a.getRequest().getMethodName();
      if (method != null && OPEN_CALLS.contains(method)) {
         return null;
      }
      if (a.getSession() != null && a.getSession().getSessionObject(USER_SESSION) != null) {
         return null;
      }
      NotAuthenticated fault = new NotAuthenticated();
      fault.setMessage("The session is not authenticated");
      return fault;
   }

   private static Session session() {
      Activation a = CallPipeline.current();
      return a == null ? null : a.getSession();
   }

   private static final class LoggedIn implements SessionObject {
      @Override
      public void sessionClosed() {
      }
   }

   public final class Instance {
      public ServiceInstanceContent retrieveContent() {
         return content;
      }

      public ServiceInstanceContent getContent() {
         return content;
      }
   }

   public final class Sessions {
      public void loginByToken(String tokenXml) {
         SamlToken token = sts.verify(tokenXml);
         List<SamlToken.TokenDelegate> chain = token == null ? null : token.getDelegationChain();
         // a holder-of-key token is accepted too (a server's administrative login with its own token)
         boolean held = token != null && token.getConfirmationCertificate() != null;
         if (token == null || !held && (chain == null || chain.isEmpty()
               || !owner.equalsIgnoreCase(chain.get(chain.size() - 1).getSubject().getName()))) {
            InvalidLogin fault = new InvalidLogin();
            fault.setMessage("Cannot complete login: no valid token delegated to " + owner);
            throw fault;
         }
         Session s = session();
         if (s != null) {
            s.putSessionObject(USER_SESSION, new LoggedIn());
         }
         log.info("Storage-policy login of {}", token.getSubject().getName());
      }

      public void logout() {
         Session s = session();
         if (s != null && s.getSessionObject(USER_SESSION) != null) {
            s.putSessionObject(USER_SESSION, null);
         }
      }
   }

   public final class Profiles {
      public ProfileId[] queryProfile(ResourceType resourceType, String profileCategory) {
         List<ProfileId> ids = new ArrayList<>();
         for (Entry e : profiles.values()) {
            if ((resourceType == null || resourceType.resourceType == null
                  || resourceType.resourceType.equals(e.resourceType))
                  && (profileCategory == null || profileCategory.equals(e.category))) {
               ids.add(new ProfileId(e.id));
            }
         }
         return ids.toArray(new ProfileId[0]);
      }

      public Profile[] retrieveContent(ProfileId[] profileIds) {
         List<Profile> result = new ArrayList<>();
         for (ProfileId id : profileIds == null ? new ProfileId[0] : profileIds) {
            Entry e = id == null ? null : profiles.get(id.uniqueId);
            if (e == null) {
               throw new InvalidArgument("profileIds");
            }
            CapabilityBasedProfile p = new CapabilityBasedProfile();
            p.profileId = new ProfileId(e.id);
            p.uniqueId = e.id;
            p.name = e.name;
            p.resourceType = new ResourceType(e.resourceType);
            result.add(p);
         }
         return result.toArray(new Profile[0]);
      }

      /** The data file assigns no profile to a VM or disk. */
      public ProfileId[] queryAssociatedProfile(ServerObjectRef entity) {
         return new ProfileId[0];
      }

      /** The default profile that lists the datastore, or null when none does. */
      public ProfileId queryDefaultRequirementProfile(PlacementHub hub) {
         String datastore = datastore(hub);
         for (Entry e : profiles.values()) {
            if (e.isDefault && e.datastores.contains(datastore)) {
               return new ProfileId(e.id);
            }
         }
         return null;
      }
   }

   /** The id of a hub that names a datastore of the inventory; NonExistentHubs otherwise. */
   private String datastore(PlacementHub hub) {
      if (hub == null || !"Datastore".equals(hub.hubType) || !datastores.contains(hub.hubId)) {
         NonExistentHubs fault = new NonExistentHubs();
         fault.setMessage("No such datastore: " + (hub == null ? null : hub.hubType + ":" + hub.hubId));
         throw fault;
      }
      return hub.hubId;
   }

   /** A hub meets a profile requirement when the profile lists its datastore. */
   public final class Solver {
      public CompatibilityResult[] checkRequirements(PlacementHub[] hubs, Object ignored, Requirement[] requirements) {
         List<CompatibilityResult> results = new ArrayList<>();
         for (PlacementHub hub : hubs == null ? new PlacementHub[0] : hubs) {
            String datastore = datastore(hub);
            List<MethodFault> errors = new ArrayList<>();
            for (Requirement r : requirements == null ? new Requirement[0] : requirements) {
               if (!(r instanceof CapabilityProfileRequirement)) {
                  continue;
               }
               ProfileId id = ((CapabilityProfileRequirement) r).profileId;
               Entry e = id == null ? null : profiles.get(id.uniqueId);
               if (e == null) {
                  throw new InvalidArgument("requirements");
               }
               if (!e.datastores.contains(datastore)) {
                  PBMFault error = new PBMFault();
                  error.setMessage("Datastore " + datastore + " does not satisfy profile " + e.name);
                  errors.add(error);
               }
            }
            CompatibilityResult result = new CompatibilityResult();
            result.error = errors.toArray(new MethodFault[0]);
            results.add(result);
         }
         return results.toArray(new CompatibilityResult[0]);
      }
   }

   /** The data file assigns no profile to a VM or disk, so no entity has a compliance result. */
   public final class Compliance {
      public RollupComplianceResult[] fetchRollupComplianceResult(ServerObjectRef[] entities) {
         return new RollupComplianceResult[0];
      }
   }
}
