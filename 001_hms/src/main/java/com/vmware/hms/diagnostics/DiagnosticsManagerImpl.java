/*
 * Generates, lists, downloads in chunks and deletes diagnostic support bundles, and reads or
 * changes log levels both locally and on registered HBR servers. Generate and delete requests are
 * wrapped in TaskRunnables and run on the task manager's "diagnostics" executor. The caller's
 * Future gets the task reference, and progress and outcome are reported later on that task. A
 * generated bundle is written under bundlesFolder, gathers one remote bundle per non-embedded HBR
 * server, and is stored in the repository with its MD5, size and download link. The stored count
 * is held near maxBundlesSupported by evicting the oldest record before each generation, and chunk
 * reads are routed by key form to the local file or to the HBR server that made the bundle.
 */
package com.vmware.hms.diagnostics;

import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.SupportBundleInfoHbrRepository;
import com.vmware.hms.db.repository.SupportBundleInfoHmsRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.hms.vmomifacade.adapters.DiagnosticsManagerBase;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.Slf4jUtil;
import com.vmware.vim.binding.hbr.replica.ServerManager;
import com.vmware.vim.binding.hms.DiagnosticsManager;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.NoResources;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.impl.vmodl.BinaryImpl;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.OutOfBounds;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Shares the configured folders, the quota and the injected repositories across all operations;
 * generation and deletion also use the same path derivation, so a key always maps to the same
 * folder and file.
 */
public class DiagnosticsManagerImpl extends DiagnosticsManagerBase implements DiagnosticsManager {

   /**
    * Supplies this server's address and port for download links, and looks up remote HBR servers
    * by UUID to build stubs.
    */
   private final ServerRegistryHms serverRegistry;

   /**
    * Compared with the stored bundle count before each generation; when the count is equal or
    * greater, the oldest bundle is evicted first.
    */
   private final int maxBundlesSupported;

   /**
    * Root directory that is combined with logsFolder and a bundle key to find each bundle's folder
    * and file.
    */
   private final String bundlesFolder;

   private final String logsFolder = "logs";

   @Autowired
   private SupportBundleInfoHmsRepository supportBundleInfoHmsRepository;

   @Autowired
   private SupportBundleInfoHbrRepository supportBundleInfoHbrRepository;

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   private HmsTaskManager taskManager;

   @Autowired
   private EmbeddedHbrHelper embeddedHbrHelper;

   static final Logger log = LoggerFactory.getLogger("hms.diag");

   /**
    * The repositories and task manager are field-injected after this constructor runs, so they are
    * not available here.
    */
   public DiagnosticsManagerImpl(int maxBundlesSupported, String bundlesFolder,
         String serverGuid, ServerRegistryHms serverRegistry) {
      super(serverGuid);
      this.serverRegistry = serverRegistry;
      this.maxBundlesSupported = maxBundlesSupported;
      this.bundlesFolder = bundlesFolder;
   }

   @Override
   public void deleteSupportBundle(final String key,
         Future<ManagedObjectReference> f) {

      // The inherited task field holds the HmsTask when go() runs; the runnable only delegates to
      // deleteSupportBundleWithTask.
      TaskRunnable deleteSupportBundleTask = new TaskRunnable() {
         @Override
         public void go() {
            deleteSupportBundleWithTask(key, task);
         }
         // Adds the bundle key to the task description so logged task info identifies which bundle
         // was targeted.
         @Override
         protected String getTaskInfo() {
            return new StringBuilder(super.getTaskInfo())
                  .append("; key: ").append(key).toString();
         }
      };
      // Returns at once; the Future receives the task reference, and success or NotFound is set on
      // the task by the executor thread.
      taskManager.runTaskBuilder(deleteSupportBundleTask)
                 .name("Delete Support Bundle")
                 .future(f)
                 .executorId("diagnostics")
                 .run();
   }

