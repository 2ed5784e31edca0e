/* Stand-in for the storage-DRS replica-move API of the replication server: SdrsServiceInstance, written from its uses in this project. */
package com.vmware.vim.binding.hmsdrs;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;
import java.util.Calendar;

@com.vmware.vim.binding.vmodl.wsdlName("HmsSdrsServiceInstance")
public interface SdrsServiceInstance extends ManagedObject {
   SdrsServiceInstanceContent getContent();
   Calendar currentTime();
   void ping();
   void currentTime(Future<Calendar> f);
   void ping(Future<Void> f);
   void getContent(Future<SdrsServiceInstanceContent> f);
}
