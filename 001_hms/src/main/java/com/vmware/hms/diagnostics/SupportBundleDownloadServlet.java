/*
 * Checks the caller's SOAP session cookie, then streams one zip archive holding every support
 * bundle recorded under the requested key. doGet and doPost both run the same session check and
 * then call downloadSupportBundle. That method loads the bundle info, names the archive and writes
 * its entries in a fixed order: the HMS bundle fetched chunk by chunk from the diagnostics
 * manager, then the embedded HBR bundle read from the bundle folder on disk, then one entry for
 * each external HBR bundle. When a bundle's copy fails, an extra empty entry follows it, named
 * like that bundle plus the partial suffix. The site name and the local address are read once at
 * construction and reused in entry names.
 */
package com.vmware.hms.diagnostics;

import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.security.authentication.SessionManagerInternal;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.vim.binding.hms.DiagnosticsManager.HbrSupportBundleInfo;
import com.vmware.vim.binding.hms.DiagnosticsManager.HmsSupportBundleInfo;
import com.vmware.vim.binding.hms.DiagnosticsManager.SupportBundleInfo;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.vmomi.core.Future;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet check for support bundle sessions and proxy the requested download
 */
public class SupportBundleDownloadServlet extends HttpServlet {
   private static final Logger log=LoggerFactory.getLogger("hms.diag");

   private static final long serialVersionUID = 1l;

   // characters that are invalid for filename.
   // the array is sorted in order to easily search them.
   private static final char[] INVALID_FILENAME_CHARS = new char[] { 34, 60,
         62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
         18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, ':', '*', '?',
         '\\', '/' };
   /**
    * Name of the request cookie whose value is looked up as the HMS user session; a request
    * without it gets 401.
    */
   private static final String VMWARE_SOAP_SESSION_COOKIE =
         "vmware_soap_session";
   // the character to replace invalid filename chars
   private static final char INVALID_CHARACTER_REPLACEMENT = '_';
   // maximal length of the site name
   private static final int SITE_NAME_MAX_LENGTH = 16;
   // the character of the formatted truncated site name
   private static final char SITE_NAME_TRUNCATED_CHAR = '~';

   // length of the 'hash' part of the filename
   private static final int HASH_PREFIX_LENGTH = 6;

   static {
      // Arrays.binarySearch in toValidFileName gives undefined results on an unsorted array, so
      // this sort has to run before any lookup; a static initializer makes it run once, at class
      // load.
      Arrays.sort(INVALID_FILENAME_CHARS);
   }

   /**
    * The outer archive is served as a zip, while each bundle written inside it gets a tgz
    * extension in its entry name.
    */
   private static final String PACKAGE_CONTENT_TYPE = "application/zip";
   private static final String PACKAGE_FILE_TYPE = "zip";
   private static final String HMS_HBR_FILE_TYPE = "tgz";

   // adding this suffix to the file name indicates that the related log bundle was corrupted.
   private static final String PARTIAL_SUFFIX = ".partial";

   /**
    * Type prefixes that getFileName puts at the front of each entry name.
    */
   private static final String LOG_BUNDLE_HMS_TYPE = "hms";
   private static final String LOG_BUNDLE_HBR_TYPE = "hbr";

   /**
    * File name of the embedded HBR bundle inside the per-key subfolder of bundleFolder;
    * package-visible.
    */
   static final String EMBEDDED_HBR_BUNDLE_FILENAME = "embedded-hbr.tgz";

   // size of bounded data chunk from Retrieve(Log)(Chunk) methods
   private static final int CHUNK_SIZE = 1024 * 1024;

   private final DiagnosticsManagerImpl diagnosticsManager;
   private final ServerRegistryHms serverRegistry;
   private final SessionManagerInternal sessionManager;
   /**
    * Root directory holding one subfolder per bundle key, read by streamBundleFile.
    */
   private final String bundleFolder;
   /**
    * Site name cut to at most SITE_NAME_MAX_LENGTH chars, used only in entry names; the archive
    * name reads the full name instead.
    */
   private final String siteNameFormatted;
   /**
    * This server's address, used as the IP part of the HMS and embedded HBR entry names.
    */
   private final String hmsAddress;

   public SupportBundleDownloadServlet(DiagnosticsManagerImpl diagnosticsManager,
                                       ServerRegistryHms serverRegistry,
                                       SessionManagerInternal sessionManager,
                                       String esxBundlesDirectory) {
      this.diagnosticsManager = diagnosticsManager;
      this.serverRegistry = serverRegistry;
      this.sessionManager = sessionManager;
      this.bundleFolder = esxBundlesDirectory;
      // Name and address are read from the registry here only, so entry names use these values for
      // the servlet's whole life.
      this.siteNameFormatted = getSiteNameFormatted(serverRegistry.getThisServer().getName());
      this.hmsAddress = serverRegistry.getThisServer().getAddress();
   }