   /**
    * Delete folder recursively.
    *
    * @param dir to be deleted folder.
    *
    * @return true if successfully deleted, false otherwise.
    */
   public static boolean deleteFolder(File dir) {
      // Depth-first: children are removed before their parent, and the walk stops at the first
      // failure, leaving the remaining entries in place.
      if (dir.isDirectory()) {
         String[] children = dir.list();
         for (int i=0; i < children.length; i++) {
            boolean success = deleteFolder(new File(dir, children[i]));
            if (!success) {
               return false;
            }
         }
      }
      // A plain file or emptied directory is deleted here; a directory only succeeds once all its
      // children are gone.
      return dir.delete();
   }

   /**
    * The task succeeds with no result whenever the record existed, even if the files could not be
    * removed; an unknown key ends the task with a NotFound fault.
    */
   private void deleteSupportBundleWithTask(String key, HmsTask task) {
      SupportBundleInfoHmsEntity bundle = deleteSupportBundleTx(key);
      String taskID = task._getRef().getValue();
      if (bundle != null) {
         task.setStateSuccess();
      } else {
         String errorMessage = new StringBuilder()
               .append("Bundle with id ")
               .append(key).append(" not found.")
               .toString();
         NotFound fault = new NotFound();
         fault.setMessage(errorMessage);
         log.debug(new StringBuilder()
               .append(errorMessage)
               .append(" Setting vim.fault.NotFound for task ")
               .append(taskID).toString());
         task.setStateError(fault);
      }
   }

   @Transactional()
   private SupportBundleInfoHmsEntity deleteSupportBundleTx(String key) {
      SupportBundleInfoHmsEntity bundle
         = supportBundleInfoHmsRepository.find(key);
      if (bundle != null) {
         // Remove bundle from file system and database.
         deleteBundle(bundle);
      }
      return bundle;
   }

   @Transactional(propagation=Propagation.MANDATORY)
   private void deleteBundle(SupportBundleInfoHmsEntity bundle) {
      boolean isFolderDeleted = false;
      String key = bundle.key_;

      // Remove bundle from file system.
      isFolderDeleted = deleteBundleFromFileSystem(key);

      // A failed file removal is only logged; the database row is removed anyway, so the files
      // stay on disk with no record pointing at them.
      if (!isFolderDeleted) {
         log.error(new StringBuilder().append("Failed to delete bundle ")
               .append(key).append(" from file system. ")
               .append("Some files and folders may be left as garbage.")
               .append(" Continuing deletion task.").toString());
      }

      log.debug(new StringBuilder()
            .append("Removing an existing bundle from database. Bundle id = ")
            .append(key).toString());
      supportBundleInfoHmsRepository.remove(bundle);
   }

   private boolean deleteBundleFromFileSystem(String key) {
      File bundleFolder = getBundleFolder(key);
      String absolutePath = bundleFolder.getAbsolutePath();
      log.debug(new StringBuilder()
            .append("Removing an existing bundle from file system.")
            .append(" Bundle id = ").append(key)
            .append(", folder = ").append(absolutePath).toString());
      // Removes the whole per-bundle folder, not only the bundle file.
      return deleteFolder(bundleFolder);
   }

   /**
    * Uses the same Options.WithId derivation as getBundleFile, so a key's folder and file stay
    * consistent.
    */
   private File getBundleFolder(String key) {
      File bundleFolder
         = new HmsSupportBundleFile.Options.WithId(bundlesFolder, logsFolder, key).bundleFolder;
      return bundleFolder;
   }

   private File getBundleFile(String key) {
      File bundleFile
         = new HmsSupportBundleFile.Options.WithId(bundlesFolder, logsFolder, key).bundleFile;
      return bundleFile;
   }

   @Override
   public void generateSupportBundle(Future<ManagedObjectReference> f) {

      // Same task pattern as deleteSupportBundle; the runnable carries no arguments because the
      // bundle key is created during generation.
      TaskRunnable generateBundleTask = new TaskRunnable() {
         @Override
         public void go() {
            generateSupportBundleWithTask(task);
         }
      };
      taskManager.runTaskBuilder(generateBundleTask)
                 .name("Generate Support Bundle")
                 .future(f)
                 .executorId("diagnostics")
                 .run();
   }

