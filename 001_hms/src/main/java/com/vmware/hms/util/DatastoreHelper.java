/*
 * Static helpers that read datastore state from VC, resolve PBM storage policies, create and
 * delete folders and namespace directories, and find the backing object uuids of disks on vSAN
 * datastores. Most calls build a fresh stub from a VcServerView and a datastore moId each time, so
 * the only state carried across calls is a short-lived DatastoreContext snapshot and the
 * caller-owned folderLinksMap. That map links a formatted "[datastore] root" path to the directory
 * name actually created or found for it. Folder creation runs ensureFolderExist, then
 * ensureRootFolderExists, then createRootDirectory, which picks the file manager or the datastore
 * namespace manager from the datastore's top-level-directory capability. Disk uuid lookup groups
 * disks by destination datastore, then either reads vsan extents through the datastore browser or
 * queries each host's vSAN internal system and matches object paths.
 */
package com.vmware.hms.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.is.tag.TagGateway;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.FailedResolvingStoragePolicyEvent;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.utils.DatastoreFinder;
import com.vmware.hms.replication.utils.DiskInfo;
import com.vmware.jvsl.sessions.net.PbmConnectionContext;
import com.vmware.jvsl.sessions.net.PbmServer;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.sessions.net.ServerRegistry;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.fault.FileSearchFault;
import com.vmware.vim.binding.hms.fault.datastore.DatastoreInMaintenanceMode;
import com.vmware.vim.binding.hms.fault.datastore.DatastoreNotFound;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.version.version2;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.fault.CannotCreateFile;
import com.vmware.vim.binding.vim.fault.FileAlreadyExists;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.VsanInternalSystem;
import com.vmware.vim.binding.vim.host.VsanSystem;
import com.vmware.vim.binding.vim.vsan.host.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains helper functions for working with datastores
 */
public class DatastoreHelper {

   /**
    * All helpers log through one named logger rather than a class-based one, so log configuration
    * must target that name.
    */
   private static final Logger log = LoggerFactory.getLogger("hms.util.datastore");

   /**
    * Sentinel moId: getUuid and getDatacenter return null without contacting VC when a reference
    * carries exactly this value.
    */
   public static final String FAKE_DS_MOID  = "_$FAKE_DS_MOID$_";

   /**
    * WSDL type name of the Datastore managed object, computed once at class load; resolvePolicy
    * passes it to PlacementHub so PBM knows the hub refers to a datastore.
    */
   public static final String DATASTORE_WSDL_NAME;
   static {
      VmodlTypeMap vmodlTypes = VmodlTypeMap.Factory.getTypeMap();
      VmodlType dsVmodlType = vmodlTypes.getVmodlType(Datastore.class);
      DATASTORE_WSDL_NAME = dsVmodlType.getWsdlName();
   }

   /**
    * Simple wrapper to hold few datastore related data elements
    */
   public static class DatastoreContext {
      /**
       * Type strings as returned by Datastore.Summary.getType; the comparisons below are exact and
       * case-sensitive, which is why "vsan" is lower case while "VVOL" is upper case.
       */
      public static final String DATASTORE_VSAN_TYPE = "vsan";
      public static final String DATASTORE_VVOL_TYPE = "VVOL";
      public static final String DATASTORE_VMFS_TYPE = "VMFS";
      public static final String DATASTORE_VSAN_DIRECT_TYPE = "vsanD";

      /**
       * moId, info and capabilities are fetched once in getDatastoreContext and never refreshed,
       * so they describe the datastore only as it was at that moment.
       */
      public final String moId;
      public final Datastore.Info info;
      public final Datastore.Capability capabilities;
      /**
       * The stub is kept so the summary can be fetched on demand; summary stays null until
       * isVsanDatastore or isVvolDatastore first runs, and getNamespaceObjectId reads the field
       * directly right after such a call.
       */
      Datastore ds;
      Datastore.Summary summary;

      public DatastoreContext(String moId, Datastore.Info info, Datastore.Capability capabilities, Datastore ds) {
         this.moId = moId;
         this.info = info;
         this.capabilities = capabilities;
         this.ds = ds;
      }

      /**
       * Whichever type check runs first pays for one remote getSummary call; the stored summary
       * then serves every later check on the same context.
       */
      public boolean isVsanDatastore() {
         if (summary == null) {
            summary = ds.getSummary();
         }
         return isVsanDatastore(summary);
      }

      public boolean isVvolDatastore() {
         if (summary == null) {
            summary = ds.getSummary();
         }
         return isVvolDatastore(summary);
      }

      /**
       * The static variants let callers that already hold a Summary test the type without a
       * context; a null type string gives false because the constant is the receiver of equals.
       */
      public static boolean isVsanDatastore(Datastore.Summary summary) {
         return DATASTORE_VSAN_TYPE.equals(summary.getType());
      }

      public static boolean isVvolDatastore(Datastore.Summary summary) {
         return DATASTORE_VVOL_TYPE.equals(summary.getType());
      }
   }

   /**
    * Gets the DatastoreContext instance for a specified datastore moId.
    * Note that this is a snapshot only of the current datastore info, which could change.  Use this for queries
    * and not in any caching or other persisted state.  If the download fails, DatastoreNotFound will be thrown to the
    * caller.
    * @param vc VcServerView
    * @param datastoreMoId String
    * @return instance of {@link DatastoreContext}
    */
   public static DatastoreContext getDatastoreContext(VcServerView vc, String datastoreMoId) {
      // BEWARE!!  Caching of any data should never be done!!
      Datastore ds = (Datastore) vc.createStub(Datastore.class, new MoRef(Datastore.class, datastoreMoId));
      try {
         // Two separate remote property reads; either can raise ManagedObjectNotFound if the
         // datastore is gone, which is turned into the HMS DatastoreNotFound fault carrying the
         // moId.
         Datastore.Capability dsCaps = ds.getCapability();
         Datastore.Info dsInfo = ds.getInfo();

         return new DatastoreContext(datastoreMoId, dsInfo, dsCaps, ds);
      } catch (ManagedObjectNotFound monf) {
         log.error("Datastore not found: " + ds._getRef().getValue());
         throw new DatastoreNotFound(monf.getMessage(), ds._getRef().getValue());
      }
   }

   /**
    * Retrieves the datastore UUID from VC (requires an API call).
    * @param vcView VcServerView
    * @param datastoreRef datastore reference instance
    * @return String UUID
    */
   public static String getUuid(VcServerView vcView, ManagedObjectReference datastoreRef) {
      // The sentinel moId never reaches VC, so callers of this overload must accept a null uuid
      // for it.
      if (FAKE_DS_MOID.equals(datastoreRef.getValue())){
         return null;
      }

      // Only a stub is created here; the remote call happens inside getUuid(Datastore).
      Datastore datastore = (Datastore)vcView.createStub(Datastore.class, datastoreRef);

      return getUuid(datastore);
   }

   /**
    * Retrieves the datastore UUID from VC (requires an API call).
    * @param datastore - Datastore vim object
    * @return datastore UUID
    */
   public static String getUuid(Datastore datastore) {
      String uuid = null;
      Datastore.HostMount[] hostMounts = null;
      // Reading the host mounts is the only remote call: a missing datastore becomes
      // DatastoreNotFound, and any other failure becomes a generic HMS runtime fault with the
      // original exception attached.
      try {
         hostMounts = datastore.getHost();
      } catch (ManagedObjectNotFound moNotFound) {
         log.error("Datastore not found: " + datastore._getRef().getValue());
			throw new DatastoreNotFound(moNotFound.getMessage(), datastore._getRef().getValue());
		} catch (Exception e) {
			log.error("Error while getting host mounts for datastore: " + datastore._getRef().getValue() , e);
			throw FaultFactory.newHmsRuntimeFault("Error while getting host mounts for datastore:" +
					datastore._getRef().getValue() ,
					e);
		}

      // Only the first host mount's path is used; for example a mount path "/vmfs/volumes/abc"
      // yields "abc" through extractUuidFromMountPath.
      MountInfo mountInfo = hostMounts[0].getMountInfo();
      String mountPath = mountInfo.getPath();
      uuid = extractUuidFromMountPath(mountPath);

      return uuid;
   }

   public static ManagedObjectReference getDatacenter(VcServerView vc, String datastoreMoId) {
      // Same sentinel rule as getUuid; any other moId is wrapped in a Datastore MoRef and handed
      // to ManagedEntityHelper.
      if (FAKE_DS_MOID.equals(datastoreMoId))
         return null;

      return ManagedEntityHelper.getDatacenter(vc, new MoRef(Datastore.class, datastoreMoId));
   }

