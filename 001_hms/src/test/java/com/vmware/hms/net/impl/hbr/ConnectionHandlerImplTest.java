package com.vmware.hms.net.impl.hbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.fault.InvalidLogin;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class ConnectionHandlerImplTest {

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
      return new HbrConnectionContext(null, null, replicationManager(failure), null, null, null);
   }

   @Test
   void acceptedConnectionLogsInWithoutReportingAnError() throws Exception {
      List<String> reported = new ArrayList<>();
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
      ExecutionException e = assertThrows(ExecutionException.class,
            () -> handler.doLogin(context(new InvalidLogin())));
      assertTrue(e.getCause() instanceof InvalidLogin);
      assertEquals(List.of(hbrUuid.toString()), reported);
   }

   @Test
   void otherFailuresAreNotReportedAsUnknownSession() {
      List<String> reported = new ArrayList<>();
      ConnectionHandlerImpl handler = new ConnectionHandlerImpl(true, UUID.randomUUID(), reported::add);
      assertThrows(IllegalStateException.class,
            () -> handler.pingSession(context(new IllegalStateException("down"))));
      assertTrue(reported.isEmpty());
   }
}
