/*
 * Page reader that loads one page of extended group info for a site and one HBR server inside a
 * read-only transaction. read() gives a closure to the Spring transaction aspect, and the aspect
 * calls read_aroundBody0 with this reader. The body fills the page and the total from the
 * enclosing manager's repositories.
 */
package com.vmware.hms;

import com.vmware.hms.db.repository.GroupExtendedInfoRepository;
import com.vmware.vim.binding.hms.SortingSpec;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

class ReplicaManagerImpl$3 extends GroupExtendedInfoRepository.ExtendedInfoPageReader {
    final ReplicaManagerImpl this$0;
    private final int count;
    private final int start;
    private final String siteMoId;
    private final String hbrServerMoId;
    private final SortingSpec sorters[];
    private final String groupMoIds[];
    /**
     * Static part for read's execution, set by ajc$preClinit during class initialization.
     */
    private static JoinPoint.StaticPart readJoinPoint;

    static {
        ReplicaManagerImpl$3.ajc$preClinit();
    }

    ReplicaManagerImpl$3(final ReplicaManagerImpl this$0, final int count, final int start, final String siteMoId, final String hbrServerMoId, final SortingSpec[] sorters, final String[] groupMoIds) {
        super();
        this.this$0 = this$0;
        this.count = count;
        this.start = start;
        this.siteMoId = siteMoId;
        this.hbrServerMoId = hbrServerMoId;
        this.sorters = sorters;
        this.groupMoIds = groupMoIds;
    }

    @Transactional(readOnly = true)
    @Override
    public void read() {
        // Runs the body inside the read-only transaction advice
        AnnotationTransactionAspect.aspectOf().ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this, new ReplicaManagerImpl$3$AjcClosure1(new Object[] { this }), ReplicaManagerImpl$3.readJoinPoint);
    }

    /**
     * Same query as the site-only reader but with hbrServerMoId passed through. The count call
     * takes the server id first and the site id second, the reverse of the page call's order.
     */
    static final void read_aroundBody0(final ReplicaManagerImpl$3 reader) {
        reader.page = reader.this$0.secondaryGroupExtendedInfoRepository.readGroupsForSiteAndGroups(reader.count, reader.start, reader.siteMoId, reader.hbrServerMoId, reader.sorters, reader.groupMoIds);
        reader.totalCount = reader.this$0.secondaryGroupRepository.countGroupsForHbr(reader.hbrServerMoId, reader.siteMoId, reader.groupMoIds);
    }

    private static void ajc$preClinit() {
        final Factory factory = new Factory("ReplicaManagerImpl.java", ReplicaManagerImpl$3.class);
        ReplicaManagerImpl$3.readJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "read", "com.vmware.hms.ReplicaManagerImpl$3", "", "", "", "void"), 609);
    }
}
