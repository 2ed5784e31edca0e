/*
 * Enables a host in a VR server and manages the SSL thumbprints each side needs.
 * enableHostOnHbrServer rejects hosts below the minimum version, hosts that are not connected,
 * hosts in or entering standby, and hosts without a management NIC. enableHost then collects the
 * NIC IP addresses, and doEnableHost adds the server's thumbprint to the host before registering
 * the host's thumbprint and addresses with the server's StorageManager. Every thumbprint entry
 * written to a host carries the same principal and owner tag, and removal sends the same pair. The
 * event helpers post configured and unconfigured events to VC and only log a posting failure.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.host.ThumbprintAlgorithm;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.remote.HostConfiguredForHbrEvent;
import com.vmware.hms.remote.HostUnconfiguredForHbrEvent;
import com.vmware.hms.util.EventPoster;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.ProductVersion;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.hbr.replica.HostSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.StorageManager;
import com.vmware.vim.binding.hbr.replica.fault.InvalidHostSpec;
import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.SslThumbprintInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Helper class for enabling host into the VR Server.
 * Responsible for handling version specific SSL thumbprint manipulations.
 */
public final class EnableHostOnHbrHelper {
   /**
    * Logger.
    */
   private static final Logger LOG = LoggerFactory.getLogger(
      "hms.monitor.host" + EnableHostOnHbrHelper.class.getSimpleName());

   /**
    * Owner tag set on every thumbprint entry this class adds to or removes from a host.
    */
   public static final String SSL_THUMBPRINT_INFO_OWNER_TAG = "com.vmware.hms";

   /**
    * Principal set on those same entries; the add and remove paths both use it.
    */
   public static final String SSL_THUMBPRINT_INFO_PRINCIPAL = "vpxuser";

   /**
    * The minimal host version supported for VR.
    */
   private static final ProductVersion MIN_HOST_SUPPORTED_VERSION = new ProductVersion("5.0.0");

   private EnableHostOnHbrHelper() {
   }

   /**
    * Add an SSL thumbprint into a host and updates the host.
    *
    * @param host
    *           Host to update.
    * @param thumbprint
    *           Thumbprint to add to the host.
    */
   private static void putThumbprintIntoHost(final HostSystem host, final CertificateThumbprint thumbprint) {
      // Wraps the thumbprint's string form in a one-element array for the bulk method.
      putThumbprintsIntoHost(host, new String[] { thumbprint.toString() });
   }

   /**
    * Add an SSL thumbprint into a host and updates the host.
    *
    * @param host
    *           Host to update.
    * @param sslThumbprints
    *           Thumbprints to add to the host.
    */
   public static void putThumbprintsIntoHost(final HostSystem host, final String[] sslThumbprints) {
      // An empty array returns before any host call, so no empty update is sent.
      if (sslThumbprints.length == 0) {
         return;
      }
      final SslThumbprintInfo spInfo = new SslThumbprintInfo();
      spInfo.setPrincipal(SSL_THUMBPRINT_INFO_PRINCIPAL);
      spInfo.setOwnerTag(SSL_THUMBPRINT_INFO_OWNER_TAG);
      spInfo.setSslThumbprints(sslThumbprints);

      LOG.debug("putThumbprintsIntoHost host:{} <- {}", host._getRef().getValue(), Arrays.toString(sslThumbprints));

      // Sends the add operation by its string name together with the principal, owner tag and
      // thumbprints.
      host.updateSslThumbprintInfo(spInfo, ConfigSpecOperation.add.toString());
   }

   /**
    * Removes an SSL thumbprint from a host and updates the host.
    *
    * @param host
    *           HostSystem to remove the SSL thumb print from.
    * @param thumbprint
    *           The SSLThumbprint to be removed
    */
   public static void removeSslThumbprint(final HostSystem host, final CertificateThumbprint thumbprint) {
      removeThumbprintsFromHost(host, new String[] { thumbprint.toString() });
   }

