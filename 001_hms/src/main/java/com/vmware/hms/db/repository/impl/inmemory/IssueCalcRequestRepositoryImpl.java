/*
 * The queue of pending issue calculations, in memory: one request per target object (type and
 * moId), kept in the order first logged; logging an object that is already queued changes nothing.
 * list reads without removing; the processor removes each request it takes. Nothing survives a
 * restart: the processor queues every group again at start-up.
 */
package com.vmware.hms.db.repository.impl.inmemory;

import com.vmware.hms.db.entities.IssueCalcRequest;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IssueCalcRequestRepositoryImpl implements IssueCalcRequestRepository {

   private final Set<IssueCalcRequest> requests = new LinkedHashSet<>();

   @Override
   public void logIssueCalcRequest(ManagedObjectReference objMoRef) {
      final IssueCalcRequest request = new IssueCalcRequest();
      request.setTargetObjectType(objMoRef.getType());
      request.setTargetObjectMoId(objMoRef.getValue());
      add(request);
   }

   /** @return true when the request was not queued yet */
   @Override
   public synchronized boolean add(IssueCalcRequest issueCalcRequest) {
      return requests.add(issueCalcRequest);
   }

   /** @return true when the request was queued */
   @Override
   public synchronized boolean remove(IssueCalcRequest issueCalcRequest) {
      return requests.remove(issueCalcRequest);
   }

   /** The first pageSize queued requests (all of them when pageSize is not positive), oldest first. */
   @Override
   public synchronized List<IssueCalcRequest> list(int pageSize) {
      final List<IssueCalcRequest> result = new ArrayList<>();
      final Iterator<IssueCalcRequest> it = requests.iterator();
      while (it.hasNext() && (pageSize <= 0 || result.size() < pageSize)) {
         result.add(it.next());
      }
      return result;
   }
}
