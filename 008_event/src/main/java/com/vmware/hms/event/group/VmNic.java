/*
 * Describes one network interface of a VM as a plain JSON value: the VM id, a MAC address and the
 * network it is attached to, with an optional parent network and network name. The public
 * constructor requires vmId and mac to be present, while the network fields may be null.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.jvsl.util.StringUtil;

@JsonTypeName(value = "VmNic")
public class VmNic {
  // . ---- fields ----
  @JsonProperty
  private String vmId;
  @JsonProperty
  private String mac;
  @JsonProperty
  private String networkId;
  @JsonProperty
  private String parentNetworkId;
  @JsonProperty
  private String networkName;
  // . ---- constructors ----
  @Deprecated
  public VmNic() {
    super();
  }
  
  public VmNic(String vmId, String mac, String networkId, String parentNetworkId, String networkName) {
    if (StringUtil.isEmptyOrNull(vmId)) {
      throw new IllegalArgumentException( "Invalid vmId [" + vmId + "]");
    }    
    // Checked after vmId, so when both are missing the message names vmId; a null mac gives the
    // message Invalid mac [null].
    if (StringUtil.isEmptyOrNull(mac)) {
      throw new IllegalArgumentException( "Invalid mac [" + mac + "]");
    }   
    this.vmId = vmId;
    this.mac = mac;
    this.networkId = networkId;
    this.parentNetworkId = parentNetworkId;
    this.networkName = networkName;
  }
  // . ---- public getters ----
  public String getVmId() {
    return vmId;
  }
  
  public String getMac() {
    return mac;
  }
  
  public String getNetworkId() {
    return networkId;
  }
  
  public String getParentNetworkId() {
    return parentNetworkId;
  }

  public String getNetworkName() {
    return networkName;
  }
  // . ---- public methods ----
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append('[');
    sb.append("vmId: ").append(vmId);    
    sb.append("; mac: ").append(mac);    
    sb.append("; networkId: ").append(networkId);    
    sb.append("; parentNetworkId: ").append(parentNetworkId);    
    sb.append("; networkName: ").append(networkName);    
    sb.append(']');
    return sb.toString();
  }
}
