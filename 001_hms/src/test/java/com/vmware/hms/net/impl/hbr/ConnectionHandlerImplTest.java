/*
 * Tests two areas. The first is how ConnectionHandlerImpl logs in and pings a session, and what it
 * passes to its error callback. The second is how BrokerManagerSynchronizer applies token
 * verification info arriving as property-collector updates. The handler tests use a context whose
 * only non-null part is a ReplicationManager proxy; that proxy either returns an address or throws
 * a chosen exception. The broker test wires proxies in place of the broker service and the server
 * view, and subclasses PropertyCollectorManager to capture the update handler on subscribe. It
 * then sends two object updates through that handler by hand.
 */
package com.vmware.hms.net.impl.hbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.host.HostCertificateService;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.remote.hbr.BrokerManagerSynchronizer;
import com.vmware.jvsl.pcm.AsyncUpdateHandler;
import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.vim.binding.hbr.replica.BrokerTokenVerificationSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;

class ConnectionHandlerImplTest {

   /**
    * Only getReplicationTrafficIpAddress is answered; any other call throws
    * UnsupportedOperationException naming the method, so a test fails visibly if the handler
    * reaches something else. With a null failure it returns a fixed address; otherwise the given
    * unchecked exception is thrown from the proxy as it is.
    */
   private static ReplicationManager replicationManager(RuntimeException failure) {
      return (ReplicationManager) Proxy.newProxyInstance(ReplicationManager.class.getClassLoader(),
            new Class<?>[] { ReplicationManager.class }, (proxy, method, args) -> {
               if ("getReplicationTrafficIpAddress".equals(method.getName())) {
                  if (failure != null) {
                     throw failure;
                  }
                  return "10.0.0.1";
               }
               throw new UnsupportedOperationException(method.getName());
            });
   }

   private static HbrConnectionContext context(RuntimeException failure) {
      // The other five parts are null, so these paths must touch nothing but the replication
      // manager.
      return new HbrConnectionContext(null, null, replicationManager(failure), null, null, null);
   }

   @Test
   void acceptedConnectionLogsInWithoutReportingAnError() throws Exception {
      List<String> reported = new ArrayList<>();
      // The error callback receives strings; collecting them in a list lets each test check
      // exactly what was reported.
      ConnectionHandlerImpl handler = new ConnectionHandlerImpl(false, UUID.randomUUID(), reported::add);
      handler.doLogin(context(null));
      handler.pingSession(context(null));
      assertTrue(reported.isEmpty());
   }

   @Test
   void refusedConnectionIsReportedToTheErrorHandlerAndFailsTheLogin() {
      UUID hbrUuid = UUID.randomUUID();
      List<String> reported = new ArrayList<>();
      ConnectionHandlerImpl handler = new ConnectionHandlerImpl(false, hbrUuid, reported::add);
      // A refused login surfaces as an ExecutionException wrapping InvalidLogin, and the handler
      // reports the hbr UUID string exactly once.
      ExecutionException e = assertThrows(ExecutionException.class,
            () -> handler.doLogin(context(new InvalidLogin())));
      assertTrue(e.getCause() instanceof InvalidLogin);
      assertEquals(List.of(hbrUuid.toString()), reported);
   }

   @Test
   void otherFailuresAreNotReportedAsUnknownSession() {
      List<String> reported = new ArrayList<>();
      // Here the first constructor argument is true. A generic failure during ping propagates as
      // the IllegalStateException itself and leaves the error callback untouched.
      ConnectionHandlerImpl handler = new ConnectionHandlerImpl(true, UUID.randomUUID(), reported::add);
      assertThrows(IllegalStateException.class,
            () -> handler.pingSession(context(new IllegalStateException("down"))));
      assertTrue(reported.isEmpty());
   }

   @Test
   void brokerTokenInfoReportedWithAnUnchangedInstanceIsApplied() throws Exception {
      // Records the spec argument of each updateTokenVerificationInfo call in order; every broker
      // service method returns null.
      List<BrokerTokenVerificationSpec> applied = new ArrayList<>();
      HbrBrokerService brokers = (HbrBrokerService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HbrBrokerService.class }, (proxy, method, args) -> {
               if ("updateTokenVerificationInfo".equals(method.getName())) {
                  applied.add((BrokerTokenVerificationSpec) args[1]);
               }
               return null;
            });
      // A one-element array lets the anonymous subclass store the handler it receives, because a
      // local captured by an inner class must be effectively final.
      AsyncUpdateHandler[] handler = new AsyncUpdateHandler[1];
      // Only subscribe is overridden; it keeps the handler and returns the id "subscription",
      // which the test passes back with each update.
      PropertyCollectorManager pcm = new PropertyCollectorManager(null, null, null, null) {
         @Override
         public String subscribe(PropertyCollector.FilterSpec spec, boolean partialUpdates,
               AsyncUpdateHandler updateHandler, Object callbackObject) {
            handler[0] = updateHandler;
            return "subscription";
         }
      };
      // The view answers only getPropertyCollectorManager, so start may reach the manager through
      // the view and nothing else.
      HbrServerView view = (HbrServerView) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HbrServerView.class }, (proxy, method, args) -> {
               if ("getPropertyCollectorManager".equals(method.getName())) {
                  return pcm;
               }
               throw new UnsupportedOperationException(method.getName());
            });
      // After construction, the private broker and certificate service fields are replaced by
      // reflection. The certificate service gets an executor proxy whose every method runs nothing
      // and returns null.
      BrokerManagerSynchronizer synchronizer = new BrokerManagerSynchronizer(UUID.randomUUID(), view);
      set(synchronizer, "hbrBrokerService", brokers);
      set(synchronizer, "hostCertificateService",
            new HostCertificateService(null, null, null, null, null, (ScheduledExecutorService) Proxy.newProxyInstance(
                  getClass().getClassLoader(), new Class<?>[] { ScheduledExecutorService.class },
                  (proxy, method, args) -> null), null, brokers, false, false));
      // start must follow the injection and must subscribe, because the updates below go through
      // handler[0], which only subscribe fills.
      synchronizer.start();

      // Two distinct spec objects let the final assertion tell which update was applied.
      BrokerTokenVerificationSpec first = new BrokerTokenVerificationSpec();
      BrokerTokenVerificationSpec renewed = new BrokerTokenVerificationSpec();
      handler[0].handleObjectUpdate("subscription", brokerUpdate("instance-1", first), null);
      // the same run of the broker reports new token info together with its instance
      handler[0].handleObjectUpdate("subscription", brokerUpdate("instance-1", renewed), null);

      // Both specs are applied, in order, even though the second update carries the same
      // persistence instance as the first.
      assertEquals(List.of(first, renewed), applied);
   }

   /**
    * Builds an "enter" update with no object reference and two assign changes, one for the
    * persistence instance and one for the token info.
    */
   private static ObjectUpdate brokerUpdate(String persistenceInstance, BrokerTokenVerificationSpec info) {
      return new ObjectUpdate(ObjectUpdate.Kind.enter, null, new Change[] {
            new Change("persistenceInstance", Change.Op.assign, persistenceInstance),
            new Change("tokenVerificationInfo", Change.Op.assign, info) }, null);
   }

   /**
    * Looks the field up on the target's own runtime class, so it reaches only fields declared
    * there, not ones inherited from a superclass.
    */
   private static void set(Object target, String field, Object value) throws Exception {
      Field f = target.getClass().getDeclaredField(field);
      f.setAccessible(true);
      f.set(target, value);
   }
}