   /**
    * Catches every Throwable, so any unchecked failure, such as the RuntimeException from
    * getDownloadLink, ends the task with a generic HmsMethodFault; the detail goes only to the
    * log.
    */
   private void generateSupportBundleWithTask(HmsTask task) {
      try {
         doGenerateSupportBundleWithTask(task);
      } catch (Throwable t) {
         String message = "Failed to generate support bundle.";
         log.error(message, t);
         HmsMethodFault fault = new HmsMethodFault();
         fault.setMessage(message);
         task.setStateError(fault);
      }
   }

   private void doGenerateSupportBundleWithTask(HmsTask task) {
      try {
         // The quota is enforced before anything is written, so the new bundle fits once the
         // oldest record is evicted; NoResources comes only when the quota is exceeded and no
         // record is found.
         ensureSupportBundleQuota(task);
      } catch (NoResources f) {
         task.setStateError(f);
         return;
      }
      HmsSupportBundleInfo hmsBundleInfo = new HmsSupportBundleInfo();
      // The list may include the embedded server, which is counted here but skipped in the
      // collection loop.
      List<HbrServerEntity> hbrs = fetchHbrServerList();
      int hbrCnt = 0;
      if (hbrs != null && hbrs.size() > 0) {
         hbrCnt = hbrs.size();
      }
      // One step for the local bundle, one per listed server and one for finishing. With three
      // servers, 100 / 5 = 20: progress goes to 20 after the local bundle, 40 and 60 for two
      // non-embedded servers, and 80 at the end, because the embedded server's step is never
      // added.
      int tasksToPerform = 2 + hbrCnt;
      double onePortion = 100.0 / tasksToPerform;
      double progress = 0;
      HmsSupportBundleFile.Generator gsb = new HmsSupportBundleFile.Generator(log);
      // The key is created before the files, since it names the bundle folder and is embedded in
      // each remote bundle id.
      hmsBundleInfo.key = HmsSupportBundleFile.Generator.newHmsBundleId();
      HmsSupportBundleFile.CreationInfo bundleFileInfo = gsb.generateHmsSupportBundleAndGetExitCode(
               hmsBundleInfo.key, bundlesFolder, logsFolder);
      // A grandExitCode of zero is the only success signal.
      boolean isBundleGeneratedSuccessfully = (bundleFileInfo.grandExitCode == 0);
      progress += onePortion;
      task.updateProgress((int)progress);
      // On failure, no record is stored, so the quota is unaffected. The message includes the
      // generator's stderr when generationResult is present, and persist() saves the error state.
      if(!isBundleGeneratedSuccessfully) {
         task.setState(TaskInfo.State.error);
         HmsMethodFault fault = new HmsMethodFault();
         HmsSupportBundleFile.CreationInfo.BundleGenerationResult result = bundleFileInfo.generationResult;
         fault.setMessage(
            new StringBuilder()
               .append("Failed to generate support bundle")
               .append(result != null ?
                   (new StringBuilder().append(": '")
                        .append(bundleFileInfo.generationResult.execResult.stderr)
                        .append("'. ").toString()) : ". ")
               .append("Error code is: ").append(bundleFileInfo.grandExitCode)
               .toString());
         task.setStateError(fault);
         task.persist();
         return;
      }
      if (hbrCnt != 0) {
         HbrSupportBundleInfo[] arrHbrInfos =
              new HbrSupportBundleInfo[hbrs.size()]; // we store all bundles except for embedded one
         int i = 0;
         // Servers are asked one after another on this thread. A failing server yields an entry
         // carrying its fault instead of aborting the loop, so the local bundle is still stored.
         for (HbrServerEntity hbr : hbrs) {
            UUID hbrUuid = hbr.getUuid();
            String hbrMoId = hbr.getMoValue();
            if (embeddedHbrHelper.isEmbeddedHbr(hbrUuid)) {
               continue;
            }
            HbrSupportBundleInfo hbrBi = generateHbrSupportBundleInfo(
              hbrUuid, hbrMoId, hmsBundleInfo.key);
            arrHbrInfos[i++] = hbrBi;
            progress += onePortion;
            task.updateProgress((int)progress);
         }
         hmsBundleInfo.hbrBundles = Arrays.copyOf(arrHbrInfos, i);
      } else {
         log.debug("Bundles for VR Servers will not be generated"
            + " - no VR is registered to this HMS.");
      }
      // The MD5 is null when hashing fails; generation still completes, and the record is stored
      // without a checksum.
      hmsBundleInfo.md5 = getBundleMd5(hmsBundleInfo.key);
      hmsBundleInfo.size  = bundleFileInfo.generationResult.bundleSize;
      hmsBundleInfo.timeCreated = new GregorianCalendar();
      // The link is stored in the record here, but listings rebuild it from the current address.
      hmsBundleInfo.downloadLink = getDownloadLink(hmsBundleInfo.key);
      progress += onePortion;
      task.updateProgress((int)progress);
      // The record is persisted before the task is marked successful, so a listing made after
      // success always sees the bundle.
      ManagedObjectReference res = persistSupportBundle(task, hmsBundleInfo);
      task.setStateSuccess(res);
   }