   /**
    *  Given a datastore URL, the method extracts the Datastore UUID.
    * @param url String
    * @return String UUID
    */
   public static String extractUuidFromUrl(String url) {
      // The datastore URL is: "ds:///vmfs/volumes/UUID_GUID/"
      String[] tokens = url.split("/");
      return tokens[tokens.length - 1];
   }

   /**
    * Given a datastore mount path, the method extracts the Datastore UUID.
    * @param mountPath String
    * @return String Datastore UUID
    */
   public static String extractUuidFromMountPath(String mountPath) {
      // The datastore mount path is: /vmfs/volumes/UUID_GUID
      int lastSlashPos = mountPath.lastIndexOf('/');

      // Rejects both a path without any slash and one ending in a slash, since either leaves
      // nothing after the last slash; "/vmfs/volumes/abc/" fails here while "/vmfs/volumes/abc"
      // returns "abc".
      if (lastSlashPos == -1 || lastSlashPos + 1 == mountPath.length()) {
         String errorMsg = "Unable to extract datastore UUID from datastore mount path (" + mountPath + ").";
         log.error(errorMsg);
         throw FaultFactory.newHmsRuntimeFault(errorMsg);
      }

      return mountPath.substring(lastSlashPos + 1);
   }

   /**
    * Result of resolvePolicy: the unique id of the profile actually used, which is the datastore
    * default when no profile was requested, and the policy content as a string, later handed to
    * the namespace manager by createRootDirectory.
    */
   public static class PBMPolicyInfo {
      public final String policyId;
      public final String policyContent;
      public PBMPolicyInfo(String policyId, String policyContent) {
         this.policyId = policyId;
         this.policyContent = policyContent;
      }
   }

   /**
    * Resolve PBM policy over datastore by (optional) profile UUID.
    * @param servers instance of type {@link ServerRegistry}
    * @param datastoreMoId datastore management object id
    * @param profileId
    * @return PBMPolicyInfo
    * @throws InvalidArgument
    * @throws PBMFault
    * @throws InterruptedException
    * @throws ExecutionException
    */
   public static PBMPolicyInfo resolvePolicy(ServerRegistry servers, String datastoreMoId, String profileId)
         throws InvalidArgument, PBMFault, InterruptedException, ExecutionException {

      // The local PBM server's admin view supplies the profile manager; the placement hub names
      // the target datastore by WSDL type and moId for both the default-profile query and content
      // retrieval.
      PbmServer pbm = servers.getLocalPbmServer();
      PbmServerView pbmView = (PbmServerView) pbm.getAdminView();
      ProfileManager pbmPm = pbmView.getPbmProfileManager();
      PlacementHub pbmHub = new PlacementHub(DATASTORE_WSDL_NAME, datastoreMoId);

      // Retrieve storage policy if profile ID exists
      ProfileId pbmProfileId = null;
      if (profileId != null) {
         pbmProfileId = new ProfileId(profileId);
      } else {
         // No profile ID given: fall back to the datastore's default profile,
         // provided the PBM connection is compatible with VMODL version2
         VmodlVersion requiredVersion = VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version2.class);
         // The default-profile query is only tried when the live PBM connection version is
         // compatible with version2; otherwise a warning is logged and the method ends up
         // returning null.
         VmodlVersion connectionVersion = ((PbmConnectionContext)pbmView.getConnectionContext()).getVersion();

         if (connectionVersion.isCompatible(requiredVersion)) {
            ProfileId defaultProfileId = pbmPm.queryDefaultRequirementProfile(pbmHub);
            if (defaultProfileId != null) {
               pbmProfileId = defaultProfileId;
               log.info("No profile ID specified, using default profile '" + pbmProfileId.getUniqueId() + "' for datastore " + datastoreMoId);
            }
         } else {
            log.warn("Unsupported PBM VMODL version at " + pbm.getAddress());
         }

      }

      // Null here means no profile was given and no default could be found or queried, so callers
      // receive null rather than an exception.
      if (pbmProfileId == null) {
         return null;
      }

      // Resolve actual policy
      String policy = pbmPm.retrieveContentAsString(pbmProfileId, pbmHub, /*no PlacementRequirement*/null);

