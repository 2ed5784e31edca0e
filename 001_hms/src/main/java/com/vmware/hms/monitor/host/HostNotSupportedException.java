/*
 * An exception for a host that is rejected as unsupported. It carries the host's name, its managed
 * object reference and its product version, so a catcher can report which host failed and why. All
 * three are set only by the constructor.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.HmsException;
import com.vmware.jvsl.util.ProductVersion;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HostNotSupportedException extends HmsException {

   private static final long serialVersionUID = 1L;

   private String hostName;
   private ManagedObjectReference hostRef;
   private ProductVersion version;

   public HostNotSupportedException(String message, String hostName, ManagedObjectReference hostRef, ProductVersion version) {
      super(message);
      this.hostName = hostName;
      this.hostRef = hostRef;
      this.version = version;
   }

   public String getHostName() {
      return hostName;
   }

   public ManagedObjectReference getHostRef() {
      return hostRef;
   }

   public ProductVersion getVersion() {
      return version;
   }
}
