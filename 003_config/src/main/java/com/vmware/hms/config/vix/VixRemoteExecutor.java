/*
 * Runs shell commands inside a guest VM through the vCenter guest operations API and returns the
 * exit code with the captured stdout and stderr. The VM is found by IP or DNS name, or by the host
 * in the registered VR extension's SOAP URL when no address is given. remoteCommand creates guest
 * temp files, uploads stdin, starts /bin/bash -c with redirections, polls the process every 200
 * ms, then downloads the output over HTTPS using the ESX host's SSL thumbprint and deletes the
 * temp files. Guest calls go through callWithRetries, and listProcesses may replace the password
 * held in the shared guestAuth while a command runs.
 */
package com.vmware.hms.config.vix;

import com.vmware.hms.config.CommandResult;
import com.vmware.hms.config.RemoteCommandExecutor;
import com.vmware.hms.config.error.BadVcExtensionError;
import com.vmware.hms.config.error.IllegalArgumentError;
import com.vmware.hms.config.error.RemoteFailure;
import com.vmware.hms.config.error.VrConfigException;
import com.vmware.hms.config.error.VrConfigExceptionMapper;
import com.vmware.hms.config.helper.InetUtil;
import com.vmware.hms.config.helper.PasswordUtil;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.SearchIndex;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.GuestOperationsFault;
import com.vmware.vim.binding.vim.fault.GuestOperationsUnavailable;
import com.vmware.vim.binding.vim.fault.InvalidGuestLogin;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.vm.guest.FileManager;
import com.vmware.vim.binding.vim.vm.guest.GuestAuthentication;
import com.vmware.vim.binding.vim.vm.guest.GuestOperationsManager;
import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;
import com.vmware.vim.binding.vim.vm.guest.ProcessManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VixRemoteExecutor extends RemoteCommandExecutor {
   private static final Logger log = LoggerFactory.getLogger(VixRemoteExecutor.class);
   public static final String CHARSET = "UTF-8";
   public static final int DEFAULT_TIMEOUT = 900;
   protected static final int START_PROGRAM_RETRY_TIMES = 10;
   protected static final int CREATE_TEMP_FILE_RETRY_TIMES = 10;
   protected static final int TRANSFER_FILE_RETRY_TIMES = 10;
   protected static final int DELETE_FILE_RETRY_TIMES = 10;
   protected static final int GET_GUEST_FILE_URL_RETRY_TIMES = 10;
   protected static final int RETRY_INTERVALS = 500;
   public static final String DEFAULT_WORKING_DIRECTORY = "/opt/vmware/hms";
   /**
    * Guest VM that every file and process operation targets; fixed for the life of the executor.
    */
   protected final ManagedObjectReference vraVm;
   /**
    * Credentials for every guest call. listProcesses can overwrite its password in place, so later
    * calls made by this executor use the new one.
    */
   protected final GuestAuthentication guestAuth;
   protected final Client vc;
   /**
    * Counted in poll iterations, not seconds: the default of 900 becomes 4500 iterations.
    */
   protected final int timeout;
   /**
    * Working directory given to every started program.
    */
   protected final String workingDirectory;

   /**
    * Resolves the VM from the address before any other constructor runs, so a lookup failure means
    * no executor is created. Interactive session is off and the default timeout applies.
    */
   public VixRemoteExecutor(String vraAddress, String vraUser, String vraPassword, Client vc) {
      this(findHmsVm(vraAddress, vc), new NamePasswordAuthentication(false, vraUser, vraPassword),
            vc, DEFAULT_TIMEOUT);
   }

   public VixRemoteExecutor(ManagedObjectReference vraVm, GuestAuthentication guestAuth,
      Client vc, int timeout) {
      this(vraVm, guestAuth, vc, timeout, DEFAULT_WORKING_DIRECTORY);
   }

   public VixRemoteExecutor(ManagedObjectReference vm, GuestAuthentication guestAuth,
      Client vc, int timeout, String workingDirectory) {
      this.vraVm = vm;
      this.guestAuth = guestAuth;
      this.vc = vc;
      // the process state is polled every 200 ms, i.e. five polls per second of timeout
      this.timeout = timeout * 5;
      this.workingDirectory = workingDirectory;
   }

   @Override
   public CommandResult command(byte[] stdin, boolean escape, Integer expectedCode, String newPassword, String... command) {
      try {
         return this.remoteCommand(stdin, escape, expectedCode, command, this.vc, newPassword, null);
      } catch (Exception e) {
         if (e instanceof InvalidGuestLogin) {
            List<String> msgArgs = new ArrayList<>();
            String uri = this.vc.getBinding().getEndpointUri().toString();
            msgArgs.add(uri);
            throw VrConfigExceptionMapper.buildVrConfigException("com.vmware.vr.config.invalid_credentials", e, msgArgs);
         } else {
            throw VrConfigException.handleException("Appliance remote command has failed", e);
         }
      }
   }

   @Override
   public CommandResult cmd(String stdoutFile, boolean escape, String... command) {
      try {
         return this.remoteCommand(null, escape, Integer.valueOf(0), command, this.vc, null, stdoutFile);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Looks up the host's thumbprint before opening the connection. For HTTPS it accepts any
    * hostname and relies on a TLSv1.2 context whose only trust manager is built from that
    * thumbprint. A plain HTTP URL is returned unchanged.
    */
   protected HttpURLConnection hostConnect(String _url, Client client, SearchIndex idx) throws Exception {
      URL url = new URL(_url);
      String esxThumbprint = this.getEsxThumbprint(url, client, idx);
      URLConnection connection = url.openConnection();
      if (connection instanceof HttpsURLConnection) {
         HttpsURLConnection sslConn = (HttpsURLConnection)connection;
         sslConn.setHostnameVerifier((hostname, session) -> {
            return true;
         });
         SSLContext sc = SSLContext.getInstance("TLSv1.2");
         sc.init(null, new TrustManager[]{new ThumbprintTrustManager(esxThumbprint)}, new SecureRandom());
         sslConn.setSSLSocketFactory(sc.getSocketFactory());
      }

      return (HttpURLConnection)connection;
   }

   /**
    * Identity hook; every transfer URL passes through it before hostConnect, so subclasses can
    * redirect transfers.
    */
   protected String rewriteHostUrl(String url) {
      return url;
   }

   /**
    * Temp files are created in order stdin, stdout, stderr, all with the same random prefix. Each
    * one is deleted in a scope that begins after its creation, so a failure creating a later file
    * still removes the earlier ones. Deletion failures are only logged.
    */
   protected CommandResult remoteCommand(byte[] stdin, boolean escape, Integer expectedCode, String[] command, Client client, String newPassword, String providedStdoutFile) throws Exception {
      ServiceInstance vcSi = (ServiceInstance)client.createStub(ServiceInstance.class, "ServiceInstance");
      ServiceInstanceContent content = vcSi.getContent();
      GuestOperationsManager opsMgr = (GuestOperationsManager)client.createStub(GuestOperationsManager.class, content.getGuestOperationsManager());
      boolean useCustomStdoutfile = providedStdoutFile != null;
      FileManager fileMgr = (FileManager)client.createStub(FileManager.class, opsMgr.getFileManager());
      ProcessManager procMgr = (ProcessManager)client.createStub(ProcessManager.class, opsMgr.getProcessManager());
      String cmd0 = "/bin/bash";
      String cmd = "-c ";
      if (escape) {
         // The whole command becomes a single argument to bash -c. Redirections for stdin, stdout
         // and stderr are appended to it below.
         cmd = cmd + escape(escape(command));
      } else {
         cmd = cmd + escape(StringUtils.join(command, ' '));
      }

      log.debug("Executing " + PasswordUtil.getCommandName(command));
      String tmpFilePrefix = UUID.randomUUID().toString();
      String stdinFile = null;
      String stdoutFile = null;
      if (stdin != null) {
         // Created outside the try blocks, so the outermost finally is responsible for deleting
         // it.
         stdinFile = this.callWithRetries(CREATE_TEMP_FILE_RETRY_TIMES, RETRY_INTERVALS, () -> {
            return fileMgr.createTemporaryFile(this.vraVm, this.guestAuth, tmpFilePrefix, "vr", "");
         });
      }

      CommandResult result = null;

      try {
         if (!useCustomStdoutfile) {
            stdoutFile = this.callWithRetries(CREATE_TEMP_FILE_RETRY_TIMES, RETRY_INTERVALS, () -> {
               return fileMgr.createTemporaryFile(this.vraVm, this.guestAuth, tmpFilePrefix, "vr", "");
            });
         }

         try {
            String stderrFile = this.callWithRetries(CREATE_TEMP_FILE_RETRY_TIMES, RETRY_INTERVALS, () -> {
               return fileMgr.createTemporaryFile(this.vraVm, this.guestAuth, tmpFilePrefix, "vr", "");
            });

            CommandResult commandResult;
            try {
               // Also passed to hostConnect and used there to find the ESX host that serves each
               // transfer URL.
               SearchIndex idx = (SearchIndex)client.createStub(SearchIndex.class, content.getSearchIndex());
               if (stdin != null) {
                  this.writeGuestFile(client, idx, fileMgr, this.vraVm, stdinFile, stdin);
                  cmd = cmd + " <" + escape(stdinFile);
               }

               // A caller-supplied stdout path takes the place of the temp file, and the flag
               // keeps that file from being read or deleted.
               cmd = cmd + " 1>" + escape(useCustomStdoutfile ? providedStdoutFile : stdoutFile);
               cmd = cmd + " 2>" + escape(stderrFile);
               ProcessManager.ProgramSpec progSpec = new ProcessManager.ProgramSpec(cmd0, cmd, this.workingDirectory, new String[0]);
               Long pid = this.callWithRetries(START_PROGRAM_RETRY_TIMES, RETRY_INTERVALS, () -> {
                  return procMgr.startProgram(this.vraVm, this.guestAuth, progSpec);
               });
               String stdout = null;
               String stderr = null;
               Integer exitCode = -1;
               int failedTimes = 0;

               // Failed ListProcess attempts also use up iterations, so transient faults shorten
               // the wait. If the loop ends while the process still runs, the command times out.
               for (int i = 0; i < this.timeout; ++i) {
                  ProcessManager.ProcessInfo[] processInfo = null;

                  try {
                     processInfo = this.listProcesses(procMgr, newPassword, pid);
                  } catch (InvalidPowerState e) {
                     throw e;
                  } catch (GuestOperationsUnavailable | TaskInProgress | InvalidState | TransportProtocolException e) {
                     ++failedTimes;
                     log.warn("Could not execute ListProcess for cmd [" + PasswordUtil.getCommandName(command) + "] in pid [" + pid + "]. " + "Will retry(Failed " + failedTimes + " times).", e);
                     Thread.sleep(200L);
                     continue;
                  }

                  // An empty answer for a PID that was just started is treated as a hard failure,
                  // not retried.
                  if (processInfo == null || processInfo.length < 1) {
                     throw new VrConfigException("Could not obtain ProcessInfo from VIX API for PID: " + pid, null, "com.vmware.vr.config.general_failure", null);
                  }

                  exitCode = processInfo[0].exitCode;
                  // A null exit code means the process is still running. Output is downloaded only
                  // after it finishes, because the redirected files are not complete before then.
                  if (exitCode != null) {
                     if (!useCustomStdoutfile) {
                        stdout = this.readGuestFile(client, idx, fileMgr, this.vraVm, stdoutFile);
                     }

                     stderr = this.readGuestFile(client, idx, fileMgr, this.vraVm, stderrFile);
                     break;
                  }

                  Thread.sleep(200L);
               }

               if (exitCode == null) {
                  throw new VrConfigException("Timed out waiting for remote command to finish, PID: " + pid, null, "com.vmware.vr.config.general_failure", null);
               }

               commandResult = new CommandResult(command, exitCode, stdout, stderr);
               // A null expectedCode skips the check. The RemoteFailure still carries the full
               // result and passes through the catch below, which removes the stderr file.
               if (expectedCode != null && expectedCode.intValue() != exitCode.intValue()) {
                  throw new RemoteFailure(commandResult);
               }
            } catch (Throwable e) {
               try {
                  this.callWithRetries(DELETE_FILE_RETRY_TIMES, RETRY_INTERVALS, () -> {
                     fileMgr.deleteFile(this.vraVm, this.guestAuth, stderrFile);
                     return null;
                  });
               } catch (Exception deleteError) {
                  log.warn("Could not delete temporary file from VR Appliance", deleteError);
               }

               throw e;
            }

            try {
               // Assigned only on the success path; any thrown error leaves the method without
               // returning.
               result = commandResult;
               this.callWithRetries(DELETE_FILE_RETRY_TIMES, RETRY_INTERVALS, () -> {
                  fileMgr.deleteFile(this.vraVm, this.guestAuth, stderrFile);
                  return null;
               });
            } catch (Exception e) {
               log.warn("Could not delete temporary file from VR Appliance", e);
            }
         } finally {
            if (!useCustomStdoutfile) {
               try {
                  // Copied into an effectively final local so the lambda can capture it.
                  String stdoutFileConst = stdoutFile;
                  this.callWithRetries(DELETE_FILE_RETRY_TIMES, RETRY_INTERVALS, () -> {
                     fileMgr.deleteFile(this.vraVm, this.guestAuth, stdoutFileConst);
                     return null;
                  });
               } catch (Exception e) {
                  log.warn("Could not delete temporary file from VR Appliance", e);
               }
            }

         }
      } finally {
         if (stdinFile != null) {
            try {
               String finalStdinFile = stdinFile;
               this.callWithRetries(DELETE_FILE_RETRY_TIMES, RETRY_INTERVALS, () -> {
                  fileMgr.deleteFile(this.vraVm, this.guestAuth, finalStdinFile);
                  return null;
               });
            } catch (Exception e) {
               log.warn("Could not delete temporary file from VR Appliance", e);
            }
         }

      }

      return result;
   }

   /**
    * Searches hosts, not VMs, by the transfer URL's host. The first match's SSL thumbprint is
    * used. No match, or a null result after a SystemError, gives a RuntimeException.
    */
   protected String getEsxThumbprint(URL url, Client client, SearchIndex idx) {
      ManagedObjectReference[] matches = search(idx, url.getHost(), false);
      if (matches != null && matches.length >= 1) {
         ManagedObjectReference hostRef = matches[0];
         HostSystem host = (HostSystem)client.createStub(HostSystem.class, hostRef);
         return host.getSummary().getConfig().getSslThumbprint();
      } else {
         throw new RuntimeException("Could not find host with address: " + url.getHost());
      }
   }

   /**
    * Retries only on a login failure, and only when a new password is given and the credentials
    * are name/password. The stored password is replaced only after the retry succeeds, so a failed
    * retry leaves guestAuth unchanged.
    */
   protected ProcessManager.ProcessInfo[] listProcesses(ProcessManager procMgr, String newPassword, long pid) throws GuestOperationsFault, InvalidState, TaskInProgress {
      try {
         return procMgr.listProcesses(this.vraVm, this.guestAuth, new long[]{pid});
      } catch (InvalidGuestLogin e) {
         // the password may have been changed by the running command; retry with the new one
         if (newPassword != null && this.guestAuth instanceof NamePasswordAuthentication) {
            NamePasswordAuthentication auth2 = new NamePasswordAuthentication(this.guestAuth.isInteractiveSession(), ((NamePasswordAuthentication)this.guestAuth).getUsername(), newPassword);
            ProcessManager.ProcessInfo[] result = procMgr.listProcesses(this.vraVm, auth2, new long[]{pid});
            ((NamePasswordAuthentication)this.guestAuth).setPassword(newPassword);
            return result;
         } else {
            throw e;
         }
      }
   }

   /**
    * Starts the transfer with retries, then reads the whole HTTP response body as UTF-8. The
    * connection is never explicitly disconnected, only its stream is closed.
    */
   protected String readGuestFile(Client client, SearchIndex idx, FileManager fileMgr, final ManagedObjectReference vmRef, final String path) throws Exception {
      FileManager.FileTransferInformation transfer = this.callWithRetries(10, 500, () -> {
         return fileMgr.initiateFileTransferFromGuest(vmRef, this.guestAuth, path);
      });
      String url = this.rewriteHostUrl(transfer.getUrl());
      URLConnection connection = this.hostConnect(url, client, idx);

      try (InputStream inputStream = connection.getInputStream()) {
         return IOUtils.toString(inputStream, "UTF-8");
      }
   }

   protected void writeGuestFile(Client client, SearchIndex idx, FileManager fileMgr, ManagedObjectReference vmRef, String path, byte[] data) throws Exception {
      // Uses owner 0, group 0 and permissions 384.
      this.writeGuestFile(client, idx, fileMgr, vmRef, path, data, 0, 0, 384L);
   }

   protected void writeGuestFile(final Client client, final SearchIndex idx, final FileManager fileMgr, final ManagedObjectReference vmRef, final String path, final byte[] data, final int ownerId, final int groupId, final long permissions) throws Exception {
      Calendar now = Calendar.getInstance();
      String putUrl = this.callWithRetries(10, 500, () -> {
         // Passes the exact byte count and overwrite=true, so an existing file at the path is
         // replaced. The create and modify times are both set to the same timestamp.
         return fileMgr.initiateFileTransferToGuest(vmRef, this.guestAuth, path, new FileManager.PosixFileAttributes(now, now, null, ownerId, groupId, permissions), (long)data.length, true);
      });
      String url = this.rewriteHostUrl(putUrl);
      HttpURLConnection connection = this.hostConnect(url, client, idx);
      boolean failed = false;

      try {
         // Set before the first step that can throw. If setup or the write fails, the finally
         // block closes the response stream and swallows its IOException so that the original
         // exception propagates.
         failed = true;
         connection.setDoOutput(true);
         connection.setRequestMethod("PUT");
         try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(data);
         }

         failed = false;
      } finally {
         if (failed) {
            try {
               connection.getInputStream().close();
            } catch (IOException ignored) {
            }

         }
      }

      // reading the response reports a failed upload as an IOException
      connection.getInputStream().close();
   }

   public String getVmMoId() {
      return this.vraVm.getValue();
   }

   /**
    * Several matches are only logged, and the first one returned by SearchIndex is used. No match
    * gives an IllegalArgumentError that names applianceAddress as the bad argument.
    */
   public static ManagedObjectReference findHmsVm(String applianceAddress, Client client) {
      ServiceInstance vcSi = (ServiceInstance)client.createStub(ServiceInstance.class, "ServiceInstance");
      ServiceInstanceContent content = vcSi.getContent();
      SearchIndex idx = (SearchIndex)client.createStub(SearchIndex.class, content.getSearchIndex());
      applianceAddress = resolveApplianceAddress(applianceAddress, client, content);
      ManagedObjectReference[] matches = search(idx, applianceAddress, true);
      if (matches != null && matches.length >= 1) {
         if (matches.length > 1) {
            List<String> matchVmIds = Arrays.asList(matches).stream().map((x) -> {
               return x.getValue();
            }).collect(Collectors.toList());
            log.warn("Multiple VMs found [" + String.join(", ", matchVmIds) + "] for address " + applianceAddress + " (using " + matches[0].getValue() + ")");
         }

         return matches[0];
      } else {
         List<String> args = new ArrayList<>(Arrays.asList("applianceAddress"));
         throw new IllegalArgumentError("Unable to locate VM with address " + applianceAddress + " into " + "the vCenter Server inventory.", null, args);
      }
   }

   protected static String resolveApplianceAddress(String applianceAddress, Client client, ServiceInstanceContent content) {
      // Any non-blank value is returned as given, without validation. Only a blank or null address
      // falls back to the extension lookup.
      if (StringUtils.isNotBlank(applianceAddress)) {
         return applianceAddress;
      } else {
         ExtensionManager extMgr = (ExtensionManager)client.createStub(ExtensionManager.class, content.getExtensionManager());
         Extension extension = extMgr.findExtension("com.vmware.vcHms");
         if (extension == null) {
            throw new BadVcExtensionError("VR Extension not found in VC!");
         } else {
            Extension.ServerInfo[] serverInfo = extension.getServer();
            if (serverInfo != null) {
               // Only the first SOAP entry is considered. The text after the first '|' is parsed
               // as a URI and only its host is returned, which may be null if the URI has no host
               // part.
               for (Extension.ServerInfo info : serverInfo) {
                  if ("SOAP".equals(info.getType())) {
                     try {
                        String serverUrl = info.getUrl();
                        // the URL may be prefixed with "<something>|"
                        int pos = serverUrl.indexOf(124);
                        if (pos >= 0) {
                           serverUrl = serverUrl.substring(pos + 1);
                        }

                        return (new URI(serverUrl)).getHost();
                     } catch (URISyntaxException e) {
                        throw new BadVcExtensionError("Unable to determine VR appliance address.", e);
                     }
                  }
               }
            }

            // Reached when the server list is null or has no SOAP entry.
            throw new BadVcExtensionError("Invalid VR Extension ServerInfo.");
         }
      }
   }

   /**
    * vmSearch true finds VMs and false finds hosts. IPv4 is searched as given, IPv6 is
    * canonicalised before the IP search, and anything else is treated as a DNS name.
    */
   protected static ManagedObjectReference[] search(SearchIndex idx, String address, boolean vmSearch) {
      address = InetUtil.stripBrackets(address);

      try {
         if (InetAddressValidator.getInstance().isValidInet4Address(address)) {
            return idx.findAllByIp(null, address, vmSearch);
         } else {
            return InetAddressValidator.getInstance().isValidInet6Address(address) ? idx.findAllByIp(null, InetUtil.canonicalizeIpv6Address(address), vmSearch) : idx.findAllByDnsName(null, address, vmSearch);
         }
      } catch (SystemError e) {
         log.error("Error while searching for a VM with address: " + address, e);
         // Callers treat null the same as no match.
         return null;
      }
   }

   /**
    * maxRetries counts total attempts: with 10 and 500 ms, the tenth failure is thrown after nine
    * sleeps, about 4.5 seconds in all. Only the listed transient faults are retried,
    * InvalidPowerState fails at once, and any other exception propagates on the first failure.
    */
   protected <T> T callWithRetries(int maxRetries, int retryInterval, Callable<T> task) throws Exception {
      int count = 0;
      T result = null;

      while(true) {
         try {
            result = task.call();
            return result;
         } catch (InvalidPowerState e) {
            throw e;
         } catch (GuestOperationsUnavailable | TaskInProgress | InvalidState | TransportProtocolException e) {
            ++count;
            if (count >= maxRetries) {
               throw e;
            }

            log.warn("Hitting errors when execute task, will retry: " + count + "/" + maxRetries, e);
            Thread.sleep((long)retryInterval);
         }
      }
   }
}