   /*
    * The original site name is being truncated in order to avoid extremely long zip entry names.
    * If the truncation actually happens, a special character is appended in order to indicate this.
    */
   private static String getSiteNameFormatted(String siteName) {
      String result = siteName;
      // Example: a 20-char name keeps its first 15 chars and gets '~' appended, for exactly 16; a
      // name of 16 chars or fewer is returned unchanged.
      if (result.length() > SITE_NAME_MAX_LENGTH) {
         result =
               new StringBuilder().append(result.substring(0, SITE_NAME_MAX_LENGTH - 1))
                     .append(SITE_NAME_TRUNCATED_CHAR).toString();
      }
      return result;
   }

   @Override
   public void init() throws ServletException {
      super.init();
   }

   // replace invalid chars with replacement
   private static String toValidFileName(String fileName) {
      // The output always has the input's length, because each char found in the sorted table is
      // swapped for '_' one for one; e.g. "a:b/c" becomes "a_b_c".
      StringBuilder cleanName = new StringBuilder(fileName.length());
      for (int i = 0; i < fileName.length(); i++) {
         char c = fileName.charAt(i);
         if (Arrays.binarySearch(INVALID_FILENAME_CHARS, c) < 0) {
            cleanName.append(c);
         } else {
            cleanName.append(INVALID_CHARACTER_REPLACEMENT);
         }
      }
      return cleanName.toString();
   }

   private String getFileName(String reportType, String ipAddress, Date dateTime, String hash,
                              String fileType) {
      // New format objects on each call, since SimpleDateFormat is not thread-safe and servlet
      // requests can run at the same time.
      DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy"); //NON-NLS-1$
      DateFormat timeFormat = new SimpleDateFormat("hh-mm-ss"); //NON-NLS-1$
      // "[type]-support-[sitename]_[IP]_[mm-dd-yyyy]@[hh-mm-ss][-signature].[filetype]"
      return toValidFileName(MessageFormat.format("{0}-support-{1}_{2}_{3}@{4}{5}.{6}", //NON-NLS-1$
                                                  reportType, siteNameFormatted,
                                                  ipAddress.replace('.', '-'), //NON-NLS-1$
                                                  dateFormat.format(dateTime),
                                                  timeFormat.format(dateTime),
                                                  hash != null ? "-" //NON-NLS-1$
                                                                    + hash
                                                        .substring(0,
                                                                   HASH_PREFIX_LENGTH)
                                                        : "", //NON-NLS-1$
                                                  fileType));
   }
   
   private String getSrmStyleFileName(Date dateTime, String fileType) {
      DateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy"); //NON-NLS-1$
      DateFormat timeFormat = new SimpleDateFormat("hh_mm_ss-aa"); //NON-NLS-1$
      
      // [sitename]
      String siteName = serverRegistry.getThisServer().getName().replaceAll("[^a-zA-Z0-9_ -]+", "-");
      
      // "VMware-VRMS-support-[sitename]-[mm_dd_yyyy]-[hh_mm_ss-aa].[filetype]"
      return toValidFileName(MessageFormat.format("VMware-VRMS-support-{0}-{1}-{2}.{3}", //NON-NLS-1$
            siteName, dateFormat.format(dateTime), timeFormat.format(dateTime), fileType));
   }


   /**
    * Writes the bundle into the already opened stream in pieces of at most CHUNK_SIZE bytes. It
    * returns false at the first failed fetch and keeps the bytes already written. It returns true
    * once the declared size is reached. A size of zero or less writes nothing and returns true.
    */
   private boolean copySupportBundleData(SupportBundleInfo info, OutputStream outputStream)
         throws IOException {
      long totalSize = info.getSize();
      // send file data in chunks
      long byteLength = 0;
      while (byteLength < totalSize) {
         int chunkSize = CHUNK_SIZE;

         // last chunk
         if (byteLength + chunkSize > totalSize) {
            // Example: a 2.5 MiB bundle is read as 1 MiB, 1 MiB, then 0.5 MiB; the cast cannot
            // overflow because the remainder here is below CHUNK_SIZE.
            chunkSize = (int) (totalSize - byteLength);
         }

         Binary binary;
         // The chunk request reports through a Future, and get reads the result right after the
         // call returns.
         Future<Binary> fBinary = new SynchronousFuture<Binary>();
         diagnosticsManager.retrieveSupportBundleChunk(info.getKey(), byteLength, chunkSize,
                                                       fBinary);
         try {
            binary = fBinary.get();
         } catch (ExecutionException e) {
            log.error("Failed reading support bundle chunk (key = " + info.getKey() +
                            ") at position " + byteLength + ": " + e, e);
            return false;
         } catch (InterruptedException e) {
            log.error("Failed reading support bundle chunk (key = " + info.getKey() +
                            ") at position " + byteLength + ": " + e, e);
            return false;
         }
         outputStream.write(binary.asArray());
         // The offset moves by the length actually returned, not by the length requested.
         byteLength += binary.asArray().length;
      }
      return true;
   }

