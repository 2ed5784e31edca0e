/*
 * Page reader that loads one page of extended group info for a site inside a read-only
 * transaction. read() passes a closure to the Spring transaction aspect, and the aspect calls
 * read_aroundBody0 with this reader. The body queries the enclosing manager's repositories and
 * stores the page and the total. Unlike the tabular reader, it does not update peer health.
 */
package com.vmware.hms;

import com.vmware.hms.db.repository.GroupExtendedInfoRepository;
import com.vmware.vim.binding.hms.SortingSpec;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

class ReplicaManagerImpl$2 extends GroupExtendedInfoRepository.ExtendedInfoPageReader {
    final ReplicaManagerImpl this$0;
    private final int count;
    private final int start;
    private final String siteMoId;
    private final SortingSpec sorters[];
    private final String groupMoIds[];
    /**
     * Static part for read's execution, set by ajc$preClinit when the class initializes.
     */
    private static JoinPoint.StaticPart readJoinPoint;

    static {
        ReplicaManagerImpl$2.ajc$preClinit();
    }

    ReplicaManagerImpl$2(final ReplicaManagerImpl this$0, final int count, final int start, final String siteMoId, final SortingSpec[] sorters, final String[] groupMoIds) {
        super();
        this.this$0 = this$0;
        this.count = count;
        this.start = start;
        this.siteMoId = siteMoId;
        this.sorters = sorters;
        this.groupMoIds = groupMoIds;
    }

    @Transactional(readOnly = true)
    @Override
    public void read() {
        // Runs the body inside the read-only transaction advice
        AnnotationTransactionAspect.aspectOf().ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this, new ReplicaManagerImpl$2$AjcClosure1(new Object[] { this }), ReplicaManagerImpl$2.readJoinPoint);
    }

    /**
     * Passes null as the server id, so only site, sorting and group ids shape the page. The total
     * comes from a different repository and counts groups for the site and groupMoIds.
     */
    static final void read_aroundBody0(final ReplicaManagerImpl$2 reader) {
        reader.page = reader.this$0.secondaryGroupExtendedInfoRepository.readGroupsForSiteAndGroups(reader.count, reader.start, reader.siteMoId, null, reader.sorters, reader.groupMoIds);
        reader.totalCount = reader.this$0.secondaryGroupRepository.countGroupsForSite(reader.siteMoId, reader.groupMoIds);
    }

    private static void ajc$preClinit() {
        final Factory factory = new Factory("ReplicaManagerImpl.java", ReplicaManagerImpl$2.class);
        ReplicaManagerImpl$2.readJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "read", "com.vmware.hms.ReplicaManagerImpl$2", "", "", "", "void"), 594);
    }
}