      return new PBMPolicyInfo(pbmProfileId.getUniqueId(), policy);
   }

   /**
    * Resolves existing PBM storage policies.
    * If resolving fails posts {@link FailedResolvingStoragePolicyEvent} and logs error.
    * @param servers instance of type {@link ServerRegistry}
    * @param datastoreMoId datastore management object id
    * @param profileId String
    * @return instance of type {@link PBMPolicyInfo}
    */
   public static PBMPolicyInfo resolvePolicyNoThrow(ServerRegistry servers, String datastoreMoId, String profileId) {
      // Never throws: any failure of resolvePolicy is logged and null is returned, the same value
      // as for no applicable policy, so callers cannot tell the two cases apart.
      PBMPolicyInfo policy = null;

      try {
         policy = resolvePolicy(servers, datastoreMoId, profileId);
      } catch (Exception e) {
         log.error("Failed to retrieve storage policy for datastore " + datastoreMoId + " with profileId " + profileId, e);

         // A FailedResolvingStoragePolicyEvent tied to the datastore is posted through the local
         // VC admin view; a failure to post is only logged, so the method still returns null.
         FailedResolvingStoragePolicyEvent event = new FailedResolvingStoragePolicyEvent(profileId, datastoreMoId);
         event.setManagedObject(new MoRef(Datastore.class, datastoreMoId));
         try {
            VcServer vcServer = servers.getLocalVcServer();
            VcServerView adminView = (VcServerView) vcServer.getAdminView();
            EventPoster.getInstance().postEvent(adminView, event);
         } catch (Exception e2) {
            log.error("Failed posting event", e2);
         }
      }

      return policy;
   }

   /**
    * Retrieve the maintenance mode from datastore summary
    * @param vcServerView {@link VcServerView}
    * @param datastoreMoId datastore management object id
    * @return String maintenance mode
    */
   public static String getMaintenanceMode(VcServerView vcServerView, String datastoreMoId) {
      // Every call builds a new stub and reads the whole summary remotely, so
      // datastoreMaintenanceModeCheck always sees the current mode.
      ManagedObjectReference dsRef = new MoRef(Datastore.class, datastoreMoId);
      Datastore ds = (Datastore) vcServerView.createStub(Datastore.class, dsRef);
      try {
         Datastore.Summary summary = ds.getSummary();
         return summary.getMaintenanceMode();
      } catch (ManagedObjectNotFound monf) {
         log.error("Datastore not found: " + ds._getRef().getValue());
         throw new DatastoreNotFound(monf.getMessage(), ds._getRef().getValue());
      }
   }

   /**
    * Retrieve the type of datastore from datastore summary
    * @param vcServerView VcServerView
    * @param datastoreMoId datastore management object id
    * @return String datastore type
    */
   public static String getType(VcServerView vcServerView, String datastoreMoId) {
      // Same pattern as getMaintenanceMode; the raw type string returned can be compared with the
      // DatastoreContext type constants.
      ManagedObjectReference dsRef = new MoRef(Datastore.class, datastoreMoId);
      Datastore ds = (Datastore) vcServerView.createStub(Datastore.class, dsRef);
      try {
         Datastore.Summary summary = ds.getSummary();
         return summary.getType();
      } catch (ManagedObjectNotFound monf) {
         log.error("Datastore not found: " + ds._getRef().getValue());
         throw new DatastoreNotFound(monf.getMessage(), ds._getRef().getValue());
      }
   }

   /**
    * Checks whether maintenance mode is set to proper state
    * Throws exception if datastore is in maintenance mode or is entering maintenance mode.
    * @param datastoreMoId datastore management object id
    * @param vcServerView {@link VcServerView}
    * @param datastoreInfoMap {@link DatastoreInfoMap}
    */
   public static void datastoreMaintenanceModeCheck(String datastoreMoId, VcServerView vcServerView,  DatastoreInfoMap datastoreInfoMap) {
      // The mode is read fresh from VC as a string and mapped onto the MaintenanceModeState enum;
      // a string with no matching constant is reported as InvalidArgument on "maintenanceMode".
      String maintenanceModeAsString = getMaintenanceMode(vcServerView, datastoreMoId);
      Datastore.Summary.MaintenanceModeState state = null;
      try {
         // convert str maintenance mode to enum value
         state = Datastore.Summary.MaintenanceModeState.valueOf(maintenanceModeAsString);
      } catch (IllegalArgumentException e) {
         String msg = "Invalid maintenance mode for datastore " + datastoreMoId + " : " + maintenanceModeAsString;
         log.error(msg);
         throw new InvalidArgument("maintenanceMode");
      }

      // Only inMaintenance and enteringMaintenance block the datastore; any other state returns
      // silently.
      if (state != Datastore.Summary.MaintenanceModeState.inMaintenance &&
            state != Datastore.Summary.MaintenanceModeState.enteringMaintenance) {
         return;
      }

      // throw exception in case of  inMaintenance or enteringMaintenance

      String datastoreUuid = datastoreInfoMap.getDatastoreUuid(datastoreMoId);
      // Uuid and name come from DatastoreInfoMap rather than VC; when the name is unknown the path
      // placed in the fault is just "[]", otherwise something like "[ds1]".
      ManagedObjectNameAndReference dsNameAndRef =  datastoreInfoMap.getDatastoreMoNameAndReference(datastoreUuid);
      StringBuilder datastorePath = new StringBuilder("[");
      if (dsNameAndRef != null) {
         datastorePath.append(dsNameAndRef.getName());
      }
      datastorePath.append("]");
      String msg = "Datastore " + datastoreMoId + " is in maintenance mode: " + maintenanceModeAsString + " and cannot be replication datastore target.";
      log.error(msg);
      // The fault carries the uuid, bracketed path, moId and raw mode string so callers can report
      // exactly which datastore was rejected and why.
      throw new DatastoreInMaintenanceMode(msg, datastoreUuid, datastorePath.toString(), datastoreMoId, maintenanceModeAsString);
   }

   /**
    * Ensures that a folder will exist with specifed name
    * using given datastore, storage policy
    * @param datastoreMoid
    * @param folder
    * @param folderLinksMap
    * @param profileId
    * @param serverRegistry
    * @param vcServerView
    * @param datastoreInfoMap
    * @param generateTopLevelDirectoryName
    * @return String
    * @throws Exception
    */
   public static String ensureFolderExist(String datastoreMoid, String folder, Map<String, String> folderLinksMap,
         ProfileId profileId, ServerRegistryHms serverRegistry, VcServerView vcServerView, DatastoreInfoMap datastoreInfoMap, boolean generateTopLevelDirectoryName) throws Exception {
      // The policy is resolved without throwing; if PBM fails or no profile applies, folder
      // creation proceeds with a null policy.
      String profileUuid = profileId != null ? profileId.getUniqueId() : null;
      PBMPolicyInfo policyInfo = resolvePolicyNoThrow(serverRegistry, datastoreMoid, profileUuid);
      String policy = policyInfo != null ? policyInfo.policyContent : null;
      // The context snapshot supplies the datastore name for path formatting and the capability
      // that decides how the root folder is created.
      DatastoreContext dsCtx = getDatastoreContext(vcServerView, datastoreMoid);

      // First the root directory is created or linked, which may replace the first path segment
      // with a namespace name; only then is the full path beneath it created.
      String resultingFolder =
            ensureRootFolderExists(
                  dsCtx,
                  folder,
                  folderLinksMap,
                  policy,
                  vcServerView,
                  generateTopLevelDirectoryName);

      String diskFolderPath = PathHelper.formatDatastorePath(dsCtx.info.name, resultingFolder, null);
      // Create destination folder if it doesn't exists
      ManagedObjectReference dcRef = datastoreInfoMap.getParentDatacenter(datastoreMoid);
      // The FileManager moRef comes from the service instance content of this VC connection.
      ManagedObjectReference fileMgrRef = ((VcConnectionContext) vcServerView.getConnectionContext()).getSic().getFileManager();

      FileManager fileManager = (FileManager) vcServerView.createStub(FileManager.class, fileMgrRef);

      // makeDirectory runs with createParentDirectories true so every intermediate folder under
      // the resolved root is created; an existing folder is not an error, so repeated calls for
      // the same path succeed.
      try {
         fileManager.makeDirectory(diskFolderPath, dcRef, true);
      } catch (FileAlreadyExists exists) {
      }

      // Callers must use this returned path, not the input folder, for later file operations,
      // because the root segment may have been replaced.
      return resultingFolder;
   }

   /**
    * Replaces the friendly name of the root directory in the path with its namespace object id
    * if the datastore is a vSAN or VVOL datastore
    * @param datastoreMoid
    * @param path
    * @param folderLinksMap
    * @param vcServerView
    * @return String path
    */
   public static String replaceRootDirFriendlyNameInPath(String datastoreMoid, String path, Map<String, String> folderLinksMap, VcServerView vcServerView) {
      // Only vSAN and VVOL datastores are rewritten; for every other type the path comes back
      // untouched and folderLinksMap is not touched.
      DatastoreContext dsCtx = getDatastoreContext(vcServerView, datastoreMoid);

      if (!dsCtx.isVsanDatastore() && !dsCtx.isVvolDatastore()) {
         return path;
      }

      String[] directories = splitPath(path);
      String rootDirectory = getRootDirectoryFromPath(directories);

      String newRootDirectory = null;
      String diskFolderPath = null;
      // folderLinksMap is optional here: when present it is consulted first, keyed like "[dsName]
      // root", and then updated with the resolved id so later calls skip the VC lookup.
      if (folderLinksMap != null) {
         diskFolderPath = PathHelper.formatDatastorePath(dsCtx.info.name, rootDirectory, null);
         String existingLinkedFolder = folderLinksMap.get(diskFolderPath);
         if (existingLinkedFolder != null) {
            newRootDirectory = existingLinkedFolder;
         }
      }

      if (newRootDirectory == null) {
         // getNamespaceObjectId fetches the context and checks the type again before converting
         // the friendly root name; a null result leaves the path unchanged in
         // replaceRootDirInPath.
         newRootDirectory = getNamespaceObjectId(rootDirectory, datastoreMoid, vcServerView);
         if (folderLinksMap != null && diskFolderPath != null) {
            folderLinksMap.put(diskFolderPath, newRootDirectory);
         }
      }

      return replaceRootDirInPath(newRootDirectory, path);
   }

   /**
    * Null or empty input is InvalidArgument on "folder", and so is a path made only of separators
    * such as "/", which split turns into an empty array.
    */
   private static String[] splitPath(String path) {
      if (StringUtil.isEmptyOrNull(path))
         throw new InvalidArgument("folder");
      String [] directories = path.split(PATH_SEPARATOR);
      if(directories.length <= 0) {
         throw new InvalidArgument("folder");
      }
      return directories;
   }

   /**
    * Skips one leading separator: "/a/b" splits to ["", "a", "b"] and yields "a", while "a/b"
    * yields "a" directly.
    */
   private static String getRootDirectoryFromPath(String[] directories) {
      return directories[0].length() > 0 ? directories[0] : directories[1];
   }

   private static String getRootDirectoryFromPath(String path) {
      return getRootDirectoryFromPath(splitPath(path));
   }

   /**
    * Declared after its first use, but as a compile-time String constant its value is already in
    * place when splitPath runs.
    */
   private static final String PATH_SEPARATOR = "/";

   // returns the path with its root directory replaced by the created or linked one
   private static String ensureRootFolderExists(
         DatastoreContext dsCtx,
         String path,
         Map<String, String> folderLinksMap,
         String policy,
         VcServerView vcServerView,
         boolean generateTopLevelDirectoryName) throws Exception {

      // Unlike replaceRootDirFriendlyNameInPath, folderLinksMap must be non-null here; since it is
      // keyed by "[dsName] root", each friendly root is created at most once per map.
      String[] directories = splitPath(path);
      String rootDirectory = getRootDirectoryFromPath(directories);
      String diskFolderPath = PathHelper.formatDatastorePath(dsCtx.info.name, rootDirectory, null);

      // A cached link wins outright, so no VC call is made for a root that was already created or
      // found.
      String newRootDirectory = folderLinksMap.get(diskFolderPath);
      if (newRootDirectory == null) {
         // If the rootDirectory is actually VVOL object stable path, do not create it.
         if( isVvolObjectPath(rootDirectory, dsCtx)) {
            newRootDirectory = rootDirectory;
         }
         else {
            newRootDirectory =
                  createRootDirectory(dsCtx, folderLinksMap, policy, vcServerView,
                        rootDirectory, generateTopLevelDirectoryName);
         }
      }

      // createRootDirectory may return null, after file-manager creation or an unresolved
      // FileAlreadyExists, and in that case the path comes back unchanged.
      return replaceRootDirInPath(newRootDirectory, path);
   }

   private static String createRootDirectory(DatastoreContext dsCtx,
         Map<String, String> folderLinksMap, String policy,
         VcServerView vcServerView, String rootDirectory,
         boolean generateTopLevelDirectoryName) throws Exception {

      // The map key is computed from the caller's root name before any generated name replaces it,
      // so later lookups by the friendly name find the generated directory.
      String diskFolderPath = PathHelper.formatDatastorePath(dsCtx.info.name, rootDirectory, null);
      String newRootDirectory = null;
      // Create the root folder if it's the first disk with this root folder
      boolean useNamespaceManager = false;

      ManagedObjectReference dcRef = null;
      DatastoreNamespaceManager dsNsManager = null;
      try {
         // Only an explicit false capability selects the namespace manager; a null capability,
         // like true, falls through to ordinary FileManager creation.
         Boolean topLevelDirectories = dsCtx.capabilities.getTopLevelDirectoryCreateSupported();
         // If datastore does not support top level directories, we need to use special namespace manager
         useNamespaceManager = (topLevelDirectories != null) && !topLevelDirectories;

         if (useNamespaceManager) {
            log.info("Datastore " + dsCtx.info.name +
                  " does not support creating top level directories");

            dsNsManager = vcServerView.getDatastoreNamespaceManager();
            // With generateTopLevelDirectoryName the requested name is replaced by a random UUID
            // string so each call creates a distinct directory, while the map entry still uses the
            // friendly key.
            if (generateTopLevelDirectoryName) {
               // when generating the disk path we need to make sure that the OUT directory is unique
               rootDirectory = java.util.UUID.randomUUID().toString();
            }
            String newDirectory = null;
            // A non-empty policy is tried first; if that creation throws, the policy is dropped
            // and the attempt below creates the directory with the default policy. An empty policy
            // string skips the first attempt but is still passed to the second.
            if (policy != null && !policy.isEmpty()) {
               try {
                  newDirectory =
                        dsNsManager.CreateDirectory(new MoRef(Datastore.class, dsCtx.moId),
                              rootDirectory, policy, null/* userProfileid */);
                  log.info("Created root directory " + rootDirectory + " with policy: " + policy +
                        ". Result directory: " + newDirectory);
               } catch (Exception ex) {
                  // maybe the policy is incorrect, try without policy
                  log.error("Failed creating directory " + rootDirectory, ex);
                  policy = null;
               }
            }

            // Reached both when no policy was given and when the policy attempt failed; an
            // exception here is not handled locally and goes to the catch clauses below.
            if (newDirectory == null) {
               newDirectory =
                     dsNsManager.CreateDirectory(new MoRef(Datastore.class, dsCtx.moId),
                           rootDirectory, policy, null/* userProfileid */);

               log.info("Created root directory " + rootDirectory + " with default policy" +
                     ". Result directory: " + newDirectory);
            }

            // The returned value would look like this: rfc4122.9a04ccd5-56b7-470d-b33b-f7d16c3b29e4
            String[] newPath = newDirectory.split("/");
            // Only the last segment of the returned path becomes the new root name, so
            // "/vmfs/volumes/abc/xyz" gives "xyz".
            newRootDirectory = newPath[newPath.length - 1];

            // Recorded so ensureRootFolderExists reuses this directory for every later disk under
            // the same friendly root.
            folderLinksMap.put(diskFolderPath, newRootDirectory);
         } else {
            // Create destination folder if it doesn't exists
            dcRef = getDatacenter(vcServerView, dsCtx.moId);

            ManagedObjectReference fileMgrRef = ((VcConnectionContext) vcServerView.getConnectionContext()).getSic().getFileManager();

            FileManager fileManager = (FileManager) vcServerView.createStub(FileManager.class, fileMgrRef);
            // Ordinary datastores keep the friendly folder name, so newRootDirectory stays null
            // and the caller keeps the original path.
            fileManager.makeDirectory(diskFolderPath, dcRef, true);

            log.info("Created directory " + diskFolderPath);
         }
      } catch (FileAlreadyExists ex) {
         // On FileAlreadyExists the fault's file field names the existing directory; if it differs
         // from the requested root, that name is linked in the map and used as the new root.
         String existingFolderLink = ex.getFile();
         if (!rootDirectory.equals(existingFolderLink)) {
            // The directory already exists
            folderLinksMap.put(diskFolderPath, existingFolderLink);
            newRootDirectory = existingFolderLink;
         } else {
            // When the same name is reported back, any link already in the map is reused;
            // otherwise null is returned and the friendly path is kept.
            String linkedFolder = folderLinksMap.get(diskFolderPath);
            if (linkedFolder != null) {
               newRootDirectory = linkedFolder;
            }
         }
      } catch (Exception ex) {
         // Any other failure is logged with datastore and folder and rethrown unchanged, and
         // nothing is written to folderLinksMap for it.
         log.error("Failed creating root directory. Datastore: " +
               dsCtx.info.name + "; folder: " + rootDirectory, ex);
         throw ex;
      }

      return newRootDirectory;
   }

   /**
    * Returns the VSAN directory name for the given path and datastore
    * If the datastore is not VSAN, null is returned
    * @param path
    * @param datastoreId
    * @param vcView
    * @return String
    */
   public static String getNamespaceVsanObjectId(String path, String datastoreId,
         VcServerView vcView) {
      // Narrower than getNamespaceObjectId because VVOL datastores yield null here; the context
      // and summary are fetched twice, once here and once in the delegate.
      DatastoreContext dsCtx = getDatastoreContext(vcView, datastoreId);
      if (!dsCtx.isVsanDatastore()) {
         return null;
      }

      return getNamespaceObjectId(path, datastoreId, vcView);
   }

   /**
    * Returns the namespace directory name for the given path and datastore
    * If the datastore is NOT VSAN or VVOL, null is returned
    * @param path
    * @param datastoreId
    * @param vcView
    * @return String
    */
   public static String getNamespaceObjectId(String path, String datastoreId,
         VcServerView vcView) {
      DatastoreContext dsCtx = getDatastoreContext(vcView, datastoreId);
      // This check loads the summary through isVsanDatastore, and the summary later supplies the
      // datastore URL.
      if( !dsCtx.isVsanDatastore() && !dsCtx.isVvolDatastore() ) {
         return null;
      }

      // Only the first path segment is converted; deeper segments are ignored.
      String rootDirectory = getRootDirectoryFromPath(path);

      ManagedObjectReference dcRef = getDatacenter(vcView, dsCtx.moId);
      // A null datacenter is looked up a second time before being passed on, and may still be
      // null.
      if (dcRef == null) {
         // Retry once
         dcRef = getDatacenter(vcView, dsCtx.moId);
      }

      ManagedObjectReference dsRef = new ManagedObjectReference(MoRef.getVmodlTypeName(Datastore.class), datastoreId);

      // dsCtx.summary is non-null here because the type check above always calls isVsanDatastore
      // first.
      return getNamespaceObjectId(vcView, dsRef, dcRef, dsCtx.summary.getUrl(), rootDirectory, vcView.getDatastoreNamespaceManager());
   }

   /**
    * Returns the MoRef of the compute resource or cluster compute resource that the first suitable host
    * mounting this datastore belongs to.
    * @param ds Datastore
    * @param vcClient Client
    * @return ManagedObjectReference
    */
   public static ManagedObjectReference getDatastoreCluster(Datastore ds, Client vcClient) {
      // Hosts are tried in mount order, each costing one remote parent read; the first whose
      // parent is a ComputeResource or ClusterComputeResource decides. A null host array, or no
      // host with such a parent, gives null.
      Datastore.HostMount[]  host = ds.getHost();

      int size = host != null ? host.length : 0;
      for (int i = 0; i < size; i++) {
         ManagedObjectReference hostRef = host[i].getKey();

         HostSystem hostSystem = (HostSystem) vcClient.createStub(HostSystem.class, hostRef);
         ManagedObjectReference parentRef = hostSystem.getParent();

         log.debug(ds._getRef() + " parentRef: " + parentRef);

         String type = parentRef.getType();
         if (COMPUTE_RESOURSE_TYPE_NAME.equals(type) || CLUSTER_COMPUTE_RESOURSE_TYPE_NAME.equals(type)) {
            return parentRef;
         }
      }
      return null;
   }

   /**
    * VMODL type names compared with a HostSystem parent's type: a standalone host's parent is a
    * ComputeResource and a clustered host's is a ClusterComputeResource.
    */
   static String COMPUTE_RESOURSE_TYPE_NAME = MoRef.getVmodlTypeName(ComputeResource.class);
   static String CLUSTER_COMPUTE_RESOURSE_TYPE_NAME = MoRef.getVmodlTypeName(ClusterComputeResource.class);

   private static String getNamespaceObjectId(VcServerView vcView, ManagedObjectReference dsRef,
         ManagedObjectReference datacenterRef, String datastoreUrl, String dir,
         DatastoreNamespaceManager dsNamespaceManager) {
      // Construct the full path
      String namespaceUrl = datastoreUrl;
      if (!namespaceUrl.endsWith("/")) {
         namespaceUrl += "/";
      }
      namespaceUrl += dir;

      // If ConvertNamespacePathToUuidPath is rejected as an invalid request, the UuidPath
      // is obtained by calling CreateDirectory with the existing folder path.
      String namespaceUuidPath = null;
      try {
         try {
            // The normal route converts the friendly namespace URL directly into its uuid-based
            // path.
            namespaceUuidPath = dsNamespaceManager.ConvertNamespacePathToUuidPath(datacenterRef, namespaceUrl);
         } catch (InvalidRequest ir) {
            log.warn("InvalidRequest error caught with message: '" + ir.getLocalizedMessage() +
                  "' . This indicates a problem only if current VC is newer or equal to 6.5");
            // Fallback that derives the stable path by attempting directory creation, as
            // getStablePathFromObjectStore describes.
            namespaceUuidPath = getStablePathFromObjectStore(vcView, dsRef, dir);
         } catch (SystemError systemError) {
            // A SystemError leaves the uuid path null, so the method returns null instead of
            // failing.
            log.warn("Error while getting uuid for path: " + dir + ". Probably the path does not exist. Error message: " + systemError.getLocalizedMessage());
         }

         log.debug("namespaceUuidPath: " + namespaceUuidPath);

         String[] entries = namespaceUuidPath != null ? namespaceUuidPath.split("/") : null;
         // Only the final segment is returned, e.g. "/vmfs/volumes/abc/xyz" gives "xyz"; a null
         // uuid path stays null.
         return (entries != null && entries.length > 0) ? entries[entries.length - 1] : null;
      } catch (InvalidDatastore e) {
         // InvalidDatastore from the conversion is wrapped in an unchecked RuntimeException naming
         // the namespace URL.
         throw new RuntimeException("failed to extract VSAN Object ID from " + namespaceUrl,
               e);
      }
   }

   /*
    * VSAN and VVOL require the usage of a stable UUID-based path instead of the friendly path.
    * The stable path is obtained from the friendly path as follows:
    * 1. Invoke DatastoreNamespaceManager.CreateDirectory(path) and expect vim.fault.FileAlreadyExists;
    *    its file field holds the stable path.
    * 2. If the directory got created, the friendly path did not exist: the directory is deleted again
    *    and null is returned.
    * 3. If vim.fault.CannotCreateFile is thrown and the path already is a VVOL object path,
    *    the path itself is returned.
    */
   private static String getStablePathFromObjectStore(VcServerView vcView, ManagedObjectReference dsRef, String path) {

      // A null or empty path is rejected with IllegalArgumentException before any VC call.
      if(StringUtil.isEmptyOrNull(path))
         throw new IllegalArgumentException("path");

      DatastoreNamespaceManager dsNsMgr =  vcView.getDatastoreNamespaceManager();
      String stablePath = null;

      try {
         try {
            // No policy and no user profile are given, so the probe directory is created with
            // defaults.
            String newPath = dsNsMgr.CreateDirectory(dsRef, path, null, null);
            // If you are here it means that the path does not exist.
            // Clean up the temporary created namespace-like directory.
            dsNsMgr.DeleteDirectory(ManagedEntityHelper.getDatacenter(vcView, dsRef), newPath);
            // stablePath stays null here, so a friendly name that does not exist results in null.
            log.warn("Friendly-name path '" + path + "' does not exist at" +
               " datastore " + dsRef);

         } catch (FileAlreadyExists e) {
            // The fault's file field holds the stable path that this method returns.
            stablePath = e.getFile();
            log.trace("Stable path '" + stablePath + "' obtained for" +
             " friendly-name path '" + path + "' at datastore " + dsRef);
         } catch (CannotCreateFile e) {
            // It is VVOL and it is an object path. So, just use it as it is.
            DatastoreContext dsCtx = getDatastoreContext(vcView, dsRef.getValue());
            // For anything other than a VVOL object path the fault is rethrown to the outer catch.
            if( isVvolObjectPath( path, dsCtx) ) {
               stablePath = path;
               log.trace("The path is already a VVOL stable path '" + path + "'");
            } else {
               throw e;
            }
         }

         return stablePath;
      } catch (Exception e) {
         // Every failure, including a rethrown CannotCreateFile and an error deleting the probe
         // directory, is reported as one HMS runtime fault with the cause attached.
         String msg = "Failed to get stable path for friendly-name path '" + path + "' at datastore " + dsRef;
         log.error(msg);
         throw FaultFactory.newHmsRuntimeFault(msg, e);
      }
   }

   /**
    * Checks whether the path is a VVOL object path on a VVOL datastore
    * (starts with "rfc4122.", "naa." or "eui.").
    * @param path
    * @param dsCtx
    * @return boolean
    */
   private static boolean isVvolObjectPath(String path, DatastoreContext dsCtx) {
      // Both conditions are required: a name with one of these prefixes on a non-VVOL datastore
      // counts as an ordinary friendly name. The check fetches the summary if the context has none
      // yet.
      if(dsCtx.isVvolDatastore()  &&
            (   path.startsWith("rfc4122.")
             || path.startsWith("naa.")
             || path.startsWith("eui.")) ) {
         return true;
      }
      return false;
   }


   /**
    * Replaces root dir in the original path with the new one
    * @param newRootDirectory
    * @param path
    * @return String
    */
   private static String replaceRootDirInPath(String newRootDirectory, String path) {
      // Replace the root folder with the new object namespace id
      String[] directories = splitPath(path);
      // splitPath runs even when no replacement is made, so an empty or separator-only path fails
      // here with InvalidArgument.
      String resultingPath = path;
      if (newRootDirectory != null) {
         // Mirrors getRootDirectoryFromPath. For example "/a/b" with "X" becomes ["", "X", "b"]
         // and is rebuilt as "/X/b", keeping the leading separator; a trailing separator is not
         // kept because split drops trailing empty strings.
         if (directories[0].length() > 0) {
            directories[0] = newRootDirectory;
         } else {
            directories[1] = newRootDirectory;
         }

         // Construct the resulting path
         resultingPath = directories[0];
         for (int i = 1; i < directories.length; i++) {
            resultingPath += PATH_SEPARATOR + directories[i];
         }
         return resultingPath;
      }

      return resultingPath;
   }

   /**
    * Deletes the namespace directory at the given absolute path through the datastore namespace manager.
    * @param vcView
    * @param datacenterRef
    * @param absolutePath
    * @throws InvalidDatastore
    * @throws FileFault
    */
   public static void objectNamespaceCleanup(VcServerView vcView, ManagedObjectReference datacenterRef, String absolutePath)
         throws InvalidDatastore, FileFault {
      // Expects the absolute namespace path that removeNamespace builds from the datastore URL,
      // not a bracketed datastore path.
      DatastoreNamespaceManager dsNamespaceManager = vcView.getDatastoreNamespaceManager();
      dsNamespaceManager.DeleteDirectory(datacenterRef, absolutePath);
   }

   /**
    * Deletes the given datastore path through the file manager and waits for the task.
    * @param vcView
    * @param datacenterRef
    * @param pathInDs
    * @throws Exception
    */
   public static void folderNamespaceCleanup(VcServerView vcView, ManagedObjectReference datacenterRef, String pathInDs)
         throws Exception {
      // Deletion runs as a VC task through FileManager, and waitForTask blocks until that task
      // ends before the method returns.
      FileManager fileManager = (FileManager)vcView.createStub(FileManager.class, ((VcConnectionContext)vcView.getConnectionContext()).getSic().getFileManager());
      ManagedObjectReference taskMoRef = fileManager.delete(datacenterRef, pathInDs, FileManager.FileType.File.toString());
      VcTaskMonitor.waitForTask(vcView, taskMoRef, "Delete " + pathInDs);
   }

   /**
    * Remove possible namespace.
    * @param vcView {@link VcServerView}
    * @param dsMoId datastore object id
    * @param path String
    * @param datacenterRef {@link ManagedObjectReference}
    * @return String ds path
    * @throws Exception
    */
   public static String removeNamespace(VcServerView vcView, String dsMoId, String path, ManagedObjectReference datacenterRef) throws Exception {
      // Deletes without an emptiness check and always through FileManager, because removeNamespace
      // takes the namespace-manager branch only when checkIfEmpty is set.
      return removeNamespace(vcView, dsMoId, path, datacenterRef, false);
   }

   /**
    * Remove namespace if empty.
    * @param vcView {@link VcServerView}
    * @param dsMoId datastore object id
    * @param path String
    * @param datacenterRef {@link ManagedObjectReference}
    * @return String ds path
    * @throws Exception
    */
   public static String removeNamespaceIfEmpty(VcServerView vcView, String dsMoId, String path, ManagedObjectReference datacenterRef) throws Exception {
      // Refuses non-empty folders, and on datastores without top-level directory creation removes
      // the directory through the namespace manager.
      return removeNamespace(vcView, dsMoId, path, datacenterRef, true);
   }

   /**
    * Remove namespace.
    * @param vcView {@link VcServerView}
    * @param dsMoId datastore object id
    * @param path String
    * @param datacenterRef {@link ManagedObjectReference}
    * @param checkIfEmpty flag for empty check
    * @return String ds path
    * @throws Exception
    */
   private static String removeNamespace(VcServerView vcView, String dsMoId, String path, ManagedObjectReference datacenterRef, boolean checkIfEmpty) throws Exception {
      MoRef dsRef = new MoRef(Datastore.class, dsMoId);
      DatastoreContext dsCtx = DatastoreHelper.getDatastoreContext(vcView, dsRef.getValue());

      String pathInDs = "[" + dsCtx.info.getName() + "] " + path;
      String urlPrefix = "ds://";
      String dsPath = dsCtx.info.getUrl().substring(urlPrefix.length());
      String absolutePath = dsPath + path;

      log.info("Cleaning up folder '" + pathInDs + "'");

      if (checkIfEmpty) {
         // A null search spec lists the folder's contents; a null or empty result counts as an
         // empty folder.
         DatastoreBrowser.FileInfo[] files = new DatastoreFinder(vcView)
               .getFiles(dsRef, pathInDs, null/* searchSpec */);

         // Only folders without files other than .sf files are removed
         if (files != null && files.length > 0) {
            // Any file not ending in ".sf" makes the folder count as non-empty and aborts before
            // anything is deleted.
            if ((!Arrays.stream(files).allMatch((info) -> { return info.getPath().endsWith(".sf"); }))) {
               throw new RuntimeException("Folder '" + pathInDs + "' is not empty");
            }
         }
      }

      // Boolean.FALSE.equals treats a null capability like true, so only an explicit false
      // together with checkIfEmpty takes the namespace-manager route.
      if (Boolean.FALSE.equals(dsCtx.capabilities.getTopLevelDirectoryCreateSupported()) && checkIfEmpty) {
         objectNamespaceCleanup(vcView, datacenterRef, absolutePath);
      }
      else {
         folderNamespaceCleanup(vcView, datacenterRef, pathInDs);
      }

      // Returns the bracketed datastore path that was deleted.
      return pathInDs;
   }

   /**
    * Static method that return disk backing uuid on vsan by disk path.
    * Used during power-on operation and during disk reconfiguration.
    * @param serverRegistry instance of type {@link ServerRegistryHms}
    * @param datastoreInfoMap {@link DatastoreInfoMap}
    * @param disks Collection of {@link DiskEntity}
    * @return Map of pairs {@link DiskInfo}, String
    */
   public static CompletableFuture<Map<DiskInfo, String>> getDiskBackingUuidOnVsan(
         ServerRegistryHms serverRegistry, DatastoreInfoMap datastoreInfoMap, Collection<DiskEntity> disks) {
      // Runs synchronously: the returned future is already complete when the method returns, and
      // any exception, from a failed search to a missing datastore, completes it exceptionally
      // instead of being thrown.
      CompletableFuture<Map<DiskInfo, String>> resultFuture = new CompletableFuture<>();
      // Asking for disk extents makes the browser return VmDiskInfo entries whose extents hold the
      // vsan object reference parsed later.
      DatastoreBrowser.VmDiskQuery query = new DatastoreBrowser.VmDiskQuery();
      DatastoreBrowser.VmDiskQuery.Details details = new DatastoreBrowser.VmDiskQuery.Details();
      details.setDiskExtents(true);
      query.setDetails(details);

      try {
         Map<String, Collection<DatastoreBrowser.FileInfo>> folderToFileInfos = new HashMap<>();
         DatastoreFinder datastoreFinder = new DatastoreFinder(serverRegistry.getLocalVcAdminView());

         // Disks are grouped by destination datastore and then by folder, so one browser search
         // covers all the disk files in one folder.
         Map<String, List<DiskEntity>> destinationDsToDisks = disks
               .stream()
               .collect(Collectors.groupingBy(DiskEntity::getDestinationDatastoreMoid));

         for (Map.Entry<String, List<DiskEntity>> dsToDisks : destinationDsToDisks.entrySet()) {
            Datastore datastore = serverRegistry.getAdminVcGateway().getDatastore(new MoRef(Datastore.class, dsToDisks.getKey()));

            // The folder key is the formatted datastore path without a file name; the same string
            // later becomes the prefix of each result key.
            Map<String, List<DiskEntity>> folderToDisks = dsToDisks.getValue()
                  .stream()
                  .collect(Collectors.groupingBy((disk) -> getDiskPathOnDatastore(serverRegistry, datastoreInfoMap, disk, null)));

            for (Map.Entry<String, List<DiskEntity>> folderToDisksRecord : folderToDisks.entrySet()) {
               String[] files = folderToDisksRecord.getValue()
                     .stream()
                     .map(DiskEntity::getDestinationDiskFileName)
                     .toArray(String[]::new);

               log.debug("Searching disks file info by the following criteria: datastore: {}, path: {}, disksFiles: {}",
                     datastore._getRef(), folderToDisksRecord.getKey(), Arrays.asList(files));
               // Only the listed destination file names are searched in that folder; a null result
               // leaves the folder out, so its disks get no entry.
               DatastoreBrowser.FileInfo[] fileSearchResults = datastoreFinder
                     .getFiles(datastore._getRef(), folderToDisksRecord.getKey(), files, query, null);

               log.debug("File info found: " + (fileSearchResults == null ? "null" : Arrays.asList(fileSearchResults)));

               if (fileSearchResults != null) {
                  folderToFileInfos.put(folderToDisksRecord.getKey(), Arrays.asList(fileSearchResults));
               }
            }
         }
         // The returned keys have the form folder, separator, then the path reported by the
         // browser.
         Map<String, String> uuidsFromDisksExtents = extractDisksBackingUuids(folderToFileInfos);
         log.debug("Extracted uuids from disks extents: " + uuidsFromDisksExtents);

         // Keys are built with disk.getDestinationDiskFileName(), and lookups below hit only when this formatting
         // equals the key made from folder and browser path. Two disks with the same formatted
         // path make toMap throw IllegalStateException, completing the future exceptionally.
         Map<String, DiskInfo> diskPathToDiskInfo = disks
               .stream()
               .collect(Collectors.toMap(
                     (disk) ->
                           getDiskPathOnDatastore(serverRegistry, datastoreInfoMap, disk, disk.getDestinationDiskFileName()),
                     DiskEntity::getDiskInfo));

         Map<DiskInfo, String> result = new HashMap<>();
         for (Map.Entry<String, String> pathToUuid : uuidsFromDisksExtents.entrySet()) {
            // Each found uuid is stored under the DiskInfo whose path matches; disks with no found
            // uuid are simply absent from the result.
            result.put(diskPathToDiskInfo.get(pathToUuid.getKey()), pathToUuid.getValue());
         }
         log.debug("Disks info to backing uuid: " + result);
         resultFuture.complete(result);
      } catch (Exception e) {
         resultFuture.completeExceptionally(e);
      }
      return resultFuture;
   }

   private static String getDiskPathOnDatastore(ServerRegistryHms serverRegistry, DatastoreInfoMap datastoreInfoMap, DiskEntity disk,
         String fileName) {
      // Look up the destination datastore name, first in DatastoreInfoMap and then in VC
      MoRef datastoreMoRef = new MoRef(Datastore.class, disk.getDestinationDatastoreMoid());
      // The DatastoreInfoMap is tried first; a ManagedObjectNotFound from it is logged at debug
      // level and treated as a miss.
      String datastoreName = null;
      try {
         datastoreName = datastoreInfoMap.getDatastoreName(datastoreMoRef);
      } catch (ManagedObjectNotFound e) {
         // datastore wasn't found in datastoreInfoMap
         log.debug("Failed to retrieve datastore name from DatastoreInfoMap", e);
      }

      // A miss costs a remote lookup through the admin VC gateway, and a datastore unknown there
      // too is an IllegalArgumentException.
      if (datastoreName == null) {
         // datastore mo doesn't exists in DatastoreInfoMap try to get it from VC
         Datastore datastore = serverRegistry.getAdminVcGateway().getDatastore(datastoreMoRef);
         if (datastore == null) {
            throw new IllegalArgumentException("Couldn't find datastore with MoRef " + datastoreMoRef);
         }
         datastoreName = datastore.getName();
      }

      // A null fileName gives the folder path used for grouping; a real file name gives the full
      // disk path used as a result key.
      return com.vmware.jvsl.util.PathHelper.formatDatastorePath(datastoreName, disk.getPath(), fileName);
   }

   /**
    * Helper method to extract disks backing uuids from disks' extents info.
    * Used during disk reconfiguration.
    * @param folderToFileInfo Collection of {@link DatastoreBrowser.FileInfo}
    * @return Map of strings
    */
   private static Map<String, String> extractDisksBackingUuids(Map<String, Collection<DatastoreBrowser.FileInfo>> folderToFileInfo) {
      // Results that are not VmDiskInfo are logged and skipped, and folders left with no disk
      // infos are dropped before extraction.
      Map<String, Collection<DatastoreBrowser.VmDiskInfo>> folderPathToDiskInfo = new HashMap<>();
      for (Map.Entry<String, Collection<DatastoreBrowser.FileInfo>> folderToFileInfoEntry : folderToFileInfo.entrySet()) {
         Collection<DatastoreBrowser.VmDiskInfo> diskInfos = new ArrayList<>();
         for (DatastoreBrowser.FileInfo fileInfo : folderToFileInfoEntry.getValue()) {
            if (!(fileInfo instanceof DatastoreBrowser.VmDiskInfo)) {
               log.warn("Unexpected type returned instead of VmDiskInfo: " + fileInfo.getClass() +
                     " with value: " + fileInfo);
               continue;
            }
            diskInfos.add((DatastoreBrowser.VmDiskInfo) fileInfo);
         }
         if (!diskInfos.isEmpty()) {
            folderPathToDiskInfo.put(folderToFileInfoEntry.getKey(), diskInfos);
         }
      }
      return getUuidsFromDisksExtentsOnVsan(folderPathToDiskInfo);
   }

   /**
    * Extracts disks uuids from disk extents in case of vsan datastore.
    * @param folderPathToDiskInfo Map of disk paths to Collections if disks infos
    * @return Map of string pairs
    */
   private static Map<String, String> getUuidsFromDisksExtentsOnVsan(
         Map<String, Collection<DatastoreBrowser.VmDiskInfo>> folderPathToDiskInfo) {
      Map<String, String> result = new HashMap<>();
      for (Map.Entry<String, Collection<DatastoreBrowser.VmDiskInfo>> pathToDiskRecord : folderPathToDiskInfo.entrySet()) {
         for (DatastoreBrowser.VmDiskInfo vmDiskInfo : pathToDiskRecord.getValue()) {
            String[] diskExtents = vmDiskInfo.getDiskExtents();
            // Each disk must expose at least one extent and one of them must contain "vsan:/";
            // either failure throws and discards the whole result.
            if (diskExtents == null || diskExtents.length == 0) {
               throw new IllegalArgumentException("'diskExtents' value for " + vmDiskInfo + " is empty.");
            }
            String diskUuid = null;
            for (String diskExtent : diskExtents) {
               if (diskExtent.contains("vsan:/")) {
                  // The uuid is the text after the last slash of the first vsan extent, so
                  // "vsan:/x/obj1" gives "obj1".
                  diskUuid = diskExtent.substring(diskExtent.lastIndexOf('/') + 1);
                  break;
               }
            }
            if (diskUuid == null) {
               throw new IllegalArgumentException("'vsan' disk extent was not found on for vmDiskInfo " + vmDiskInfo);
            }
            // path is relative to datastore. Should looks like:
            // [datastore]vmName_2/vmName_2.vmdk
            String pathKey = pathToDiskRecord.getKey();
            // The separator is added only when missing, so "[ds1] vm" and "[ds1] vm/" both lead to
            // "[ds1] vm/vm.vmdk".
            if (!pathKey.endsWith("/")) {
               pathKey +=  "/";
            }
            String diskPath = pathKey + vmDiskInfo.getPath();
            result.put(diskPath, diskUuid);
         }
      }
      return result;
   }

   /**
    * Retrieves vSAN disks uuids from various internal API. ATM we need the to execute queryCmmds
    * and getVsanObjExtAttrs(to get readable human names) internal methods. This method works only for vSAN datastores.
    * @param serverRegistry instance of type {@link ServerRegistryHms}
    * @param disks Collection of {@link DiskEntity}
    * @return map of pairs {@link DiskInfo}, String.
    */
   public static Map<DiskInfo, String> getDiskBackingUuidOnVsanInternalApi(
         ServerRegistryHms serverRegistry, Collection<DiskEntity> disks) {
      // Uses per-host vSAN internal calls instead of the datastore browser and returns a plain
      // map; disks whose uuid is found on no host are simply missing from it.
      Map<DiskInfo, String> result = new HashMap<>();
      Map<String, List<DiskEntity>> destinationDsToDisks = disks
            .stream()
            .collect(Collectors.groupingBy(DiskEntity::getDestinationDatastoreMoid));
      for (Map.Entry<String, List<DiskEntity>> dsToDisks : destinationDsToDisks.entrySet()) {
         Datastore datastore = serverRegistry.getAdminVcGateway().getDatastore(new MoRef(Datastore.class, dsToDisks.getKey()));
         // Keys are destination path, separator, file name, and must equal the last two segments
         // of a vSAN object path built in getPathUuidMapFromVsanObjAttrs, so a match needs the
         // destination path to be one folder name. Duplicate keys make toMap throw
         // IllegalStateException out of this method.
         Map<String, DiskInfo> diskPathToInfoMap = dsToDisks.getValue()
               .stream()
               .collect(Collectors.toMap(
                     (disk) -> disk.getDestinationPath() + "/" + disk.getDestinationDiskFileName(),
                     DiskEntity::getDiskInfo));
         // Hosts mounting the datastore are queried in turn; disks found on one host are removed
         // so later hosts only look for the rest.
         for (Datastore.HostMount hostMount : datastore.getHost()) {
            // Stops early once every disk of this datastore has a uuid.
            if (diskPathToInfoMap.isEmpty()) {
               // all disks found
               break;
            }
            try {
               HostSystem hostSystem = serverRegistry.getAdminVcGateway().getHost(hostMount.getKey());
               Map<String, String> pathToUuidMap = getVsanObjectsUuids(serverRegistry, hostSystem);

               Iterator<Map.Entry<String, DiskInfo>> diskIterator = diskPathToInfoMap.entrySet().iterator();
               while (diskIterator.hasNext()) {
                  Map.Entry<String, DiskInfo> pathInfoEntry = diskIterator.next();
                  String uuid = pathToUuidMap.get(pathInfoEntry.getKey());
                  // A blank uuid counts as not found, and the warning repeats for each host on
                  // which the disk is still missing.
                  if (!StringUtils.isBlank(uuid)) {
                     result.put(pathInfoEntry.getValue(), uuid);
                     diskIterator.remove();
                  } else {
                     log.warn("Couldn't find disk backing uuid for disk located at path '{}' on host '{}'.",
                           pathInfoEntry.getKey(), hostSystem.getName());
                  }
               }
            } catch (Exception e) {
               // A host whose query fails is logged and the loop moves on to the next mount.
               log.warn("Exception occurred when extracting disks uuids on host " + hostMount.getKey(), e);
            }
         }
      }
      return result;
   }

   /**
    * Queries the DOM objects of the host's vSAN cluster and maps their object paths
    * ("folder/file") to their uuids.
    * @param serverRegistry instance of type {@link ServerRegistryHms}
    * @param host instance of type {@link HostSystem}
    * @return Map of string pairs
    * @throws Exception
    */
   private static Map<String, String> getVsanObjectsUuids(ServerRegistryHms serverRegistry, HostSystem host)
         throws Exception {
      // Both stubs are created through the admin VC gateway view from moRefs in the host's config
      // manager.
      VsanInternalSystem vsanInternalSystem =
            (VsanInternalSystem) serverRegistry.getAdminVcGateway().getView().createStub(
                  VsanInternalSystem.class, host.getConfigManager().getVsanInternalSystem());
      VsanSystem vsanSystem =
            (VsanSystem) serverRegistry.getAdminVcGateway().getView().createStub(
                  VsanSystem.class, host.getConfigManager().getVsanSystem());
      VsanInternalSystem.CmmdsQuery queryDom = new VsanInternalSystem.CmmdsQuery();
      // DOM_OBJECT entries are queried from CMMDS; when the host's vSAN cluster info has a node
      // uuid the query is restricted to that owner, otherwise it is left unfiltered.
      queryDom.setType("DOM_OBJECT");
      ConfigInfo.ClusterInfo clusterInfo = vsanSystem.getConfig().getClusterInfo();
      if (clusterInfo != null && StringUtils.isNotBlank(clusterInfo.getNodeUuid())) {
         queryDom.setOwner(clusterInfo.getNodeUuid());
      }
      // Two round trips: the CMMDS query returns JSON listing objects, and their uuids are then
      // sent to getVsanObjExtAttrs, whose JSON supplies each object's path.
      String vSANObjects = vsanInternalSystem.queryCmmds(new VsanInternalSystem.CmmdsQuery[]{queryDom});
      ObjectMapper mapper = new ObjectMapper();
      String[] uuids = getUuidsFromVsanObjects(mapper, vSANObjects);
      String vSanObjExtAttrsJson = vsanInternalSystem.getVsanObjExtAttrs(uuids);
      return getPathUuidMapFromVsanObjAttrs(mapper, uuids, vSanObjExtAttrsJson);
   }

   /**
    * Retrieves a list of object uuids out of information about many vsan objects.
    * Used during getting disks uuids on vsan through it's internal APIs.
    * @param mapper {@link ObjectMapper}
    * @param vSANObjects String
    * @return Array of strings
    * @throws JsonProcessingException
    */
   private static String[] getUuidsFromVsanObjects(ObjectMapper mapper, String vSANObjects)
         throws JsonProcessingException {
      // Expects a top-level "result" array; findValues collects every "uuid" field anywhere inside
      // it, nested ones included, and each is read as text.
      JsonNode vSANObjectsJson = mapper.readTree(vSANObjects);
      ArrayNode vSANObjectsArray = (ArrayNode) vSANObjectsJson.get("result");
      return vSANObjectsArray.findValues("uuid").stream().map(JsonNode::asText).toArray(String[]::new);
   }

   /**
    * Retrieves paths' to uuids map from information about vsan objects.
    * Used during getting disks uuids on vsan through it's internal APIs.
    * @param mapper {@link ObjectMapper}
    * @param uuids Strings' array
    * @param vSanObjExtAttrsJson String
    * @return Map of string pairs
    * @throws JsonProcessingException
    */
   private static Map<String, String> getPathUuidMapFromVsanObjAttrs(ObjectMapper mapper, String[] uuids,
         String vSanObjExtAttrsJson) throws JsonProcessingException {
      JsonNode vSanObjExtAttrs = mapper.readTree(vSanObjExtAttrsJson);
      Map<String, String> pathToUuidMap = new HashMap<>();
      for (String uuid : uuids) {
         // The attribute JSON is an object keyed by uuid; uuids without attributes or without an
         // "Object path" are skipped.
         JsonNode vSANAttributes = vSanObjExtAttrs.get(uuid);
         if (vSANAttributes != null) {
            JsonNode objectPath = vSANAttributes.get("Object path");
            if (objectPath != null) {
               String[] pathParts = objectPath.asText().split("/");
               // Keeps only the last two segments, so "/a/b/vm1/vm1.vmdk" gives "vm1/vm1.vmdk"; a
               // one-segment path is skipped, and a later uuid with the same key overwrites an
               // earlier one.
               if (pathParts.length > 1) {
                  pathToUuidMap.put(pathParts[pathParts.length - 2] + "/" + pathParts[pathParts.length - 1], uuid);
               }
            }
         }
      }
      return pathToUuidMap;
   }

   /**
    * Returns a flag indicating whether a file can found on a storage device.
    * @param vcView Vc administration view
    * @param vmxFilePath Vmx file path
    * @return false if file cannot be found on DataStore
    */
   public static boolean checkFileInfoExists(VcServerView vcView, DatastorePath vmxFilePath) throws FileSearchFault {

      VcConnectionContext vcConnectionContext = (VcConnectionContext) vcView.getConnectionContext();
      Client vcClient = vcConnectionContext.getVmomiClient();
      // The search folder is the formatted datastore path of the file's directory, built through
      // the VMOMI client; the file name is searched separately.
      String searchPath = com.vmware.jvsl.util.PathHelper.formatDatastorePath(vcClient, vmxFilePath.getDatastore(), vmxFilePath.getPath(), null);

      DatastoreFinder datastoreFinder = new DatastoreFinder(vcView);
      try {
         // True only when the finder returns a file info; null means false, and any exception
         // becomes a FileSearchFault carrying file name and search path.
         DatastoreBrowser.FileInfo fileInfo = datastoreFinder.getFile(vmxFilePath.getDatastore(), searchPath, vmxFilePath.getFileName());
         if (fileInfo != null) {
            return true;
         }
      } catch (Exception e) {
         String message = "Error while searching for file '" + vmxFilePath.getFileName() + "' at '" + searchPath + "'.";
         log.error(message, e);
         FileSearchFault fault = new FileSearchFault(null, vmxFilePath.getFileName(), searchPath);
         fault.setMessage("Error while searching for file '" + vmxFilePath.getFileName() + "' at '" + searchPath + "'.");
         throw fault;
      }

      return false;
   }

   /**
    * Returns group of dataStoreMoIds which are marked for blocking by tag value.
    * The tag category is taken from the vr-disable-datastore-category config (default "StorageVendor").
    *
    * @param tagGateway
    * @param configService
    * @return Set of datastore Mo Ids
    */
   public static Set<String> getDisabledDatastoresByTag(TagGateway tagGateway, ConfigService configService) {
      // Starts as an immutable empty set, which is returned whenever no tag names are configured
      // or the tag lookup returns null.
      Set<String> disabledDatastoresMoIds = Collections.emptySet();
      String datastoreTypeName = MoRef.getVmodlTypeName(Datastore.class);
      // The category name has a default, but the tag names do not, so without
      // vr-disable-datastore-tags no datastore is disabled.
      String disableTagCategoryName = configService.getProperties()
            .getProperty("vr-disable-datastore-category", "StorageVendor");
      String disableTagNames = configService.getProperty("vr-disable-datastore-tags");
      // Tag names are comma separated with optional spaces, so " gold , silver" is trimmed and
      // split into [gold, silver]; an object with any of these tags in the category matches.
      if (disableTagNames != null) {
         // find out tag moRefs of disabled datastores and use that information to filter out select datastoreMoId
         ManagedObjectReference[] disabledMoRefsArray = tagGateway.findMoRefsWithAnyTag(
               disableTagNames.trim().split("\\s*,\\s*"), disableTagCategoryName);
         if (disabledMoRefsArray != null) {
            // Tagged objects of other types are filtered out, leaving only datastore moIds.
            disabledDatastoresMoIds = Arrays.asList(disabledMoRefsArray)
                  .stream()
                  .filter((moRef) -> datastoreTypeName.equals(moRef.getType()))
                  .map((dsRef) -> dsRef.getValue())
                  .collect(Collectors.toSet());
            log.debug("Disabled datastore moIds: {}", disabledDatastoresMoIds);
         }
      }
      return disabledDatastoresMoIds;
   }

}
