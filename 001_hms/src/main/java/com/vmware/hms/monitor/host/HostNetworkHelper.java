/*
 * Picks the host virtual NICs to use for management traffic and vSphere Replication NFC traffic,
 * and collects their IP addresses. The constructor reads the host once: it takes a
 * VirtualNicManager stub, the NetworkSystem capabilities and the network config, and notes whether
 * the VC is pre-2015. If the host uses a service console NIC, the public methods return the
 * console vnics from that cached config. Otherwise they query the VirtualNicManager live by NIC
 * type. The static getAllIpAddresses then turns any chosen NIC array into a flat list of IPv4 and
 * IPv6 address strings.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.gateway.vc.VcPre2015Bridge;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.IpConfig.IpV6Address;
import com.vmware.vim.binding.vim.host.IpConfig.IpV6AddressConfiguration;
import com.vmware.vim.binding.vim.host.NetCapabilities;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NetConfig;
import com.vmware.vim.binding.vim.host.VirtualNicManager.NicType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.List;

public class HostNetworkHelper {

   /**
    * Every NIC-type query goes through this stub at call time, so those results are not cached the
    * way the capabilities and network info are.
    */
   private final VirtualNicManager vNicManager;
   /**
    * False when VcPre2015Bridge reports a pre-2015 VC; then the NFC NIC type is never queried and
    * only management NICs are used.
    */
   private final boolean queryForVsphereReplicationNfcNics;
   /**
    * Read once in the constructor, so later changes on the host are not seen by this instance.
    */
   private final NetCapabilities netCapabilities;
   private final NetworkInfo networkInfo;

   public HostNetworkHelper(HostSystem host, VcServerView vcView) {

      //
      // Query data needed from host
      //
      ConfigManager configManager = host.getConfigManager();

      ManagedObjectReference virtualNicMoRef = configManager.getVirtualNicManager();
      vNicManager = vcView.createStub(VirtualNicManager .class, virtualNicMoRef);

      queryForVsphereReplicationNfcNics = !VcPre2015Bridge.isVcPre2015(vcView);

      @SuppressWarnings("null")
      ManagedObjectReference netSystemMoRef = configManager.getNetworkSystem();
      NetworkSystem netSystem = vcView.createStub(NetworkSystem.class, netSystemMoRef);

      netCapabilities = netSystem.getCapabilities();

      @SuppressWarnings("null")
      ConfigInfo info = host.getConfig();
      networkInfo = info.getNetwork();

   }


   /**
    * Looks up the NetConfig for the given type and maps each selected key to the candidate NIC
    * with the same key, keeping the selected order. For example, selected ["vmk1"] with candidates
    * [vmk0, vmk1] gives [vmk1]. Returns null when there is no config or either array is missing.
    */
   private VirtualNic[] getNics(NicType nicType) throws HostConfigFault, InvalidArgument {

      VirtualNic[] candidateNics = null;
      String[] selectedNics = null;

      NetConfig netConfig = vNicManager.queryNetConfig(nicType.toString());

      if (netConfig!=null) {
         candidateNics = netConfig.getCandidateVnic();
         selectedNics = netConfig.getSelectedVnic();
      }
      //
      // queryNetConfig might return null,
      //  in this case we currently just return no interfaces
      //
      if ((candidateNics == null) || (selectedNics == null)) {
         return null;
      }

      // One slot per selected key; the assertion below expects each key to match exactly one
      // candidate.
      VirtualNic[] result = new VirtualNic[selectedNics.length];
      for (int i=0; i < selectedNics.length; i++) {
         for (VirtualNic nic : candidateNics) {
            if (selectedNics[i].equals(nic.getKey())) {
               result[i] = nic;
               break;
            }
         }
         assert result[i] != null;
      }

      return result;
   }

   public boolean usesServiceConsole() {
      return netCapabilities.isUsesServiceConsoleNic();
   }

   /**
    * Get ESX virtual console (vswif) node information
    */
   private VirtualNic[] getServiceConsoleNics() {

      // Served from the network info cached at construction, with no further host query.
      return networkInfo.getConsoleVnic();
   }


   /**
    * Get vSphere Replication NFC interfaces, falling back to management interfaces
    */
   private VirtualNic[] getVsphereReplicationNfcNics() throws HostConfigFault, InvalidArgument {

      VirtualNic[] nics = null;

      if (queryForVsphereReplicationNfcNics) {
         nics = getNics(NicType.vSphereReplicationNFC);
      }

      // Covers both the pre-2015 case (nics still null) and an NFC query that finds nothing; the
      // management result may itself be null.
      if ((nics == null) || (nics.length == 0)) {
         nics = getNics(NicType.management);
      }
      return nics;
   }

   public VirtualNic[] getHostVsphereReplicationNfcInterfaces (HostSystem host, VcServerView localVcServerView)
         throws HostConfigFault, InvalidArgument {
      // Service console hosts always get their console NICs, whatever traffic type is asked for;
      // the same rule applies to management below.
      if (usesServiceConsole()) {
         return getServiceConsoleNics();
      }

      return getVsphereReplicationNfcNics();
   }

   /*
    * Returns management interfaces for a host. Depending on the host's
    * configuration this method may return vswif (ESX) or a vmk (ESXi).
    */

   public VirtualNic[] getHostManagementInterfaces (HostSystem host, VcServerView localVcServerView)
         throws HostConfigFault, InvalidArgument {


      if (usesServiceConsole()) {
         return getServiceConsoleNics();
      }

      return getNics(NicType.management);
   }





   /**
    * Adds the key of every NIC that has an IP config to nicsScanned, even a NIC with no usable
    * address. Addresses come out per NIC, IPv4 first and then its IPv6 addresses. Null or empty
    * strings are skipped. managementNics must not be null, or the loop throws.
    */
   public static String[] getAllIpAddresses (VirtualNic[] managementNics, List <String> nicsScanned) {
      List <String> ipAddresses = new ArrayList<String>();

      for (VirtualNic nic : managementNics) {
         IpConfig ipConfig = nic.getSpec().getIp();
         if (ipConfig!=null) {
            nicsScanned.add(nic.getKey());

            if (!StringUtil.isEmptyOrNull(ipConfig.getIpAddress())) {
               ipAddresses.add(ipConfig.getIpAddress());
            }

            IpV6AddressConfiguration ipv6Config = nic.getSpec().getIp().getIpV6Config();
            if ((ipv6Config!=null) && (ipv6Config.getIpV6Address()!=null)) {
               for (IpV6Address ipV6Address : ipv6Config.getIpV6Address()) {
                  if (!StringUtil.isEmptyOrNull(ipV6Address.getIpAddress())) {
                     ipAddresses.add(ipV6Address.getIpAddress());
                  }
               }
            }
         }
      }

      // Gives an empty array, not null, when no address is found.
      return ipAddresses.toArray(new String[0]);
   }

}