   /**
    * Removes an SSL thumbprint from a host and updates the host.
    *
    * @param host
    *           HostSystem to remove the SSL thumb print from.
    * @param sslThumbprints
    *           The SSLThumbprints to be removed.
    */
   public static void removeThumbprintsFromHost(final HostSystem host, final String[] sslThumbprints) {
      // As with adding, an empty array returns without contacting the host.
      if (sslThumbprints.length == 0) {
         return;
      }
      final SslThumbprintInfo spInfo = new SslThumbprintInfo();
      spInfo.setPrincipal(SSL_THUMBPRINT_INFO_PRINCIPAL);
      spInfo.setOwnerTag(SSL_THUMBPRINT_INFO_OWNER_TAG);
      spInfo.setSslThumbprints(sslThumbprints);

      LOG.debug("removeThumbprintsFromHost host:{} <- {}", host._getRef().getValue(), Arrays.toString(sslThumbprints));

      // Uses the same principal and owner tag as putThumbprintsIntoHost, with the remove operation
      // name.
      host.updateSslThumbprintInfo(spInfo, ConfigSpecOperation.remove.toString());
   }

   /**
    * Hashes the host's PEM certificate with the requested algorithm.
    */
   public static String extractHostSslThumbprint(final HostSystem host, final ThumbprintAlgorithm thumbprintAlgorithm) {
      final String hostPemCertificate = getHostPemCertificate(host);
      return getHostThumbprint(hostPemCertificate, thumbprintAlgorithm);
   }

   /**
    * Get pem certificate of host <code>host</code>.
    *
    * @param host
    * @return null if the host has no configuration or its certificate cannot be
    *         read, else the pem certificate.
    */
   public static String getHostPemCertificate(final HostSystem host) {
      try {
         byte[] hostPemCertificate = null;
         final ConfigInfo hostCfg = host.getConfig();
         // A host with no config yields null instead of an exception.
         if (hostCfg == null) {
            return null;
         }
         hostPemCertificate = host.getConfig().getCertificate();
         // The certificate bytes are decoded as UTF-8 into the PEM text.
         return new String(hostPemCertificate, "utf8");
      } catch (final Exception e) {
         LOG.error("", e);
         return null;
      }
   }

   /**
    * Get host thumbprint using host pem certificate <code>hostPemCertificate</code>.
    *
    * @param hostPemCertificate
    * @param thumbprintAlgorithm
    * @return host thumbprint, computed with the given hash algorithm.
    */
   static String getHostThumbprint(final String hostPemCertificate, final ThumbprintAlgorithm thumbprintAlgorithm) {
      // Only the algorithm's name is passed to SslUtil.
      return SslUtil.calcThumbprint(hostPemCertificate, thumbprintAlgorithm.getName(), true);
   }

   private static String doEnableHost(final HostSystem host, final String hostVersion, final HbrServer server,
         final String[] vsanAddresses) throws InvalidHostSpec {
      // The hash algorithm comes from the host version through HostInventoryManager, and the
      // server supplies its own thumbprint in that algorithm.
      final ThumbprintAlgorithm algorithm = HostInventoryManager.getHostThumbprintAlgorithm(hostVersion);
      final CertificateThumbprint thumbprintToAddToHost = server.getThumbprint(algorithm);
      // The host trusts the server's thumbprint first. If this call fails, the server is never
      // asked to enable the host.
      putThumbprintIntoHost(host, thumbprintToAddToHost);

      return putHostThumbprintIntoHbrServer(host, vsanAddresses, server);
   }

   /**
    * Adds into VR server replication agent thumbprint of specified host.
    * @param host
    *      Host to add thumbprint for.
    * @param replicationAgentEndPoints
    *       host replication agent endpoints
    * @param server
    *       VR server to update it's replication agent
    *
    * @return VC managed object ID of the host in VR server
    **/
   private static String putHostThumbprintIntoHbrServer(final HostSystem host,
         final String[] replicationAgentEndPoints, final HbrServer server) throws InvalidHostSpec {
      // The StorageManager is reached through the admin view's ReplicationManager and stubbed from
      // the reference that manager returns.
      final HbrServerView view = (HbrServerView) server.getAdminView();
      final ReplicationManager replManager = view.getReplicationManager();
      final ManagedObjectReference smRef = replManager.getStorageManager();
      final StorageManager storageManager = (StorageManager) view.createStub(StorageManager.class, smRef);
      // In this direction the thumbprint always uses HostEntity.THUMBRINT_ALG_FOR_HBR_SERVER,
      // whatever the host version, unlike the algorithm chosen in doEnableHost.
      final String hostThumbprint = extractHostSslThumbprint(host, HostEntity.THUMBRINT_ALG_FOR_HBR_SERVER);

      LOG.debug("putHostThumbprintIntoHbrServer hbrsrv:{} <- {}", server.getUUID(), hostThumbprint);

      final HostSpec spec = new HostSpec();
      // The host is identified to the server by its VC managed object value.
      spec.setHostId(host._getRef().getValue());
      spec.setHostAddresses(replicationAgentEndPoints);
      // The auth string is "-:" followed by the host thumbprint.
      spec.setHostAuth("-:" + hostThumbprint);
      final ManagedObjectReference enableHost = storageManager.enableHost(spec);
      // Returns the value of the reference that enableHost produced on the server.
      return enableHost.getValue();
   }

