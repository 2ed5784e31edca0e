/*
 * Reads one page of primary-side group tabular info inside a read-only transaction. read() wraps
 * itself in a closure and hands it to the Spring transaction aspect's around advice. The advice
 * opens the transaction and calls read_aroundBody0. That body fills page and totalCount from the
 * outer manager's primaryGroupTabularInfoRepository, then updates peer health using the outer
 * manager's servers. The paging, sorting, filter, site and group arguments are captured at
 * construction and stay fixed for the reader's life.
 */
package com.vmware.hms;

import com.vmware.hms.db.repository.GroupTabularInfoRepository;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SortingSpec;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

class ReplicationManagerImpl$GroupInfoPageReader
  extends GroupTabularInfoRepository.TabularInfoPageReader
{
  final ReplicationManagerImpl outer;
  private final int count;
  private final int start;
  private final SortingSpec[] sorters;
  private final FilteringSpec filter;
  private final String siteMoId;
  private final String[] groupMoIds;
  /**
   * Static join point describing read()'s execution; it is set once by the static initializer and
   * passed to the advice on every call.
   */
  private static JoinPoint.StaticPart ajc$tjp_0;
  
  static
  {
    ajc$preClinit();
  }
  
  ReplicationManagerImpl$GroupInfoPageReader(ReplicationManagerImpl outer, int count, int start, SortingSpec[] sorters, FilteringSpec filter, String siteMoId, String[] groupMoIds)
  {
    super();
    this.outer = outer;
    this.count = count;
    this.start = start;
    this.sorters = sorters;
    this.filter = filter;
    this.siteMoId = siteMoId;
    this.groupMoIds = groupMoIds;
  }
  
  @Override
  @Transactional(readOnly=true)
  public void read()
  {
    // The body does not run here; the advice decides when to invoke the closure, so the reads
    // happen inside its transaction.
    AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
    Object[] args = new Object[1];
    args[0] = this;
    aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this, new ReplicationManagerImpl$1$AjcClosure1(args), ajc$tjp_0);
  }
  
  @Override
  protected ReplicationTabularInfo.Site getPeerSite(ReplicationTabularInfo info)
  {
    // Each row's peer is its target site.
    return info.getTargetSite();
  }
  
  // Body of read(), run by the transaction aspect.
  static final void read_aroundBody0(ReplicationManagerImpl$GroupInfoPageReader reader)
  {
    reader.page = reader.outer.primaryGroupTabularInfoRepository.readGroups(reader.count, reader.start, reader.sorters, reader.filter, reader.siteMoId, reader.groupMoIds);
    // The total is counted with the filter, site and group ids, without start or count.
    reader.totalCount = reader.outer.primaryGroupTabularInfoRepository.countGroups(reader.filter, reader.siteMoId, reader.groupMoIds);
    // Called after page and totalCount are set and still inside the same transaction.
    reader.updatePeerHealth(reader.outer.getServers());
  }
  
  private static void ajc$preClinit()
  {
    Factory factory = new Factory("ReplicationManagerImpl.java", ReplicationManagerImpl$GroupInfoPageReader.class);
    ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "read", "com.vmware.hms.ReplicationManagerImpl$GroupInfoPageReader", "", "", "", "void"), 450);
  }
}
