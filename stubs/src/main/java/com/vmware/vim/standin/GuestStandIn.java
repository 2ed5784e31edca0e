/* Stand-in host program (see HostStandIn): the VC's guest operations on the inventory's VMs (the
 * guest operations manager, its file manager and process manager) and the hosts' guest file transfer
 * URLs. A guest is not rebuilt: its files are kept in memory (temporary files, uploads), and a program
 * started in it is not run but recorded and printed ("guest vm-N: recorded ..."), then reported as
 * ended with exit code 0, leaving the files it would write empty. The VM named by --appliance-vm plays
 * the appliance, which is this machine: its guest files are this machine's files and its programs
 * run here ("guest vm-N: ran ..."), through /bin/sh in their working directory, and end with their
 * own exit codes; but a program that would change this machine's logins (passwd, root's SSH keys) is
 * only recorded. Guest logins are checked against the appliance account root with the password the
 * program was started with. */
package com.vmware.vim.standin;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InvalidGuestLogin;
import com.vmware.vim.binding.vim.vm.guest.FileManager;
import com.vmware.vim.binding.vim.vm.guest.GuestAuthentication;
import com.vmware.vim.binding.vim.vm.guest.GuestOperationsManager;
import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;
import com.vmware.vim.binding.vim.vm.guest.ProcessManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps per-VM maps of guest files and started programs, which the FileManager and ProcessManager
 * handlers registered by register share with the servlet from transferServlet. Every call first
 * goes through guest, which checks the VM and the login and returns that VM's file map. An
 * initiate call then stores a transfer id, which the servlet removes on the matching PUT or GET,
 * so each URL works once.
 */
final class GuestStandIn {
   static final String TRANSFER_PATH = "/guestFile";
   private static final String GUEST_USER = "root";

   private final Inventory inventory;
   private final String password;
   private final Supplier<String> baseUrl;
   /** Guest files by VM id, then path. */
   private final Map<String, Map<String, byte[]>> files = new ConcurrentHashMap<>();
   /** Pending transfers by id: { vm id, path, "in" or "out" }. */
   private final Map<String, String[]> transfers = new ConcurrentHashMap<>();
   private final Map<Long, String> processes = new ConcurrentHashMap<>();
   /** The programs run in the appliance VM, by pid. */
   private final Map<Long, Process> running = new ConcurrentHashMap<>();
   /** The VM that plays the appliance (null: none). */
   private final String applianceVm;
   private final AtomicLong pids = new AtomicLong(4000);

   GuestStandIn(Inventory inventory, String password, Supplier<String> baseUrl, String applianceVm) {
      this.inventory = inventory;
      this.password = password;
      this.baseUrl = baseUrl;
      this.applianceVm = applianceVm;
   }

   private boolean isAppliance(ManagedObjectReference vm) {
      return vm.getValue().equals(applianceVm);
   }

   /** Whether a command line would change this machine's logins (the root password, root's SSH keys). */
   private static boolean changesLogins(String line) {
      return line.contains("/usr/bin/passwd") || line.contains("/root/.ssh");
   }

   void register(CallPipeline p, ServiceInstanceContent content) {
      final ManagedObjectReference fileManager = p.register(FileManager.class, "guestOperationsFileManager", new Files());
      final ManagedObjectReference processManager = p.register(ProcessManager.class, "guestOperationsProcessManager",
            new Processes());
      content.guestOperationsManager = p.register(GuestOperationsManager.class, "guestOperationsManager", new Object() {
         @SuppressWarnings("unused")
         public ManagedObjectReference getFileManager() {
            return fileManager;
         }

         @SuppressWarnings("unused")
         public ManagedObjectReference getProcessManager() {
            return processManager;
         }
      });
   }

   HttpServlet transferServlet() {
      return new Transfers();
   }

