/* Stand-in host program (see HostStandIn): the telemetry upload service. Every POST (or PUT) under
 * its path is accepted and kept in memory (path, query, content type, body); a GET answers the
 * number of uploads kept and, with ?list, their paths and sizes as JSON. */
package com.vmware.vim.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class UploadServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;
   private static final Logger log = LoggerFactory.getLogger(UploadServlet.class);
   private static final int MAX_KEPT = 1000;

   /** One upload as received. */
   static final class Upload {
      final String path;
      final String query;
      final String contentType;
      final byte[] body;
      final long time = System.currentTimeMillis();

      Upload(String path, String query, String contentType, byte[] body) {
         this.path = path;
         this.query = query;
         this.contentType = contentType;
         this.body = body;
      }
   }

   private final transient List<Upload> uploads = new ArrayList<>();

   /** The bodies of the uploads kept, oldest first. */
   List<String> bodies() {
      List<String> result = new ArrayList<>();
      synchronized (uploads) {
         for (Upload u : uploads) {
            result.add(new String(u.body, java.nio.charset.StandardCharsets.UTF_8));
         }
      }
      return result;
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      byte[] body;
      try (InputStream in = req.getInputStream()) {
         body = in.readAllBytes();
      }
      Upload u = new Upload(req.getRequestURI(), req.getQueryString(), req.getContentType(), body);
      synchronized (uploads) {
         uploads.add(u);
         if (uploads.size() > MAX_KEPT) {
            uploads.remove(0);
         }
      }
      log.info("Upload of {} bytes to {}", body.length, u.path);
      resp.setStatus(HttpServletResponse.SC_CREATED);
      resp.setContentLength(0);
   }

   @Override
   protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      doPost(req, resp);
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      ObjectMapper mapper = new ObjectMapper();
      ObjectNode out = mapper.createObjectNode();
      synchronized (uploads) {
         out.put("count", uploads.size());
         if (req.getParameter("list") != null) {
            ArrayNode list = out.putArray("uploads");
            for (Upload u : uploads) {
               ObjectNode n = list.addObject();
               n.put("path", u.path);
               n.put("query", u.query);
               n.put("contentType", u.contentType);
               n.put("size", u.body.length);
               n.put("time", u.time);
            }
         }
      }
      byte[] bytes = mapper.writeValueAsBytes(out);
      resp.setContentType("application/json");
      resp.setContentLength(bytes.length);
      resp.getOutputStream().write(bytes);
   }
}