   /**
    * Builds an https URL from this server's registered address and port, with the path
    * /support/download and the bundle key as the "key" query parameter. Construction errors become
    * an unchecked exception, which surfaces through both generation and listing.
    */
   private String getDownloadLink(String bundleKey) {
      URIBuilder downloadRequest;
      try {
         downloadRequest = new URIBuilder(
                     new URL("https", serverRegistry.getThisServer().getAddress(),
                           serverRegistry.getThisServer().getPort(), "/support/download").toString());
         downloadRequest.addParameter("key", bundleKey);
      } catch (URISyntaxException | MalformedURLException e) {
         throw new RuntimeException("Failed to create download link for bundle with key " + bundleKey);
      }
      return downloadRequest.toString();
   }

   @Transactional(readOnly=true)
   private List<HbrServerEntity> fetchHbrServerList() {
      return hbrServerRepository.list();
   }

   @Transactional
   private ManagedObjectReference persistSupportBundle(HmsTask task, HmsSupportBundleInfo bi) {
      assert (task != null && bi != null);
      SupportBundleInfoHmsEntity entity = new SupportBundleInfoHmsEntity(bi,
            task._getRef().getValue(), task.getQueuedTime().getTime());
      supportBundleInfoHmsRepository.create(entity);
      // The returned reference carries the bundle key as its value, typed as DiagnosticsManager.
      ManagedObjectReference res = new MoRef(DiagnosticsManager.class, bi.key);
      log.info(new StringBuilder()
            .append("Successfully created diagnostic bundle ")
            .append(bi.key).toString());
      return res;
   }

   /**
    * Checks if generatation of one more support bundle will violate quota.
    * If yes, deletes the oldest existing bundle.
    *
    * @param task the task for which support bundle is generated.
    * @throws NoResources in case the bundles count exceeds quota and no bundle is found.
    */
   @Transactional
   private void ensureSupportBundleQuota(HmsTask task) throws NoResources {
      // Only one bundle is evicted per call. With a maximum of 5 and 5 stored, the oldest is
      // removed, leaving 4 plus the new one. With a maximum of 3 and 5 stored, one is removed and
      // one added, so 5 remain.
      int bundlesCount = supportBundleInfoHmsRepository.count();
      boolean bundeQuotaExceeded = maxBundlesSupported <= bundlesCount;
      if (bundeQuotaExceeded) {
         String message = new StringBuilder()
               .append("Quota exceeded. HMS is configured to support at most ")
               .append(maxBundlesSupported).append(" bundle(s), currently there are ")
               .append(bundlesCount).append(" bundle(s) active.").toString();
         log.info(new StringBuilder()
               .append(message).append("Deleting oldest support bundle.").toString());
         SupportBundleInfoHmsEntity oldestBundle
            = supportBundleInfoHmsRepository.findOldest();
         if (oldestBundle != null) {
            deleteBundle(oldestBundle);
            log.info(new StringBuilder()
                  .append("Deleted bundle from DB ").append(oldestBundle).toString());
         } else {
            NoResources fault = new NoResources();
            fault.setMessage(message);
            log.error("Bundle deletion from DB failed - no bundles found.", fault);
            throw fault;
         }
      }
   }