   /**
    * The entry is closed even after a failed copy so later entries can still be written. The
    * failure is then marked by an empty entry with the partial suffix, and the download goes on.
    */
   private void streamHmsSupportBundle(HmsSupportBundleInfo info, ZipOutputStream zipOutputStream)
         throws IOException {
      // "[type]-support-[sitename]_[IP]_[mm-dd-yyyy]@[hh-mm-ss][-signature].tgz"
      String fileName = getFileName(LOG_BUNDLE_HMS_TYPE, hmsAddress, info.getTimeCreated().getTime(), info.getMd5(), HMS_HBR_FILE_TYPE);
      ZipEntry hmsSupportBundleEntry = new ZipEntry(fileName);

      zipOutputStream.putNextEntry(hmsSupportBundleEntry);
      boolean copyOk = copySupportBundleData(info, zipOutputStream);
      zipOutputStream.closeEntry();

      // corrupted log bundle, add an indication to file name
      if (!copyOk) {
         ZipEntry hmsSupportBundlePartialEntry = new ZipEntry(fileName + PARTIAL_SUFFIX);
         zipOutputStream.putNextEntry(hmsSupportBundlePartialEntry);
         zipOutputStream.closeEntry();
      }
   }

   private void streamEmbeddedHbrSupportBundle(HmsSupportBundleInfo info,
                                               ZipOutputStream zipOutputStream) throws IOException {
      // The embedded HBR bundle uses the HMS bundle's key, time and md5, so its entry name differs
      // from the HMS one only in the type prefix.
      streamBundleFile(info, zipOutputStream, EMBEDDED_HBR_BUNDLE_FILENAME, LOG_BUNDLE_HBR_TYPE);
   }

   private void streamBundleFile(HmsSupportBundleInfo info,
                                 ZipOutputStream zipOutputStream,
                                 String bundleFilename, String bundleType)
         throws IOException {
      boolean copyOk = false;
      // Path is <bundleFolder>/<key>/<bundleFilename>.
      File bundle = new File(bundleFolder, info.getKey());
      bundle = new File(bundle, bundleFilename);
      String hmsHbrSupportBundleFileName = getFileName(bundleType, hmsAddress, info.getTimeCreated().getTime(),
            info.getMd5(), HMS_HBR_FILE_TYPE);
      // A missing or unreadable file writes no data entry, only the empty partial entry below. If
      // the copy throws, the finally block closes the entry and the exception goes up to
      // downloadSupportBundle, which skips the partial marker.
      if (bundle.isFile() && bundle.canRead()) {
         zipOutputStream.putNextEntry(new ZipEntry(hmsHbrSupportBundleFileName));
         try (InputStream bundleStream = new FileInputStream(bundle)) {
            IOUtils.copy(bundleStream, zipOutputStream);
            copyOk = true;
         } finally {
            zipOutputStream.closeEntry();
         }
      }
      // corrupted log bundle, add an indication to file name
      if (!copyOk) {
         ZipEntry hbrSupportBundlePartialEntry = new ZipEntry(hmsHbrSupportBundleFileName + PARTIAL_SUFFIX);
         zipOutputStream.putNextEntry(hbrSupportBundlePartialEntry);
         zipOutputStream.closeEntry();
      }
   }