   /** The guest files of vm, after checking the VM and the login. */
   private Map<String, byte[]> guest(ManagedObjectReference vm, GuestAuthentication auth) {
      if (vm == null || inventory.find(vm.getValue()) == null) {
         throw VcStandIn.notFoundFault("No virtual machine " + vm);
      }
      if (!(auth instanceof NamePasswordAuthentication) || !GUEST_USER.equals(((NamePasswordAuthentication) auth).username)
            || !password.equals(((NamePasswordAuthentication) auth).password)) {
         InvalidGuestLogin fault = new InvalidGuestLogin();
         fault.setMessage("Failed to authenticate with the guest operating system");
         throw fault;
      }
      return files.computeIfAbsent(vm.getValue(), k -> new ConcurrentHashMap<>());
   }

   private static FileNotFound fileNotFound(String path) {
      FileNotFound fault = new FileNotFound();
      fault.setMessage("File " + path + " was not found in the guest");
      return fault;
   }

   private String transfer(ManagedObjectReference vm, String path, String direction) {
      String id = UUID.randomUUID().toString();
      transfers.put(id, new String[] { vm.getValue(), path, direction });
      return baseUrl.get() + TRANSFER_PATH + "?id=" + id;
   }

   public final class Files {
      public String createTemporaryFile(ManagedObjectReference vm, GuestAuthentication auth, String prefix,
            String suffix, String directoryPath) {
         // A missing or empty directory gives /tmp here, where vSphere uses the guest's default
         // temporary directory.
         String dir = directoryPath == null || directoryPath.isEmpty() ? "/tmp" : directoryPath;
         Map<String, byte[]> kept = guest(vm, auth);
         if (isAppliance(vm)) {
            try {
               return java.nio.file.Files.createTempFile(Paths.get(dir), prefix, suffix).toString();
            } catch (IOException e) {
               throw new IllegalStateException("Cannot create a temporary file in " + dir, e);
            }
         }
         String path = dir + "/" + prefix + UUID.randomUUID().toString().substring(0, 8) + suffix;
         kept.put(path, new byte[0]);
         return path;
      }

      public void deleteFile(ManagedObjectReference vm, GuestAuthentication auth, String filePath) {
         Map<String, byte[]> kept = guest(vm, auth);
         if (isAppliance(vm)) {
            try {
               java.nio.file.Files.delete(Paths.get(filePath));
            } catch (NoSuchFileException e) {
               throw fileNotFound(filePath);
            } catch (IOException e) {
               throw new IllegalStateException("Cannot delete " + filePath, e);
            }
         } else if (kept.remove(filePath) == null) {
            throw fileNotFound(filePath);
         }
      }

      public FileManager.FileTransferInformation initiateFileTransferFromGuest(ManagedObjectReference vm,
            GuestAuthentication auth, String guestFilePath) {
         File file = new File(guestFilePath);
         byte[] data = guest(vm, auth).get(guestFilePath);
         if (isAppliance(vm) ? !file.isFile() : data == null) {
            throw fileNotFound(guestFilePath);
         }
         // Only the URL and size are filled in; vSphere also reports the file's attributes.
         FileManager.FileTransferInformation info = new FileManager.FileTransferInformation();
         info.url = transfer(vm, guestFilePath, "out");
         info.size = isAppliance(vm) ? file.length() : data.length;
         return info;
      }

      public String initiateFileTransferToGuest(ManagedObjectReference vm, GuestAuthentication auth,
            String guestFilePath, FileManager.PosixFileAttributes fileAttributes, long fileSize, boolean overwrite) {
         // The fileAttributes argument is never used here, unlike vSphere, which applies the
         // attributes to the uploaded file.
         if (!overwrite && (guest(vm, auth).containsKey(guestFilePath) || isAppliance(vm) && new File(guestFilePath).exists())) {
            com.vmware.vim.binding.vim.fault.FileAlreadyExists fault = new com.vmware.vim.binding.vim.fault.FileAlreadyExists();
            fault.setMessage("File " + guestFilePath + " exists");
            throw fault;
         }
         guest(vm, auth);
         return transfer(vm, guestFilePath, "in");
      }
   }

