/*
 * Walks a remote site's VC inventory from the root folder down and turns each datastore found
 * under a datacenter into a RemoteDatastore registered in the shared Inventory. When a
 * StorageProfile is given, it keeps only the datastores that an SPBM placement check finds
 * compatible with that profile. build() starts the recursion in createDatastores, which builds
 * slash-terminated paths with createPath. Each datastore found goes to the compatibility check and
 * then to the public build overload. The inventory, server and optional profile are captured once
 * at construction and used by every call.
 */
package com.vmware.hms.o11n.model.builder;

import com.vmware.hms.o11n.connection.ISpbmServer;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.RemoteDatastore;
import com.vmware.hms.o11n.model.StorageProfile;
import com.vmware.hms.o11n.model.VcRemoteSite;
import com.vmware.hms.o11n.util.ManagedObjectConstants;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CapabilityProfileRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.placement.Requirement;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RemoteDatastore builder. Creates and adds to Inventory all the datastores that exists on a remote VC Site.
 */
public class RemoteDatastoreBuilder {

   private static final Logger _log = LoggerFactory.getLogger(RemoteDatastoreBuilder.class);

   /**
    * When the chosen profile has this id, the check does not use it directly; it looks up the
    * datastore's own default requirement profile and checks against that instead.
    */
   public static final String DS_DEFAULT_POLICY_ID = "dsbrowser.defaultStoragePolicy";
   public static final String DS_DEFAULT_POLICY_LABEL = "Datastore Default";

   private VcRemoteSite remoteSite;
   private Inventory inventory;
   private IVcServer vcServer;
   private StorageProfile storageProfile;

   public RemoteDatastoreBuilder(VcRemoteSite remoteSite) {
      this.remoteSite = remoteSite;
      this.inventory = remoteSite.getInventory();
      this.vcServer = remoteSite.getServer();
      this.storageProfile = null;
   }

   /**
    * Like the one-argument constructor, but datastores are kept only if compatible with profile;
    * passing null keeps every datastore.
    */
   public RemoteDatastoreBuilder(VcRemoteSite remoteSite, StorageProfile profile) {
      this.remoteSite = remoteSite;
      this.inventory = remoteSite.getInventory();
      this.vcServer = remoteSite.getServer();
      this.storageProfile = profile;
   }

   /**
    * Traverses the Server inventory to create and return the list of all {@link RemoteDatastore} instances on this site
    * @return the list of all {@link RemoteDatastore} instances
    */
   public List<RemoteDatastore> build() {
      Folder rootFolder = vcServer.getRootFolder();
      // The root folder's own name starts the path, so with a root named root the top-level path
      // is root/.
      String path = this.createPath("", rootFolder.getName());
      return this.createDatastores(rootFolder, path);
   }

   private List<RemoteDatastore> createDatastores(Folder folder, String parentPath) {
      List<RemoteDatastore> result = new ArrayList<>();
      Datacenter dc;
      String path;
      // Only datacenter and folder children are handled and any other child type is skipped;
      // folders recurse, adding their names to the path.
      for(ManagedObjectReference childEntityMor : folder.getChildEntity()) {
         if(childEntityMor.getType().equals(ManagedObjectConstants.DATACENTER)) {
            dc = vcServer.createStub(Datacenter.class, childEntityMor);
            path = this.createPath(parentPath, dc.getName());
            // Datastores come from the datacenter's datastore list, so each one gets the
            // datacenter's path (for example root/DC1/) rather than a path through datastore
            // folders.
            for (ManagedObjectReference datastoreMoRef: dc.getDatastore()) {
               Datastore datastoreStub = vcServer.createStub(Datastore.class, datastoreMoRef);
               if (this.datastoreIsCompatibleWithProfile(datastoreStub, storageProfile)) {
                  // Besides returning the object, build also adds it to the inventory.
                  result.add(this.build(datastoreMoRef, path, datastoreStub));
                  _log.trace("Datastore retrieved {}", datastoreMoRef.getValue());
               }
            }
         } else if(childEntityMor.getType().equals(ManagedObjectConstants.FOLDER)) {
            Folder childFolder = vcServer.createStub(Folder.class, childEntityMor);
            path = this.createPath(parentPath, childFolder.getName());
            result.addAll(this.createDatastores(childFolder, path));
         }
      }
      return result;
   }