   public static boolean isHostSupported(final String hostVersion) {
      // Parses the version string and applies the same minimum-version rule.
      return isHostSupported(new ProductVersion(hostVersion));
   }

   public static boolean isHostSupported(final ProductVersion hostVersion) {
      // The host is supported when the minimum does not exceed its version. Version 5.0.0 compares
      // equal and is accepted; any lower version is rejected.
      if (MIN_HOST_SUPPORTED_VERSION.compareTo(hostVersion) <= 0) {
         return true;
      }
      return false;
   }

   public static boolean isDataStoreAccessibleInReadWriteMode(final MountInfo mi) {
      // True only when the mount info is non-null, accessible is exactly TRUE, and the access mode
      // is readWrite. A null accessible flag counts as not accessible.
      if (mi != null && Boolean.TRUE.equals(mi.accessible)
            && MountInfo.AccessMode.readWrite.name().equals(mi.accessMode)) {
         return true;
      }

      return false;
   }

   private static String enableHost(final HostSystem host, final String hostVersion, final HbrServer server,
         final VirtualNic[] listOfNics, final Logger log) throws HostCannotBeEnabledException {
      final String hostName = host.getName();

      // Gather all IP addresses from all provided NICs
      final List<String> nicDevices = new ArrayList<String>();
      // Also fills nicDevices with the device names, which are used only in the failure log.
      final String[] vsanAddresses = HostNetworkHelper.getAllIpAddresses(listOfNics, nicDevices);
      String hbrHostMoId;
      try {
         // On success the info log lists every address sent for the host.
         hbrHostMoId = doEnableHost(host, hostVersion, server, vsanAddresses);
         log.info("Successfully enabled addresses " + Arrays.toString(vsanAddresses) + " for host "
               + hostName + "(" + host._getRef().getValue() + ")");
         return hbrHostMoId;
      } catch (final Exception e) {
         final String devices = Arrays.toString(nicDevices.toArray(new String[0]));
         log.error("Failed to enable host " + hostName + "(" + host._getRef().getValue() + ") for addresses "
               + Arrays.toString(vsanAddresses) + ", using NICs " + devices + ".", e);

         // With no NICs, no addresses were sent, so the message reports that no NIC was available.
         if (listOfNics.length != 0) {
            final HostCannotBeEnabledException exc = new HostCannotBeEnabledException("Failed to enable host "
                  + hostName + "(" + host._getRef().getValue() + ")" + " on any NIC in VR server " + server.getName()
                  + "(" + server.getUUID() + ").");
            Exceptions.logAsErrorAndThrow(log, exc.getMessage(), exc);
         } else {
            final HostCannotBeEnabledException exc = new HostCannotBeEnabledException("Failed to enable host "
                  + hostName + "(" + host._getRef().getValue() + ")" + " in VR server " + server.getName()
                  + "(" + server.getUUID() + ") - no NIC available.");
            Exceptions.logAsErrorAndThrow(log, exc.getMessage(), exc);
         }
      }
      return null;
   }

