/*
 * Serves a fixed XML document over HTTP GET that lists the supported HMS VMODL namespace versions.
 * The document is built once, when the servlet instance is created, from the versions between the
 * newest HMS version and version12. It is kept as bytes in fileBuf and written unchanged on every
 * request. generateVersionsXml treats the first list element as the current version and every
 * later element as a prior version.
 */
package com.vmware.hms.versions;

import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.hms.version.version12;
import com.vmware.vim.binding.hms.version.versions;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionsDownloadServlet extends HttpServlet {
   private static final Logger log = LoggerFactory.getLogger(VersionsDownloadServlet.class);

   /**
    * Generated serial version UID
    */
   private static final long serialVersionUID = 6727637650837812682L;

   /**
    * Built in the field initializer, so the version lookup and XML generation run once per servlet
    * instance, and an exception there fails construction rather than a request. The no-argument
    * getBytes() encodes with the platform default charset.
    */
   protected final byte[] fileBuf = generateVersionsXml(
         VmodlVersions.getVersionsBetween(versions.HMS_VERSION_NEWEST, version12.class)).getBytes();

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp)
         throws ServletException, IOException {

      if (fileBuf == null) {
         log.warn("The '.xml' file containing supported HMS VMODL versions not found.");
         resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
         return;
      }

      // The header carries the byte count of the encoded document, not its character count.
      resp.addHeader("Content-length", Integer.toString(fileBuf.length));
      resp.getOutputStream().write(fileBuf, 0, fileBuf.length);
      log.info("'.xml' file containing supported HMS VMODL versions sent.");
   }

   /**
    * Builds the XML listing the newest HMS VMODL version and its prior versions.
    */
   private static String generateVersionsXml(List<VmodlVersion> sortedVersions) {
      // The list must hold at least one version, because calling next() on an empty iterator
      // throws NoSuchElementException.
      Iterator<VmodlVersion> versions = sortedVersions.iterator();

      StringBuilder xml = new StringBuilder();
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
      xml.append("<namespaces version=\"1.0\">\n");
      xml.append("   <namespace>\n");

      VmodlVersion ver = versions.next();
      xml.append(new StringBuilder().append("      <name>urn:")
            .append(ver.getNamespace()).append("</name>\n").toString());

      xml.append(new StringBuilder().append("      <version>")
            .append(ver.getVersionId()).append("</version>\n").toString());

      // Example: versions A, B, C yield <version>A</version> and a priorVersions block with B then
      // C, while a single version yields no priorVersions element. The do-while runs only after
      // hasNext() has confirmed another element, so next() is never called past the end.
      if (versions.hasNext()) {
         xml.append("      <priorVersions>\n");
         do {
            ver = versions.next();
            xml.append("         <version>").append(ver.getVersionId())
                  .append("</version>\n");
         } while (versions.hasNext());
         xml.append("      </priorVersions>\n");
      }
      xml.append("   </namespace>\n");
      xml.append("</namespaces>\n");

      return xml.toString();
   }
}
