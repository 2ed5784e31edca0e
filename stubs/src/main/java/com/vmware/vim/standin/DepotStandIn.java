/* Stand-in host program (see HostStandIn): the VC's host-settings offline depots (the service-API
 * depot service beside the service accounts, with the task service of the tasks it starts) and the
 * file upload service the depots are made from (the update manager's, over plain HTTP on
 * 127.0.0.1:9084, the port the code names; not served when that port is taken). A file upload needs
 * a login with the key of a live VC session, the depot calls an administrator's token. A depot is
 * made from an uploaded zip file; its task fails when the file is unknown or no zip. */
package com.vmware.vim.standin;

import com.vmware.cis.Tasks;
import com.vmware.cis.TasksTypes;
import com.vmware.cis.task.Info;
import com.vmware.cis.task.Status;
import com.vmware.esx.settings.depots.Offline;
import com.vmware.esx.settings.depots.OfflineTypes;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.StdError;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DepotStandIn {
   private static final Logger log = LoggerFactory.getLogger(DepotStandIn.class);
   static final int FILE_UPLOAD_PORT = 9084;
   private static final String SUCCESS = "1001";
   private static final String FAILURE = "1002";

   private final SsoAdminStandIn ssoAdmin;
   private final BiPredicate<String, String> liveVcSession;
   private final Map<String, byte[]> files = new LinkedHashMap<>();
   private final Map<String, OfflineTypes.Summary> depots = new LinkedHashMap<>();
   private final Map<String, Info> tasks = new LinkedHashMap<>();
   private Tomcat upload;

   DepotStandIn(SsoAdminStandIn ssoAdmin, BiPredicate<String, String> liveVcSession) {
      this.ssoAdmin = ssoAdmin;
      this.liveVcSession = liveVcSession;
   }

   /** Serves the depot and task services as the service-API services are served (see ServiceAccountStandIn). */
   void register(CallPipeline p) {
      p.register(Offline.class, new ManagedObjectReference(Offline.class.getSimpleName(), Offline.class.getName()),
            new Depots());
      p.register(Tasks.class, new ManagedObjectReference(Tasks.class.getSimpleName(), Tasks.class.getName()),
            new TaskService());
   }

   /** Starts the file upload service on host:9084 unless that port is taken. */
   void startUploads(String host) throws Exception {
      try (ServerSocket probe = new ServerSocket(FILE_UPLOAD_PORT, 1, InetAddress.getByName(host))) {
         log.debug("Port {} is free", probe.getLocalPort());
      } catch (IOException e) {
         log.info("Port {} is taken: no file upload service", FILE_UPLOAD_PORT);
         return;
      }
      File base = Files.createTempDirectory("standin-upload").toFile();
      base.deleteOnExit();
      upload = new Tomcat();
      upload.setBaseDir(base.getAbsolutePath());
      Connector connector = new Connector();
      connector.setPort(FILE_UPLOAD_PORT);
      connector.setProperty("address", host);
      upload.setConnector(connector);
      Context ctx = upload.addContext("", base.getAbsolutePath());
      ctx.setAllowCasualMultipartParsing(true);
      Tomcat.addServlet(ctx, "upload", new UploadServlet());
      ctx.addServletMappingDecoded("/vum-fileupload/*", "upload");
      upload.start();
      log.info("File upload service on http://{}:{}/vum-fileupload/", host, FILE_UPLOAD_PORT);
   }

   boolean servesUploads() {
      return upload != null;
   }

   void stop() throws Exception {
      if (upload != null) {
         upload.stop();
         upload.destroy();
      }
   }

   private synchronized String newTask(StdError error) {
      Info info = new Info();
      info.setStatus(error == null ? Status.SUCCEEDED : Status.FAILED);
      info.setError(error);
      String id = "depot-task-" + UUID.randomUUID();
      tasks.put(id, info);
      return id;
   }

   /** The offline depots: one per uploaded zip file. */
   public final class Depots {
      public Map<String, OfflineTypes.Summary> list() {
         ssoAdmin.requireAdmin();
         synchronized (DepotStandIn.this) {
            return new LinkedHashMap<>(depots);
         }
      }

      public String create_Task(OfflineTypes.CreateSpec spec) {
         ssoAdmin.requireAdmin();
         byte[] content;
         synchronized (DepotStandIn.this) {
            content = spec == null || spec.getFileId() == null ? null : files.get(spec.getFileId());
         }
         if (content == null) {
            return newTask(new NotFound("No uploaded file " + (spec == null ? null : spec.getFileId())));
         }
         List<String> entries = new ArrayList<>();
         try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
               entries.add(e.getName());
            }
         } catch (IOException e) {
            entries.clear();
         }
         if (entries.isEmpty()) {
            return newTask(new StdError("File " + spec.getFileId() + " is no depot (zip)"));
         }
         OfflineTypes.Summary summary = new OfflineTypes.Summary();
         summary.setDescription(spec.getDescription());
         summary.setOwnerdata(spec.getOwnerdata());
         String id = "depot-" + UUID.randomUUID();
         synchronized (DepotStandIn.this) {
            depots.put(id, summary);
         }
         log.info("Offline depot {} ({}, {}) made of {}", id, spec.getDescription(), spec.getOwnerdata(), entries);
         return newTask(null);
      }
   }

   public final class TaskService {
      public Info get(String task, TasksTypes.GetSpec spec) {
         synchronized (DepotStandIn.this) {
            Info info = tasks.get(task);
            if (info == null) {
               throw new NotFound("No task " + task);
            }
            return info;
         }
      }
   }

   /** login (user name and VC session key) and upload (a file, kept under a new file id); answers in XML. */
   private final class UploadServlet extends HttpServlet {
      private static final long serialVersionUID = 1L;

      @Override
      protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         String answer;
         try {
            if (req.getRequestURI().endsWith("/login/")) {
               boolean ok = liveVcSession.test(req.getParameter("sessionid"), req.getParameter("username"));
               if (ok) {
                  req.getSession(true).setAttribute("user", req.getParameter("username"));
               }
               answer = "<statusCode>" + (ok ? SUCCESS : FAILURE) + "</statusCode>";
            } else if (req.getRequestURI().endsWith("/upload/") && req.getSession(false) != null) {
               Part part = req.getPart("file-data");
               byte[] content;
               try (InputStream in = part.getInputStream()) {
                  content = in.readAllBytes();
               }
               String id = UUID.randomUUID().toString();
               synchronized (DepotStandIn.this) {
                  files.put(id, content);
               }
               log.info("Uploaded file {} ({} bytes) as {}", part.getSubmittedFileName(), content.length, id);
               answer = "<statusCode>" + SUCCESS + "</statusCode><file-id>" + id + "</file-id>";
            } else {
               answer = "<statusCode>" + FAILURE + "</statusCode>";
            }
         } catch (javax.servlet.ServletException e) {
            answer = "<statusCode>" + FAILURE + "</statusCode>";
         }
         byte[] body = ("<response>" + answer + "</response>").getBytes(StandardCharsets.UTF_8);
         resp.setContentType("text/xml");
         resp.setContentLength(body.length);
         resp.getOutputStream().write(body);
      }
   }
}
