/*
 * Serves the hbr agent vLCM component zip over HTTP GET from a directory given at construction.
 * doGet accepts only request URIs containing HBR_AGENT_PATH and answers 400 otherwise.
 * processRequest then picks a matching zip from the directory and streams it with its length set.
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

public class VLcmComponentDownloadServlet extends HttpServlet {

   /** Download path for the hbr agent vLCM component .zip file. */
   public static final String HBR_AGENT_PATH = "/vlcm/vmware-hbr-agent.zip";

   private final Logger log = LoggerFactory.getLogger(VLcmComponentDownloadServlet.class);

   /** Directory containing hbr vLCM components (.zip file with the hbr agent). */
   private final String hbrVibDir;


   public VLcmComponentDownloadServlet(String hbrVibDir) {
      this.hbrVibDir = hbrVibDir;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
         throws ServletException, IOException {
      String path = req.getRequestURI();
      // contains() rather than equals(), so the path still matches when a context or servlet
      // prefix precedes it.
      if (path.contains(HBR_AGENT_PATH))
         processRequest(resp, path);
      else {
         log.warn("HBR vLCM component {} was not found.", path);
         resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad Request");
      }
   }

   private void processRequest(HttpServletResponse resp, String path) throws IOException {
      // The suffix is matched case-insensitively, so a name ending in -HBRAgent.ZIP matches too.
      // listFiles returns null when the directory is missing or cannot be read, and the check
      // below treats that like an empty result.
      File[] files = new File(hbrVibDir).listFiles((dir, name) -> {
         name = name.toLowerCase(Locale.ENGLISH);
         return name.endsWith("-hbragent.zip");
      });

      if (files == null || files.length == 0) {
         log.warn("Resource not Found");
         resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested resource could not be found");
         return;
      }

      // Only the first match is sent, and listFiles gives no ordering, so with several matching
      // zips which one is served is not fixed.
      resp.setContentLength(Long.valueOf(files[0].length()).intValue());
      FileUtils.copyFile(files[0], resp.getOutputStream());
      log.info("vLCM component file {} sent.", files[0].getName());
   }
}
