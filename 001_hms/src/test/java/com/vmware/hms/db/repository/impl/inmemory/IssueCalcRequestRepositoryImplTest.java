/*
 * Tests the in-memory queue of issue-calculation requests: one entry per target object, kept in
 * arrival order, read page by page without being taken off, and removed or added back explicitly.
 * The last test runs a real IssueCalcProcessor against this queue, with a scheduler proxy that
 * runs the periodic task once in the calling thread. With no group factory, the refresh fails and
 * the request must still be queued afterwards.
 */
package com.vmware.hms.db.repository.impl.inmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.db.entities.IssueCalcRequest;
import com.vmware.hms.db.repository.GroupRepository;
import com.vmware.hms.issue.IssueCalcProcessor;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.jvsl.executors.RunnableWrapper;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;

class IssueCalcRequestRepositoryImplTest {

   private final IssueCalcRequestRepositoryImpl repository = new IssueCalcRequestRepositoryImpl();

   @Test
   void queuesOneRequestPerObjectInOrder() {
      // GID-1 is logged twice; only one entry stays, and it keeps its first place ahead of GID-2.
      repository.logIssueCalcRequest(new ManagedObjectReference("HmsGroup", "GID-1"));
      repository.logIssueCalcRequest(new ManagedObjectReference("HmsGroup", "GID-2"));
      repository.logIssueCalcRequest(new ManagedObjectReference("HmsGroup", "GID-1"));

      List<IssueCalcRequest> all = repository.list(10);
      assertEquals(2, all.size());
      assertEquals("GID-1", all.get(0).getTargetObjectMoId());
      assertEquals("HmsGroup", all.get(0).getTargetObjectType());
      assertEquals("GID-2", all.get(1).getTargetObjectMoId());
   }

   @Test
   void listReadsAPageWithoutRemoving() {
      for (int i = 0; i < 5; i++) {
         repository.logIssueCalcRequest(new ManagedObjectReference("HmsGroup", "GID-" + i));
      }

      // list(2) returns the first two entries but leaves all five queued, as the next line shows.
      List<IssueCalcRequest> page = repository.list(2);
      assertEquals(2, page.size());
      assertEquals(5, repository.list(10).size());

      // The first remove returns true; the second returns false because the entry is already gone.
      assertTrue(repository.remove(page.get(0)));
      assertFalse(repository.remove(page.get(0)));
      // With GID-0 gone, GID-1 is now at the head.
      assertEquals("GID-1", repository.list(1).get(0).getTargetObjectMoId());

      // a request put back goes to the end of the queue
      assertTrue(repository.add(page.get(0)));
      // Index 4 is the last of the five entries.
      assertEquals("GID-0", repository.list(10).get(4).getTargetObjectMoId());
   }

   @Test
   void aRequestWhoseRefreshFailsIsPutBack() throws Exception {
      // the processor's first page runs at once; the one-time all-groups task is not run
      ScheduledExecutorService scheduler = (ScheduledExecutorService) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { ScheduledExecutorService.class }, (proxy, method, args) -> {
               // Only the fixed-delay task is run, once and at once; every other call on the
               // executor, and this one too, returns null and does nothing.
               if ("scheduleWithFixedDelay".equals(method.getName())) {
                  ((Runnable) args[0]).run();
               }
               return null;
            });
      // no group factory: loading the group, and so the refresh, throws
      IssueCalcProcessor processor = new IssueCalcProcessor(10, 60, scheduler,
            new ManagedObjectFactory(null, null, null, null, null, null, null, null, null, null, null), null,
            new RunnableWrapper[0]);
      set(processor, "issueCalcRequestRepository", repository);
      set(processor, "groupRepository", Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { GroupRepository.class }, (proxy, method, args) -> null));
      // The request is logged through a MoRef built from the Group type.
      repository.logIssueCalcRequest(new MoRef(Group.class, "GID-1"));

      // Runs the first page of processing in this thread through the scheduler proxy, so the queue
      // can be checked as soon as start returns.
      processor.start();

      // The failed refresh leaves exactly the GID-1 request in the queue.
      List<IssueCalcRequest> queued = repository.list(10);
      assertEquals(1, queued.size());
      assertEquals("GID-1", queued.get(0).getTargetObjectMoId());
   }

   /**
    * getDeclaredField finds only fields declared on the runtime class itself, not inherited ones;
    * any other name throws NoSuchFieldException.
    */
   private static void set(Object target, String field, Object value) throws Exception {
      Field f = target.getClass().getDeclaredField(field);
      f.setAccessible(true);
      f.set(target, value);
   }
}