   /**
    * The RemoteDatastore takes the moref value as id, the stub's name, the given path, the moref
    * type and the host of the VC server URI. It is added to the inventory under the
    * RemoteDatastore key before being returned.
    */
   public RemoteDatastore build(ManagedObjectReference datastoreMoRef, String parentPath, Datastore datastore) {
      String vcUriHost = vcServer.getServerUri().getHost();
      RemoteDatastore result = new RemoteDatastore(datastoreMoRef.getValue(), datastore.getName(), parentPath,
         datastoreMoRef.getType(), vcUriHost, inventory, remoteSite.getDeployment());
      inventory.addToInventory("RemoteDatastore", result);
      return result;
   }

   private String createPath(String parentPath, String childFolderName) {
      // String.valueOf turns a null parent into the text null. For example, createPath(root/, DC1)
      // gives root/DC1/, so every path ends with a slash.
      return new StringBuilder(String.valueOf(parentPath)).append(childFolderName).append("/").toString();
   }

   /**
    * Checks if the {@link Datastore} is compatible with the {@link StorageProfile} given
    * @param datastore the datastore to test
    * @param storageProfile the StorageProfile to check against
    * @return true if the datastore matches the requirements of the StorageProfile
    */
   private boolean datastoreIsCompatibleWithProfile(Datastore datastore, StorageProfile storageProfile) {
      if (storageProfile == null) {
         return true;
      }
      // The hub identifies the datastore by its moref type and value, for both the default-profile
      // lookup and the requirement check.
      PlacementHub hub = new PlacementHub(datastore._getRef().getType(), datastore._getRef().getValue());
      // Checking for requirements compliance
      ISpbmServer spbmServer = storageProfile.getDeployment().createSpbmServer(vcServer);
      ManagedObjectReference placementSolverRef = spbmServer.getServiceInstance().getContent().getPlacementSolver();
      PlacementSolver placementSolver = spbmServer.
         createStub(PlacementSolver.class, placementSolverRef);

      CapabilityProfileRequirement requirement = new CapabilityProfileRequirement();

      // In case our selected storage profile is the default one, we need to get the profile id of the actual storage
      // profile stored on the datastore and check with it (if null, then we have to select true for sure, since it is compatible with its default profile).
      if (DS_DEFAULT_POLICY_ID.equals(storageProfile.getId())) {
         // When the lookup fails with a fault, getDefaultProfileId logs it and throws; such
         // datastores are reported incompatible.
         try {
            requirement.profileId = this.getDefaultProfileId(hub, spbmServer.getProfileManager());
         } catch (IllegalStateException e) {
            return false;
         }
         if (requirement.profileId == null) {
            _log.trace("Datastore {} is compatible with the default storage profile", datastore.getName());
            return true;
         }
      } else {
         requirement.profileId = new ProfileId(storageProfile.getId());
      }

      CompatibilityResult[] result;
      try {
         // One hub and one requirement are checked, with null as the second argument. Any
         // exception is logged and the datastore counts as incompatible, so it is left out.
         result = placementSolver.checkRequirements(new PlacementHub[]{hub}, null, new Requirement[]{requirement});
      } catch (Exception e) {
         _log.error("Internal error while checking for policy compliance", e);
         return false;
      }

      // Only errors on the first result count: an empty result array, or a first result with null
      // or empty errors, means compatible.
      if (result.length > 0 && result[0].getError() != null && result[0].getError().length > 0) {   // not compatible
         _log.trace("Datastore {} is NOT compatible with the chosen storage profile {}", datastore.getName(), storageProfile.getName());
         return false;
      }
      _log.trace("Datastore {} is compatible with the chosen storage profile {}", datastore.getName(), storageProfile.getName());
      return true;
   }

   /**
    * Get the ID of the datastore default profile. If null, the datastore is compatible with its own default profile.
    * @param hub the Datastore
    * @param profileManager the ProfileManager
    * @return the ID of the datastore default Profile, or null if there's not a profile associated to it
    */
   private ProfileId getDefaultProfileId(PlacementHub hub, ProfileManager profileManager) {
      ProfileId defaultProfileId = null;
      try {
         // NonExistentHubs and PBMFault are logged and rethrown as IllegalStateException, so they
         // are not mistaken for a datastore with no default profile.
         defaultProfileId = profileManager.queryDefaultRequirementProfile(hub);
      } catch (NonExistentHubs nonExistentHubs) {
         _log.error("Hub does not exist", nonExistentHubs);
         throw new IllegalStateException(nonExistentHubs);
      } catch (PBMFault pbmFault) {
         _log.error("Internal error while getting the defaultProfileId", pbmFault);
         throw new IllegalStateException(pbmFault);
      }
      return defaultProfileId;
   }
}
