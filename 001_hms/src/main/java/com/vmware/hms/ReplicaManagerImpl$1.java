/*
 * Page reader that loads one page of replication group tabular info and a total count inside a
 * read-only transaction. The constructor captures the paging, sorting, filter, site and group
 * arguments. read() hands a closure to the Spring transaction aspect, and the aspect calls
 * read_aroundBody0 to query the enclosing ReplicaManagerImpl's repository. The static initializer
 * sets the join point static part, so it exists before any read can run.
 */
package com.vmware.hms;

import com.vmware.hms.db.repository.GroupTabularInfoRepository;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SortingSpec;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

class ReplicaManagerImpl$1 extends GroupTabularInfoRepository.TabularInfoPageReader {
    final ReplicaManagerImpl this$0;
    private final int count;
    private final int start;
    private final SortingSpec sorters[];
    private final FilteringSpec filter;
    private final String siteMoId;
    private final String groupMoIds[];
    /**
     * Describes the execution of read for the transaction aspect; set once by ajc$preClinit during
     * class initialization.
     */
    private static JoinPoint.StaticPart readJoinPoint;

    static {
        ReplicaManagerImpl$1.ajc$preClinit();
    }

    ReplicaManagerImpl$1(final ReplicaManagerImpl this$0, final int count, final int start, final SortingSpec[] sorters, final FilteringSpec filter, final String siteMoId, final String[] groupMoIds) {
        super();
        this.this$0 = this$0;
        this.count = count;
        this.start = start;
        this.sorters = sorters;
        this.filter = filter;
        this.siteMoId = siteMoId;
        this.groupMoIds = groupMoIds;
    }

    @Transactional(readOnly = true)
    @Override
    public void read() {
        // Runs the body inside the read-only transaction advice
        AnnotationTransactionAspect.aspectOf().ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this, new ReplicaManagerImpl$1$AjcClosure1(new Object[] { this }), ReplicaManagerImpl$1.readJoinPoint);
    }

    /**
     * Supplies the row's source site as the peer site the base reader works with.
     */
    @Override
    protected ReplicationTabularInfo.Site getPeerSite(final ReplicationTabularInfo tabularInfo) {
        return tabularInfo.getSourceSite();
    }

    /**
     * Stores the page and totalCount, then passes the manager's servers to updatePeerHealth, so
     * peer health follows the freshly read page. The count is taken with the filter, site and group
     * ids of the page.
     */
    static final void read_aroundBody0(final ReplicaManagerImpl$1 reader) {
        reader.page = reader.this$0.secondaryGroupTabularInfoRepository.readGroups(reader.count, reader.start, reader.sorters, reader.filter, reader.siteMoId, reader.groupMoIds);
        reader.totalCount = reader.this$0.secondaryGroupTabularInfoRepository.countGroups(reader.filter, reader.siteMoId, reader.groupMoIds);
        reader.updatePeerHealth(reader.this$0.getServers());
    }

    private static void ajc$preClinit() {
        final Factory factory = new Factory("ReplicaManagerImpl.java", ReplicaManagerImpl$1.class);
        ReplicaManagerImpl$1.readJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "read", "com.vmware.hms.ReplicaManagerImpl$1", "", "", "", "void"), 556);
    }
}