   public final class Processes {
      public long startProgram(ManagedObjectReference vm, GuestAuthentication auth, ProcessManager.ProgramSpec spec) {
         guest(vm, auth);
         long pid = pids.incrementAndGet();
         // The spec's environment variables are never used here, unlike vSphere, which starts the
         // program with them.
         String line = spec.programPath + (spec.arguments == null ? "" : " " + spec.arguments);
         boolean run = isAppliance(vm) && !changesLogins(line);
         if (run) {
            ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", line).redirectErrorStream(true)
                  .redirectOutput(ProcessBuilder.Redirect.DISCARD);
            if (spec.workingDirectory != null && new File(spec.workingDirectory).isDirectory()) {
               pb.directory(new File(spec.workingDirectory));
            }
            try {
               running.put(pid, pb.start());
            } catch (IOException e) {
               throw new IllegalStateException("Cannot start " + line, e);
            }
         }
         processes.put(pid, vm.getValue());
         System.out.println("guest " + vm.getValue() + ": " + (run ? "ran" : "recorded") + " (pid " + pid + ") " + line);
         System.out.flush();
         return pid;
      }

      public ProcessManager.ProcessInfo[] listProcesses(ManagedObjectReference vm, GuestAuthentication auth, long[] pids) {
         guest(vm, auth);
         List<ProcessManager.ProcessInfo> result = new ArrayList<>();
         // Only programs started through startProgram are listed, and each reports just its pid
         // and exit code. vSphere lists the guest's own processes and also gives their name,
         // owner, command line and times.
         for (Map.Entry<Long, String> p : processes.entrySet()) {
            boolean asked = pids == null || pids.length == 0;
            for (int i = 0; !asked && i < pids.length; i++) {
               asked = pids[i] == p.getKey();
            }
            if (asked && vm.getValue().equals(p.getValue())) {
               ProcessManager.ProcessInfo info = new ProcessManager.ProcessInfo();
               info.pid = p.getKey();
               Process proc = running.get(p.getKey());
               info.exitCode = proc == null ? Integer.valueOf(0) : proc.isAlive() ? null : Integer.valueOf(proc.exitValue());
               result.add(info);
            }
         }
         return result.toArray(new ProcessManager.ProcessInfo[0]);
      }
   }

   /** The transfer URLs: a PUT stores an upload in the guest, a GET answers a guest file. */
   private final class Transfers extends HttpServlet {
      private static final long serialVersionUID = 1L;

      private String[] take(HttpServletRequest req, String direction, HttpServletResponse resp) throws IOException {
         String[] t = transfers.remove(String.valueOf(req.getParameter("id")));
         if (t == null || !direction.equals(t[2])) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
         }
         return t;
      }

      @Override
      protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         String[] t = take(req, "in", resp);
         if (t != null) {
            byte[] body;
            try (InputStream in = req.getInputStream()) {
               body = in.readAllBytes();
            }
            if (t[0].equals(applianceVm)) {
               java.nio.file.Files.write(Paths.get(t[1]), body);
            } else {
               files.computeIfAbsent(t[0], k -> new ConcurrentHashMap<>()).put(t[1], body);
            }
            System.out.println("guest " + t[0] + ": wrote " + t[1] + " (" + body.length + " bytes)");
            System.out.flush();
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentLength(0);
         }
      }

      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         String[] t = take(req, "out", resp);
         byte[] data = t == null ? null : t[0].equals(applianceVm) ? (new File(t[1]).isFile() ? java.nio.file.Files.readAllBytes(Paths.get(t[1])) : null)
               : files.getOrDefault(t[0], new ConcurrentHashMap<>()).get(t[1]);
         if (t != null && data == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
         } else if (data != null) {
            resp.setContentType("application/octet-stream");
            resp.setContentLength(data.length);
            resp.getOutputStream().write(data);
         }
      }
   }
}
