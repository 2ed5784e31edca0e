/*
 * Records, adds, removes and pages through IssueCalcRequest entries. add and remove return a
 * boolean, and list takes a pageSize.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.IssueCalcRequest;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public interface IssueCalcRequestRepository {
   public void logIssueCalcRequest(ManagedObjectReference objMoRef);
   
   public boolean add(IssueCalcRequest issueCalcRequest);
   
   public boolean remove(IssueCalcRequest issueCalcRequest);
   
   public List<IssueCalcRequest> list(int pageSize);
}
