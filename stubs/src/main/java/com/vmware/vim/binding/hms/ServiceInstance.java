/* Stand-in for the replication server's generated API (hms): ServiceInstance, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;
import java.util.Calendar;

public interface ServiceInstance extends ManagedObject {
   void currentTime(Future<Calendar> future);
   void ping(Future<Void> future);
   void getContent(Future<ServiceInstanceContent> f);
   void getDescription(Future<HmsDescription> f);
   ServiceInstanceContent getContent();
   HmsDescription getDescription();
   Calendar currentTime();
   void ping();
   HmsDescription getDescriptionInternal();
   Group.UpdateStats getGroupUpdateStats();
   ServiceInstanceContent getContentInternal();
}
