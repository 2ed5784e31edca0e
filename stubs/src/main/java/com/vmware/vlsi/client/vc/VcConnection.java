/* Stand-in for the helper library's connection to the virtualization manager: its service
 * content is read once on demand. */
package com.vmware.vlsi.client.vc;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;

public class VcConnection extends VlsiConnection {
   private volatile ServiceInstanceContent content;

   public VcConnection(VlsiSettings settings) throws Exception {
      super(settings);
   }

   public ServiceInstanceContent getContent() {
      ServiceInstanceContent result = content;
      if (result == null) {
         result = VcFactory.serviceInstance(getClient()).getContent();
         content = result;
      }
      return result;
   }
}
