/*
 * Serves the hbr agent VIB file over HTTP GET, at the URL that VibDeployer passes to hosts in
 * InstallV2. doGet accepts only URIs containing VibDeployer.HBR_AGENT_PATH and maps them to a file
 * name prefix. processRequest then finds a matching .vib in hbrVibDir and streams it with its
 * length set.
 */
package com.vmware.hms.vib;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VibDownloadServlet extends HttpServlet {

   private static final Logger log = LoggerFactory.getLogger(VibDownloadServlet.class);

   private static final String HBR_AGENT_FILE_PREFIX = "vmware-hbr-agent-";

   /**
    * Generated serial version UID
    */
   private static final long serialVersionUID = 7216979259738131012L;

   /** Directory containing hms vibs. */
   private final String hmsVibDir;

   /** Directory containing hbr vibs (hbr agent). */
   private final String hbrVibDir;

   private final boolean scaleOutMode;

   public VibDownloadServlet(String hmsVibDir, String hbrVibDir, boolean scaleOutMode) {
      this.hmsVibDir = hmsVibDir;
      this.hbrVibDir = hbrVibDir;
      this.scaleOutMode = scaleOutMode;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
         throws ServletException, IOException {
      String path = req.getRequestURI();
      String filePrefix;
      // Any other path is answered with 400 and never touches the file system.
      if (path.contains(VibDeployer.HBR_AGENT_PATH)) {
         filePrefix = HBR_AGENT_FILE_PREFIX;
      } else {
         log.warn("{} file was not found.", path);
         resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad Request");
         return;
      }
      processRequest(req, resp, filePrefix);
   }

   private void processRequest(HttpServletRequest req, HttpServletResponse resp, String filePrefix) 
         throws IOException {
      // Only hbrVibDir is searched. Names are lowercased before matching, so
      // VMware-HBR-Agent-x.vib matches the prefix vmware-hbr-agent- and the suffix .vib, which
      // works because filePrefix is itself lowercase.
      File[] vibFiles = new File(hbrVibDir).listFiles((dir, name) -> {
         name = name.toLowerCase(Locale.ENGLISH);
         if (name.startsWith(filePrefix) && name.endsWith(".vib")) {
            return true;
         }
         return false;
      });

      // listFiles returns null for a missing or unreadable directory, so that case also gets 404.
      if (vibFiles == null || vibFiles.length == 0) {
         log.warn("Resource not Found");
         resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested resource could not be found");
         return;
      }

      // With several matches a file is still served, namely the first entry from listFiles, whose
      // order is not fixed.
      if (vibFiles.length > 1) {
         log.warn("{} files found that match file prefix {}", vibFiles.length, filePrefix);
      }

      // The length is set before the copy starts, so the client gets the size in the headers.
      resp.setContentLength(Long.valueOf(vibFiles[0].length()).intValue());
      FileUtils.copyFile(vibFiles[0], resp.getOutputStream());
      log.info("VIB file {} served to {}.", req.getRequestURI(), req.getRemoteHost());
   }
}