   /**
    * Generates a support bundle at the given VR server and returns its info,
    * or the fault in case the generation failed.
    * @param hbrUuid
    * @param hbrMoId
    */
   private DiagnosticsManager.HbrSupportBundleInfo generateHbrSupportBundleInfo(UUID hbrUuid, String hbrMoId,
         String hmsBundleKey) {
      Exception fault = null;
      DiagnosticsManager.SupportBundleInfo info = null;
      log.trace(new StringBuilder()
            .append("Generating support bundle at HBR with UUID=").append(hbrUuid)
            .append(" and moId=").append(hbrMoId).toString());
      try {
         ServerManager hbrStub = getHbrLogsManager(hbrUuid);
         log.trace(new StringBuilder()
               .append("Accessing HBR ").append(hbrUuid).append(" with ").append(hbrStub).toString());
         ManagedObjectReference hbrTaskRef = hbrStub.generateSupportBundle();
         com.vmware.vim.binding.hbr.replica.TaskInfo taskInfo =
               HbrTaskMonitor.waitForCompletingTaskInfo(
                                                   getHbrAdminView(hbrUuid),
                                                   hbrTaskRef,
                                                   new StringBuilder()
                                                   .append("Generate support bundle for Hbr ")
                                                   .append(hbrUuid).toString());
         if (com.vmware.vim.binding.hbr.replica.TaskInfo.State.success.equals(taskInfo.getState())) {
            com.vmware.vim.binding.hbr.replica.SupportBundleInfo hbrBundle =
                  (com.vmware.vim.binding.hbr.replica.SupportBundleInfo) taskInfo.getResult();
            // Rewrites the remote key into a combined id carrying the local bundle key and the
            // server UUID; retrieveSupportBundleChunk recognizes this form and unpacks it back to
            // the server's own key.
            hbrBundle.key = HmsSupportBundleFile.Generator.packHbrBundleId(hbrBundle.key, hmsBundleKey, hbrUuid);
            log.trace(new StringBuilder()
                  .append("Bundle ").append(hbrBundle.key).append(" generated for ")
                  .append("HBR with UUID=").append(hbrUuid)
                  .append(" and moId=").append(hbrMoId).toString());
            // Timestamp parsing here can throw ParseException, which the catch below turns into
            // the entry's fault.
            info = hmsBundleInfoFromHbrBundleInfo(hbrBundle);
         } else if (com.vmware.vim.binding.hbr.replica.TaskInfo.State.error.equals(taskInfo.getState())) {
            fault = taskInfo.getError();
         }
      } catch (Throwable t) {
         // Any failure, including stub creation, the remote call, waiting or parsing, is wrapped
         // as an HmsMethodFault with the cause attached.
         fault = FaultFactory.newHmsFault(t.getLocalizedMessage(), t);
         log.error(new StringBuilder().append("Failed to get bundle from  HBR with UUID=")
               .append(hbrUuid).append(" and moId=").append(hbrMoId).toString(), t);
      }
      // The entry names the server by its managed object id, which is stored as the HbrServer
      // reference.
      HbrSupportBundleInfo hbrBi = new HbrSupportBundleInfo(
         new MoRef(HbrServer.class, hbrMoId),
         fault, info);
      return hbrBi;
   }

   private HbrServerView getHbrAdminView(UUID hbrUuid)
         throws InterruptedException, ExecutionException {
      // Looks the server up in the registry by UUID; the admin view is cast to HbrServerView for
      // task monitoring and stub creation.
      com.vmware.hms.net.HbrServer hbrServer = serverRegistry.getHbrServer(hbrUuid);
      return (HbrServerView)hbrServer.getAdminView();
   }

   private ServerManager getHbrLogsManager(UUID hbrUuid)
         throws InterruptedException, ExecutionException {
      // The stub targets the fixed object id "HbrServerManager" and serves bundle generation,
      // chunk download and log-level calls.
      ServerManager hbrStub = (ServerManager) getHbrAdminView(hbrUuid).
            createStub(ServerManager.class, new MoRef(ServerManager.class, "HbrServerManager"));
      return hbrStub;
   }

