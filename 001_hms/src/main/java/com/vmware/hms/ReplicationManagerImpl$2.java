/*
 * Reads one page of extended group info for a site inside a read-only transaction. read() wraps
 * itself in a closure and passes it to the Spring transaction aspect's around advice, which runs
 * read_aroundBody0 within the transaction. That body loads the page from
 * primaryGroupExtendedInfoRepository, narrowed by site and group ids. It then sets totalCount from
 * primaryGroupRepository's count for the same site and group ids. Unlike the tabular reader, it
 * makes no peer-health update.
 */
package com.vmware.hms;

import com.vmware.hms.db.repository.GroupExtendedInfoRepository;
import com.vmware.vim.binding.hms.SortingSpec;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

class ReplicationManagerImpl$ExtendedInfoPageReader
  extends GroupExtendedInfoRepository.ExtendedInfoPageReader
{
  final ReplicationManagerImpl outer;
  private final int count;
  private final int start;
  private final String siteMoId;
  private final SortingSpec[] sorters;
  private final String[] groupMoIds;
  /**
   * Join point for read(), built once in the static initializer.
   */
  private static JoinPoint.StaticPart ajc$tjp_0;
  
  static
  {
    ajc$preClinit();
  }
  
  ReplicationManagerImpl$ExtendedInfoPageReader(ReplicationManagerImpl outer, int count, int start, String siteMoId, SortingSpec[] sorters, String[] groupMoIds)
  {
    super();
    this.outer = outer;
    this.count = count;
    this.start = start;
    this.siteMoId = siteMoId;
    this.sorters = sorters;
    this.groupMoIds = groupMoIds;
  }
  
  @Override
  @Transactional(readOnly=true)
  public void read()
  {
    AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
    Object[] args = new Object[1];
    args[0] = this;
    aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this, new ReplicationManagerImpl$2$AjcClosure1(args), ajc$tjp_0);
  }
  
  // Body of read(), run by the transaction aspect.
  static final void read_aroundBody0(ReplicationManagerImpl$ExtendedInfoPageReader reader)
  {
    reader.page = reader.outer.primaryGroupExtendedInfoRepository.readGroupsForSiteAndGroups(reader.count, reader.start, reader.siteMoId, reader.sorters, reader.groupMoIds);
    // The total counts the groups for the site and groupMoIds.
    reader.totalCount = reader.outer.primaryGroupRepository.countGroupsForSite(reader.siteMoId, reader.groupMoIds);
  }
  
  private static void ajc$preClinit()
  {
    Factory factory = new Factory("ReplicationManagerImpl.java", ReplicationManagerImpl$ExtendedInfoPageReader.class);
    ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "read", "com.vmware.hms.ReplicationManagerImpl$ExtendedInfoPageReader", "", "", "", "void"), 526);
  }
}