   private void streamExternalHbrSupportBundles(HbrSupportBundleInfo[] hbrSupportBundles,
                                                Map<String, String> hbrServersAddresses,
                                                ZipOutputStream zipOutputStream)
         throws IOException {
      // A null array means there are no external bundles; an empty one loops zero times.
      if (hbrSupportBundles == null) {
         return;
      }
      for (HbrSupportBundleInfo hbrSupportBundleInfo : hbrSupportBundles) {
         String hbrIpAddress = hbrServersAddresses.get(hbrSupportBundleInfo.getHbr().getValue());
         // Without an address there is no IP for the entry name, so this server's bundle is left
         // out with a warning.
         if (hbrIpAddress == null) {
            log.warn("Can not determine IP address for VR server " +
                           hbrSupportBundleInfo.getHbr().getValue() +
                           ". Skipping support bundle.");
            continue;
         }
         // Bundles that carry info are fetched chunk by chunk, like the HMS bundle. Those with
         // only an error are logged and get no entry. Those with neither are passed over without a
         // log line.
         if (hbrSupportBundleInfo.getInfo() != null) {
            String fileName = getFileName(LOG_BUNDLE_HBR_TYPE, hbrIpAddress,
                  hbrSupportBundleInfo.getInfo().getTimeCreated().getTime(),
                  hbrSupportBundleInfo.getInfo().getMd5(),
                  HMS_HBR_FILE_TYPE);

            ZipEntry hbrSupportBundleEntry = new ZipEntry(fileName);
            zipOutputStream.putNextEntry(hbrSupportBundleEntry);
            boolean copyOk = copySupportBundleData(hbrSupportBundleInfo.getInfo(), zipOutputStream);
            zipOutputStream.closeEntry();

            // corrupted log bundle, add an indication to file name
            if (!copyOk) {
               ZipEntry hbrSupportBundlePartialEntry = new ZipEntry(fileName + PARTIAL_SUFFIX);
               zipOutputStream.putNextEntry(hbrSupportBundlePartialEntry);
               zipOutputStream.closeEntry();
            }
         } else if (hbrSupportBundleInfo.error != null) {
            // no bundle was generated for this server, only its error was recorded
            log.warn("Skipping VR server " + hbrIpAddress +
                           " - support bundle that was not generated: " +
                           hbrSupportBundleInfo.error);
         }
      }
   }

   /**
    * A missing key gives 400 and an unknown key gives 404, both before any header is set.
    */
   protected void downloadSupportBundle(HttpServletRequest req, HttpServletResponse resp)
         throws IOException {
      ZipOutputStream zipOutputStream = null;
      try {
         // parse key
         String key = req.getParameter("key");
         if (key == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
         }

         // check key.
         // load info
         HmsSupportBundleInfo info = diagnosticsManager.loadHmsSupportBundleInfo(key);
         if (info == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
         }

         // The address map is fetched before any output, so a registry failure still reaches the
         // client as a 500.
         Map<String, String> hbrServersAddresses = serverRegistry.getHbrServersAddresses();

         // "VMware-VRMS-support-[sitename]-[mm_dd_yyyy]-[hh_mm_ss-aa].zip"
         String filename = getSrmStyleFileName(info.getTimeCreated().getTime(), PACKAGE_FILE_TYPE);

         resp.setContentType(PACKAGE_CONTENT_TYPE);
         // Headers must be set before the zip stream writes to the response output, because the
         // first bytes sent commit the response.
         resp.setHeader("Content-disposition", "attachment; filename=\"" + filename + "\"");

         zipOutputStream = new ZipOutputStream(resp.getOutputStream());

         // HMS bundle
         streamHmsSupportBundle(info, zipOutputStream);
         // embedded HBR bundle
         streamEmbeddedHbrSupportBundle(info, zipOutputStream);
         // external HBR bundles
         streamExternalHbrSupportBundles(info.getHbrBundles(), hbrServersAddresses,
                                         zipOutputStream);

         // This close writes the zip's trailing directory and lets an error there reach the catch;
         // closeQuietly in finally covers the early returns and the failure paths.
         zipOutputStream.close();
      } catch (Exception e) {
         log.error("Failed to download support bundle, reason: ", e);
         // Once streamed data has committed the response, a later failure is only logged and the
         // client keeps a truncated archive.
         if (!resp.isCommitted()) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
      } finally {
         IOUtils.closeQuietly(zipOutputStream);
      }
   }

   @Deprecated
   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // authenticate
      if (sessionManager.findHmsUserSession(getSoapSessionCookie(req)) == null) {
         resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }
      downloadSupportBundle(req, resp);
   }

   /**
    * Requests without a matching session get 401 before any download work starts.
    */
   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // authenticate
      if (sessionManager.findHmsUserSession(getSoapSessionCookie(req)) == null) {
         resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }
      // download
      downloadSupportBundle(req, resp);
   }

   private String getSoapSessionCookie(HttpServletRequest req) {
       // getCookies returns null, not an empty array, when the request carries no cookies.
       Cookie[] cookies = req.getCookies();
       if (cookies == null) {
           return null;
       }
       // Returns the value of the first cookie with the session name, or null if none matches.
       for (Cookie cookie : cookies) {
           if (VMWARE_SOAP_SESSION_COOKIE.equals(cookie.getName())) {
               return cookie.getValue();
           }
       }
       return null;
   }
}