   /**
    * Enables a host in a VR server.
    *
    * @param hostRef
    *       reference to host
    * @param hostVersion
    *       string representation of host version
    * @param server
    *       VR server to enable thumbprints
    * @param vcAdminView
    *       view to local VC.
    * @param log
    *       logger (which is caller specific)
    *
    * @return VC managed object ID of the host in VR server
    *
    * @throws HostNotSupportedException
    *       Thrown if host is not supported because of it's unsupported version.
    * @throws HostCannotBeEnabledException
    *       Thrown if host (or all its NICs) cannot be enabled for replication.
    * @throws HostConfigFault
    *            Thrown when the host configuration cannot be obtained.
    * @throws InvalidArgument
    *            Thrown on an invalid argument while querying the host.
    **/
   public static String enableHostOnHbrServer(final ManagedObjectReference hostRef,
         final String hostVersion, final HbrServer server, final VcServerView vcAdminView, final Logger log)
         throws HostNotSupportedException, HostCannotBeEnabledException, HostConfigFault, InvalidArgument {
      // Builds a host stub from the VC admin view. All of the following checks query the host
      // through it.
      final HostSystem host = (HostSystem) vcAdminView.createStub(HostSystem.class, hostRef);
      final ConfigInfo hostConfig = host.getConfig();
      final ProductVersion hostProductVersion = hostConfig == null ? null
            : new ProductVersion(hostConfig.getProduct().getVersion());
      // The version is checked first when the configuration is reported, so an unsupported host
      // fails with HostNotSupportedException before its state or NICs are examined.
      if (hostProductVersion != null && !isHostSupported(hostProductVersion)) {
         final String hostName = host.getName();
         final String msg = new StringBuilder().append("Host ").append(hostName).append("(")
               .append(hostRef.getValue()).append(") of version ").append(hostProductVersion)
               .append(" cannot be enabled for VR as it is of unsupported version.").append(" Minimum version for VR is ")
               .append(MIN_HOST_SUPPORTED_VERSION).toString();
         log.warn(msg);
         throw new HostNotSupportedException(msg, hostName, hostRef, hostProductVersion);
      }

      final RuntimeInfo hostRuntimeInfo = host.getRuntime();
      // Any state other than connected, such as disconnected or notResponding, is rejected, and
      // the message says HMS will retry after the host reconnects.
      if (HostSystem.ConnectionState.connected != hostRuntimeInfo.getConnectionState()) {
         final String hostName = host.getName();
         final String msg = new StringBuilder().append("The host ").append(hostName)
               .append(" (").append(host._getRef().getValue()).append(") is '")
               .append(hostRuntimeInfo.getConnectionState()).append("', HMS will re-try enable it after it reconnects.")
               .toString();
         throw new HostCannotBeEnabledException(msg);
      }
      // Standby mode is compared by name because runtime info reports it as a string; the entering
      // and in states are both rejected.
      if (HostSystem.StandbyMode.entering.name().equals(hostRuntimeInfo.getStandbyMode())
            || HostSystem.StandbyMode.in.name().equals(hostRuntimeInfo.getStandbyMode())) {
         final String hostName = host.getName();
         final String msg = new StringBuilder().append("The host ").append(hostName)
               .append(" (").append(host._getRef().getValue()).append(") is '")
               .append(hostRuntimeInfo.getStandbyMode()).append("' standby mode,").append(" HMS will re-try enable")
               .append(" it after it reconnects.").toString();
         throw new HostCannotBeEnabledException(msg);
      }

      final HostNetworkHelper hostNetworkHelper = new HostNetworkHelper(host, vcAdminView);
      final VirtualNic[] nicsToProbe = hostNetworkHelper.getHostVsphereReplicationNfcInterfaces(host, vcAdminView);
      // A null result means no management interface was found. The message names Service Console
      // or Management Network depending on which kind the host uses.
      if (nicsToProbe == null) {
         final String hostName = host.getName();
         String msg = "The host " + hostName + "(" + host._getRef().getValue() + ") has no ";
         if (hostNetworkHelper.usesServiceConsole()) {
            msg += "Service Console";
         } else {
            msg += "Management Network";
         }
         msg += " virtual NICs, HMS cannot enable a host with no management interface.";
         throw new HostCannotBeEnabledException(msg);
      }

      // The result is the host's managed object id in the VR server, as returned by the
      // StorageManager.
      return enableHost(host, hostVersion, server, nicsToProbe, log);
   }

   /**
    * The event targets the host reference. Only HmsException is caught and logged; other
    * exceptions reach the caller.
    */
   public static void postHostConfiguredForHbrEvent(final ManagedObjectReference hostRef,
         final VcServerView vcAdminView) {
      final HostConfiguredForHbrEvent event = new HostConfiguredForHbrEvent();
      event.setManagedObject(hostRef);

      try {
         EventPoster.getInstance().postEvent(vcAdminView, event);
      } catch (final HmsException ex) {
         LOG.warn("Unable to post a host configured event to the local VC", ex);
      }
   }

   /**
    * Unlike the configured variant, this catches every exception, so a posting failure never
    * reaches the caller.
    */
   public static void postHostUnconfiguredForHbrEvent(final String hostMoId, final VcServerView vcAdminView) {
      final HmsEvent event = new HostUnconfiguredForHbrEvent(hostMoId);
      try {
         EventPoster.getInstance().postEvent(vcAdminView, event);
      } catch (final Exception e) {
         LOG.warn("Posting host unconfigured event for host " + hostMoId + " failed.", e);
      }
   }

}
