/*
 * Checks that TimeEnabledPrivilegeSupplier, wrapping a recording supplier, asks the wrapped
 * supplier to refresh a user only on that user's first login event, and hands privilege lookups
 * straight to the wrapped supplier. A real single-thread scheduler is handed to each supplier
 * under test and shut down after every test.
 */
package com.vmware.hms.security.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.jvsl.security.authorization.PrivilegeSupplier;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TimeEnabledPrivilegeSupplierTest {

   /**
    * By JUnit's default each test runs on a fresh instance, so each test gets its own scheduler,
    * and stop() ends its thread.
    */
   private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

   /** Records which users the supplier was asked to forget. */
   private static final class RecordingSupplier implements PrivilegeSupplier {
      /**
       * Users are kept in call order, so the assertion also checks the order of the refreshes.
       */
      final List<String> refreshedUsers = new ArrayList<>();

      @Override
      public Privileges getPrivileges(String user) {
         // A fixed answer, so a result of System.Read shows that the call reached this supplier.
         return new Privileges(Collections.singleton("System.Read"));
      }

      @Override
      public Set<String> getPrivileges(ManagedObjectReference target, String user) {
         return Collections.singleton("System.Read");
      }

      @Override
      public void refresh() {
      }

      @Override
      public void refresh(String user) {
         refreshedUsers.add(user);
      }
   }

   @AfterEach
   void stop() {
      scheduler.shutdownNow();
   }

   @Test
   void firstLoginOfAUserDropsItsCachedPrivilegesOnce() {
      RecordingSupplier cache = new RecordingSupplier();
      TimeEnabledPrivilegeSupplier supplier = new TimeEnabledPrivilegeSupplier(scheduler, cache);

      supplier.onApplicationEvent(new UserLoginEvent(this, "alice"));
      supplier.onApplicationEvent(new UserLoginEvent(this, "alice"));
      // With alice logging in twice and then bob, only alice's first login and bob's reach
      // refresh, which gives the list [alice, bob].
      supplier.onApplicationEvent(new UserLoginEvent(this, "bob"));

      assertEquals(List.of("alice", "bob"), cache.refreshedUsers);
   }

   @Test
   void privilegeQuestionsGoToTheWrappedSupplier() {
      TimeEnabledPrivilegeSupplier supplier = new TimeEnabledPrivilegeSupplier(scheduler, new RecordingSupplier());
      assertEquals(Collections.singleton("System.Read"), supplier.getPrivileges("alice").getPrivilegeIds());
   }
}