   /**
    * Calculates MD5 sum for specified file.
    *
    * @param key bundle identifier.
    * @return bundle's MD5, in Hex string format, or null in case of any exception.
    */
   private String getBundleMd5(String key) {
      File bundleFile = getBundleFile(key);
      Throwable t = null;
      String message = new StringBuilder()
            .append("Cannot calculate MD5 for bundle ").append(key)
            .append(", file ").append(bundleFile.getAbsolutePath()).toString();
      try {
         byte[] md5 = calcualteMd5(bundleFile);
         // A signum of 1 keeps the digest positive. toString(16) drops leading zeros, so a digest
         // starting with byte 0x0F gives 31 hex digits, and the loop pads it to 32.
         BigInteger bigInt = new BigInteger(1, md5);
         String res = bigInt.toString(16);
         while (res.length() < 32) {
            res = new StringBuilder()
                  .append("0").append(res).toString();
         }
         return res;
      } catch (NoSuchAlgorithmException e) {
         t = e;
      } catch (FileNotFoundException e) {
         t = e;
      } catch (IOException e) {
         t = e;
      }
      // Every failure path sets t, so this logs once and falls through to return null.
      if (t != null) {
         log.error(message, t);
      }
      return null;
   }

   private byte[] calcualteMd5(File f)
         throws NoSuchAlgorithmException, FileNotFoundException, IOException {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      try (InputStream is = new FileInputStream(f)) {
         // 1 << 20 is 1048576 bytes, which is the largest amount read per call.
         byte[] buffer = new byte[1 << 20]; // Don't read more than 1 Mb at a time
         int read = 0;
         // read returns -1 at end of file, which stops the loop; the last partial read is hashed
         // up to its length only.
         while( (read = is.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
         }
      }

      return digest.digest();
   }

   private DiagnosticsManager.SupportBundleInfo hmsBundleInfoFromHbrBundleInfo(
         com.vmware.vim.binding.hbr.replica.SupportBundleInfo hbrBundle)
         throws ParseException {
      // Converts the remote timestamp text to a Calendar; a malformed value throws ParseException
      // to the caller.
      Calendar time = ConfigHelper.hbrTimeToCalendar(hbrBundle.timestamp);
      DiagnosticsManager.SupportBundleInfo supportBundleInfo
         = new DiagnosticsManager.SupportBundleInfo(
            hbrBundle.key, time, hbrBundle.size, hbrBundle.md5);
      return supportBundleInfo;
   }

   @Transactional
   @Override
   public HmsSupportBundleInfo loadHmsSupportBundleInfo(String key) {
      SupportBundleInfoHmsEntity supportBundleInfoHmsEntity = supportBundleInfoHmsRepository.find(key);
      return supportBundleInfoHmsEntity != null
            ? supportBundleInfoHmsEntity.getHmsSupportBundleInfo()
                  : null;
   }

   @Transactional(readOnly=true)
   private HmsSupportBundleInfo[] listSupportBundlesInternal() {
      List<SupportBundleInfoHmsEntity> list
         = supportBundleInfoHmsRepository.list();
      HmsSupportBundleInfo[] result;
      // An empty repository yields null rather than an empty array, and listSupportBundles passes
      // that null through to the Future.
      if (list.isEmpty()) {
         result =  null;
      } else {
         List<HmsSupportBundleInfo> res = new ArrayList<>(list.size());
         for (SupportBundleInfoHmsEntity entity : list) {
            HmsSupportBundleInfo bundleInfo = entity.getHmsSupportBundleInfo();
            // The link is rebuilt on every listing from the current registered address, replacing
            // the one stored at generation time.
            bundleInfo.setDownloadLink(getDownloadLink(bundleInfo.getKey()));
            res.add(bundleInfo);
         }
         result = res.toArray(new HmsSupportBundleInfo[res.size()]);
      }
      return result;
   }

   @Override
   public void listSupportBundles(Future<HmsSupportBundleInfo[]> f) {
      HmsSupportBundleInfo[] result = listSupportBundlesInternal();
      // Runs synchronously on the caller's thread rather than as a task; an exception from the
      // listing propagates instead of reaching the Future.
      f.set(result);
   }

   @Override
   public void getLogLevel(String category, Future<String> f) {
      // An empty string is Slf4jUtil's failure result; it is logged and still returned to the
      // caller as the level.
      String logLevel = Slf4jUtil.getLevel(category);
      if (logLevel.equals("")) {
         log.error(new StringBuilder()
            .append("Failed to get log level for category ")
            .append(category).toString());
      }
      f.set(logLevel);
   }

   @Override
   public void retrieveSupportBundleChunk(final String key, final long offset, final int chunkSize,
         Future<Binary> f) {
      log.debug(new StringBuilder()
         .append("Bundle chunk [").append(offset).append(":").append(chunkSize)
         .append("] for ").append(key).append(" requested.").toString());
      // Dispatches by the key's form: local bundle keys read the file, combined remote ids are
      // forwarded to the HBR server, and anything else fails with a NotFound that has no message.
      if (HmsSupportBundleFile.Generator.isHmsBundleId(key)) {
         retrieveSupportBundleChunkHms(key, offset, chunkSize, f);
      } else if (HmsSupportBundleFile.Generator.isHbrBundleId(key)) {
         retrieveSupportBundleChunkHbr(key, offset, chunkSize, f);
      } else {
         NotFound notFound = new NotFound();
         f.setException(notFound);
      }
   }

   private void retrieveSupportBundleChunkHbr(String key, long offset, int chunkSize,
         Future<Binary> f ) {
      try {
         // NotFound is logged and passed on, an HmsMethodFault is passed on unlogged, and anything
         // else is wrapped into an HmsMethodFault naming the key.
         Binary binary = doRetrieveSupportBundleChunkHbr(key, offset, chunkSize);
         f.set(binary);
      } catch (NotFound fault) {
         log.error(fault.getMessage(), fault);
         f.setException(fault);
      } catch (HmsMethodFault fault) {
         f.setException(fault);
      } catch (Throwable t) {
         String msg = new StringBuilder()
            .append("Failed bundle read for bundle ").append(key).toString();
         log.error(msg, t);
         f.setException(FaultFactory.newHmsFault(msg, t));
      }
   }

   private Binary doRetrieveSupportBundleChunkHbr(String key, long offset, int chunkSize)
         throws InterruptedException, ExecutionException, HmsMethodFault, NotFound {
      // The remote record is found by the full combined key; the server is found through the moId
      // stored in it, and the key is unpacked to the server's own id before the remote call.
      SupportBundleInfoHbrEntity hbrBundle = supportBundleInfoHbrRepository.findHbrBundle(key);
      if (hbrBundle != null) {
         HbrServerEntity hbrSvrEntity = fetchHbrServer(hbrBundle.hbrServerMoId);
         if (hbrSvrEntity != null) {
            UUID hbrUuid = hbrSvrEntity.getUuid();
            String hbrKey = HmsSupportBundleFile.Generator.unpackHbrBundleId(key);
            ServerManager hbrStub = getHbrLogsManager(hbrUuid);
            Binary binary = hbrStub.supportBundleChunk(hbrKey, offset, chunkSize);
            log.debug(new StringBuilder()
               .append("Successfully retrieved bundle chunk [").append(offset).append(":").append(chunkSize)
               .append("] for ").append(key).toString());
            return binary;
         } else {
            HmsMethodFault fault = new HmsMethodFault();
            fault.setMessage(
                  new StringBuilder().append("Cannot find VR Server with moId")
                  .append(hbrBundle.hbrServerMoId).toString());
            throw fault;
         }
      } else {
         NotFound fault = new NotFound();
         fault.setMessage(
            new StringBuilder()
            .append("Could not find VR bundle ").append(key).toString());
         throw fault;
      }
   }

   @Transactional(readOnly=true)
   private HbrServerEntity fetchHbrServer(String hbrServerMoId) {
      return hbrServerRepository.find(hbrServerMoId);
   }

   private void retrieveSupportBundleChunkHms(String key, long offset, int chunkSize,
         Future<Binary> f) {
      try {
         File file = getBundleFile(key);
         // A missing path or a directory at that path both produce NotFound, with the absolute
         // path in the message.
         if (!file.exists() || !file.isFile()) {
            String msg = new StringBuilder()
               .append("Bundle file ")
               .append(file.getAbsolutePath())
               .append(" not found.")
               .toString();
            log.error(msg);
            NotFound notFound = new NotFound();
            notFound.setMessage(msg);
            f.setException(notFound);
            return;
         }
         long fileLength = file.length();
         // Valid offsets run from 0 to length - 1; for a 1000-byte file, offset 1000 is rejected.
         // When both offset and chunkSize are bad, only "offset" is reported.
         boolean isBadOffset = offset < 0 || fileLength <= offset;
         boolean isBadChunkSize = chunkSize <= 0;

         if (isBadOffset || isBadChunkSize) {
            OutOfBounds outOfBounds = new OutOfBounds();
            if (isBadOffset) {
               outOfBounds.setArgumentName("offset");
            } else {
               outOfBounds.setArgumentName("chunkSize");
            }
            f.setException(outOfBounds);
            return;
         }
         try {
            // Caps a request at 1048576 bytes, so asking for 5 MB returns at most 1 MB.
            chunkSize = Math.min(1048576, chunkSize);
            byte[] data = new byte[chunkSize];
            try (DataInputStream d = new DataInputStream(
                  new FileInputStream(file))) {
               d.skip(offset);
               int read = d.read(data);
               // A short read trims the buffer. For a 1000-byte file at offset 900 with chunkSize
               // 500, up to 100 bytes come back.
               if (read < data.length) {
                  data = Arrays.copyOf(data, read);
               }
            }
            f.set(new BinaryImpl(data));
            log.trace(new StringBuilder()
               .append("Bundle chunk [").append(offset).append(":").append(chunkSize)
               .append("] for ").append(key).append(" was successfully sent.").toString());
         } catch (IOException e) {
            String msg = new StringBuilder()
               .append("Failed reading support bundle with key ").append(key)
               .append(". Bundle file ").append(file.getAbsolutePath()).toString();
            log.error(msg, e);
            HmsMethodFault fault = FaultFactory.newHmsFault(msg, e);
            f.setException(fault);
         }
      } catch (Throwable t) {
         String msg = new StringBuilder()
            .append("Failed bundle read for bundle ").append(key).toString();
         log.error(msg, t);
         f.setException(FaultFactory.newHmsFault(msg, t));
      }
   }

   @Override
   public void setLogLevel(String category, String level, Future<Void> f) {
      try {
         // Level.valueOf needs an exact enum constant name: "DEBUG" is accepted, while "debug"
         // throws IllegalArgumentException and is only logged at debug level.
         Level l = Level.valueOf(level);
         try {
            Logger logToChange = LoggerFactory.getLogger(category);
            Slf4jUtil.setLevel(logToChange, l);
         } catch (Throwable e) {
            log.error(new StringBuilder()
               .append("Failed to set log level to '")
               .append(level).append(" for category ")
               .append(category).toString());
         }
      } catch (IllegalArgumentException e) {
         log.debug(new StringBuilder()
            .append("Log category ").append(category)
            .append(" level was not set because provided argument '")
            .append(level).append("' is not a valid ")
            .append(Level.class.getCanonicalName()).append(" name.").toString());
      }
      // The Future always completes normally, even when the level name is invalid or applying it
      // failed, so callers cannot detect either case.
      f.set();
   }

   @Override
   public void setHbrServerLogLevel(String hbrUuid, String logModule, String level, Future<Void> f) {
      try {
         // A malformed UUID string throws IllegalArgumentException, which is caught and passed to
         // the Future like any stub or remote failure.
         ServerManager serverManager = getHbrLogsManager(UUID.fromString(hbrUuid));
         serverManager.changeLoglevel(logModule, level);
         f.set();
      } catch (Exception e) {
         f.setException(e);
      }
   }

   @Override
   public void getHbrServerLogModules(String hbrUuid, Future<String[]> f) {
      try {
         ServerManager serverManager = getHbrLogsManager(UUID.fromString(hbrUuid));
         // The remote module list is returned as-is; lookup, stub or remote failures reach the
         // caller through the Future.
         f.set(serverManager.getLogModules());
      } catch (Exception e) {
         f.setException(e);
      }
   }
}
