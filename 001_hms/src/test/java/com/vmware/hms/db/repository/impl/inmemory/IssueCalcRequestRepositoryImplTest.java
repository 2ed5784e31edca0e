package com.vmware.hms.db.repository.impl.inmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.db.entities.IssueCalcRequest;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.junit.jupiter.api.Test;

class IssueCalcRequestRepositoryImplTest {

   private final IssueCalcRequestRepositoryImpl repository = new IssueCalcRequestRepositoryImpl();

   @Test
   void queuesOneRequestPerObjectInOrder() {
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

      List<IssueCalcRequest> page = repository.list(2);
      assertEquals(2, page.size());
      assertEquals(5, repository.list(10).size());

      assertTrue(repository.remove(page.get(0)));
      assertFalse(repository.remove(page.get(0)));
      assertEquals("GID-1", repository.list(1).get(0).getTargetObjectMoId());

      // a request put back goes to the end of the queue
      assertTrue(repository.add(page.get(0)));
      assertEquals("GID-0", repository.list(10).get(4).getTargetObjectMoId());
   }
}
