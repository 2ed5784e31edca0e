/*
 * Serves the SDRS service instance calls: current time, ping, and a content object. The content
 * gives callers this site's instance UUID, references to the session manager and replica move
 * manager, and the solution user name. Every call completes through the passed Future rather than
 * a return value. getContent turns any failure while building the content into a RuntimeFault on
 * that Future.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.vmomifacade.adapters.SdrsServiceInstanceBase;
import com.vmware.jvsl.sessions.net.LocalSite;
import com.vmware.vim.binding.hmsdrs.SdrsServiceInstance;
import com.vmware.vim.binding.hmsdrs.SdrsServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class SdrsServiceInstanceImpl extends SdrsServiceInstanceBase implements SdrsServiceInstance {

   private static final Logger log = LoggerFactory.getLogger("hms");

   @Autowired
   private MoRefFactory moRefFactory;

   @Lazy
   @Autowired
   AdapterServer adapterServer;

   public SdrsServiceInstanceImpl(ManagedObjectContext moContext) throws NotInitializedException {
      super(moContext);
      log.info("Starting SdrsServiceInstance");
   }

   private Calendar lastCalendar = null;

   @Override
   public void currentTime(Future<Calendar> f) {
      lastCalendar = Calendar.getInstance();
      f.set(lastCalendar);
   }

   @Override
   public void ping(Future<Void> f) {
      f.set();
   }

   @Override
   public void getContent(Future<SdrsServiceInstanceContent> f) {
      // Catches Exception broadly so that a missing local site or an unregistered managed object
      // still completes the Future with a fault. Only the message goes into the fault; the full
      // cause is logged.
      try {
         SdrsServiceInstanceContent content = buildContent();
         f.set(content);
      } catch (Exception e) {
         log.error("Failed to get SdrsServiceInstanceContent", e);
         f.setException(new RuntimeFault(e.getMessage()));
      }
   }

   private SdrsServiceInstanceContent buildContent() throws NotInitializedException {
      SdrsServiceInstanceContent content = new SdrsServiceInstanceContent();
      LocalSite localSite = getServers().getThisServer();
      content.setInstanceUuid(localSite.getSiteUuid().toString());

      // Managed objects are looked up by their registered ids in the adapter server, and their
      // references are converted to local-HMS form before being handed out.
      ManagedObjectReference sdrsSessionManager = adapterServer.lookupManagedObject("sdrs-session-manager")._getRef();
      content.setSessionManager(moRefFactory.toLocalHms(sdrsSessionManager));

      ManagedObjectReference replicaMoveManager = adapterServer.lookupManagedObject("replica-move-manager")._getRef();
      content.setReplicaMoveManager(moRefFactory.toLocalHms(replicaMoveManager));

      // The solution user name is a fixed prefix followed by the site UUID, so it is distinct per
      // site and carries the same UUID as the instance UUID above.
      content.setSolutionUsername("com.vmware.vr-" + localSite.getSiteUuid());
      return content;
   }
}
