/*
 * Drains a persistent queue of issue calculation requests on a scheduler and refreshes the current
 * issues of the replication groups they target. start schedules a page processor that repeatedly
 * reads up to howManyCalculationsPerRun requests and removes each one from the repository. For
 * each request it probes whether the target group's lock can be taken at once, and if so it runs
 * the refresh through the chain of runnable wrappers. A request whose target is locked is added
 * back so a later run picks it up. A one-time task shortly after start queues a request for every
 * known group, and stop cancels only the recurring page task.
 */
package com.vmware.hms.issue;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.IssueCalcRequest;
import com.vmware.hms.db.entities.LockingFailedException;
import com.vmware.hms.db.repository.GroupRepository;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.replication.AbstractGroup;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.executors.RunnableWrapper;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Processes queued issue calculation requests for replication objects. It is responsible for:
 * </p>
 * <ul>
 * <li>reading the queued calculation requests page by page</li>
 * <li>scheduling the processing on the provided scheduler</li>
 * <li>refreshing the current issues of the target objects</li>
 * </ul>
 */
public class IssueCalcProcessor {

    private final Logger log = LoggerFactory.getLogger("hms.issue.IssueCalc");

    /**
     * Page size passed to the repository on each run, which bounds how many requests one run
     * handles.
     */
    private final int howManyCalculationsPerRun;

    /**
     * Pause in seconds between the end of one page run and the start of the next, because start
     * uses a fixed-delay schedule.
     */
    private final int howManySecondsToSleepBeforeNextRun;

    private final ManagedObjectFactory moFactory;

    private final LocksManager locksManager;

    /**
     * Applied in array order, so each wrapper wraps the result of the previous one and the last
     * element ends up outermost.
     */
    private final RunnableWrapper[] processingWrappers;

    private final ScheduledExecutorService scheduler;

    /**
     * Set by start and read by stop; it stays null until start has run, which is why stop checks
     * it.
     */
    private ScheduledFuture<?> processingHandler;

    @Autowired
    private IssueCalcRequestRepository issueCalcRequestRepository;

    @Autowired
    private GroupRepository<GroupEntity> groupRepository;

    /**
     * Initialize calculation of issues based on the queued calculation requests, scheduling it
     * using the provided scheduler, loading the managed object to process it and checking its lock
     * before the processing to prevent concurrent modification.
     *
     * @param howManyCalculationsPerRun
     * @param howManySecondsToSleepBeforeNextRun
     * @param scheduler
     * @param moFactory
     * @param locksManager
     * @param processingWrappers
     */
    public IssueCalcProcessor(int howManyCalculationsPerRun,
            int howManySecondsToSleepBeforeNextRun, ScheduledExecutorService scheduler,
            ManagedObjectFactory moFactory, LocksManager locksManager,
            RunnableWrapper[] processingWrappers) {
        this.howManyCalculationsPerRun = howManyCalculationsPerRun;
        this.howManySecondsToSleepBeforeNextRun = howManySecondsToSleepBeforeNextRun;
        this.scheduler = scheduler;
        this.moFactory = moFactory;
        this.locksManager = locksManager;
        this.processingWrappers = processingWrappers;
    }


    /**
     * Start the processing of the queued requests. The processing is done paged. It starts
     * immediately and is repeated with a fixed delay.
     *
     * <p>
     * The {@linkplain IssueCalcRequestPageProcessor} is responsible for running the calc requests.
     * </p>
     *
     * @throws Exception
     */
    public void start() throws Exception {
        // With a fixed delay, page runs of this task never overlap: each is timed from the end of
        // the previous one, so a slow page just pushes the next run back, and the initial delay of
        // 0 starts draining at once. The all-groups task is scheduled separately, 15 seconds
        // later, and is not kept in processingHandler.
        this.processingHandler = scheduler.scheduleWithFixedDelay(
                new IssueCalcRequestPageProcessor(), 0, howManySecondsToSleepBeforeNextRun,
                TimeUnit.SECONDS);

        // One-time request to recalculate the issues of all replication groups
        scheduler.schedule(this::createCalcRequestsForAllReplications, 15, TimeUnit.SECONDS);
    }


    /**
     * Cancels the task scheduled for issue calculation.
     *
     * @throws Exception
     */
    public void stop() throws Exception {
        if (this.processingHandler != null) {
            try {
                // cancel(false) lets a page run already in progress finish, and only stops later
                // runs.
                this.processingHandler.cancel(false);
            } catch (Exception e) {
            }
        }
    }


    /**
     *
     * Get the next batch of queued issue calculation requests
     *
     * @param pageSize
     *            is the size of the batch
     *
     * @return a batch of requests for issue calculation
     */
    private List<IssueCalcRequest> readPageOfCalcRequests(int pageSize) {
        // Removal is not done here; the page processor calls dequeue for each request it takes
        // from the returned list.
        return issueCalcRequestRepository.list(pageSize);
    }


    /**
     * Checks whether the target object is currently locked.
     *
     * <p>
     * It throws an exception for unsupported managed object types.
     * </p>
     *
     * @param ref
     *            is the reference to the managed object to check
     */
    private boolean isTargetObjectLocked(ManagedObjectReference ref) {
        String targetObjectType = ref.getType();
        // Only group references are supported; any other type throws out of
        // SingleCalculationProcessor.run, and the page processor's catch logs it and ends the
        // current page, with that request already dequeued and not put back.
        if (GroupMoRef.isGroupRef(ref)) {
            return isGroupLocked(ref.getValue());
        }
        throw new IllegalArgumentException("Issue calculation is not supported for managed "
                + "object type " + targetObjectType + ".");
    }


    /**
     * A group is considered locked if its lock cannot be acquired immediately. An unknown group is
     * not locked.
     *
     * @param groupMoId
     */
    @Transactional(readOnly = true)
    private boolean isGroupLocked(final String groupMoId) {
        // An unknown group has nothing to lock, so returning false lets the request go on to the
        // refresh.
        GroupEntity groupEntity = groupRepository.find(groupMoId);
        if (groupEntity == null) {
            return false;
        }
        try {
            // Probes the lock with a zero timeout: success means nobody holds it, so it is
            // released right away and the group is reported free, while LockingFailedException
            // means another holder has it. The probe keeps no lock, so the group can be locked
            // again before the refresh runs.
            String lockToken = locksManager.lock(groupEntity, 0, TimeUnit.SECONDS);
            locksManager.release(lockToken);
            return false;
        } catch (LockingFailedException e) {
            return true;
        }
    }


    /**
     * Refreshes the issues of the referenced managed object.
     *
     * <p>
     * It throws an exception for unsupported managed object types.
     * </p>
     *
     * @param ref
     */
    private void doProcess(ManagedObjectReference ref) {
        String targetObjectType = ref.getType();
        // Same type check as isTargetObjectLocked; for a non-group reference the run normally
        // stops there first, so this branch is only reached if the two checks disagree.
        if (GroupMoRef.isGroupRef(ref)) {
            refreshIssuesForReplicationGroup(ref.getValue());
        } else {
            throw new IllegalArgumentException("Issue calculation is not supported for managed "
                    + "object type " + targetObjectType + ".");
        }
    }


    /**
     * Refreshes the current issues of the group, if the group exists.
     *
     * @param groupMoId
     */
    private void refreshIssuesForReplicationGroup(String groupMoId) {
        // A null group ends the call silently, so the request still counts as processed and is not
        // re-queued.
        Group group = moFactory.loadGroup(groupMoId);
        if (group == null) {
            return;
        }
        ((AbstractGroup) group).refreshCurrentIssues();
    }


    /**
     * This method removes the calculation request
     *
     * @param issueCalcRequest
     */
    private void dequeue(IssueCalcRequest issueCalcRequest) {
        // Called before processing, so the request has left the queue even if the run fails
        // midway; enqueue adds it back only when the calculation reports not OK.
        issueCalcRequestRepository.remove(issueCalcRequest);
    }


    /**
     * Puts the calculation request back into the queue
     *
     * @param issueCalcRequest
     */
    private void enqueue(IssueCalcRequest issueCalcRequest) {
        // Adds the same request object back, so a later page run can read it again.
        issueCalcRequestRepository.add(issueCalcRequest);
    }

    /**
     * Logs a calculation request for every replication group
     */
    @Transactional(readOnly = true)
    private void createCalcRequestsForAllReplications() {
        // Queues one request per group entity, built as a Group-typed MoRef from the entity's MO
        // value; these then flow through the recurring page processor like any other request.
        groupRepository.list().forEach(groupEntity -> {
            ManagedObjectReference groupRef = new MoRef(Group.class, groupEntity.getMoValue());
            issueCalcRequestRepository.logIssueCalcRequest(groupRef);
        });
    }


    /**
     * This internal class represents a single issue calculation task. It is used to track whether
     * the calculation was done.
     */
    private class SingleCalculationProcessor {

        private final ManagedObjectReference targetObjectRef;

        /**
         * Starts false, and a locked target or a failed refresh leaves it false, which makes the
         * page processor put the request back.
         */
        private boolean result;

        public SingleCalculationProcessor(ManagedObjectReference targetObjectRef) {
            this.targetObjectRef = targetObjectRef;
            this.result = false;

        }


        /**
         * Runs the calculation through the configured runnable wrappers, unless the target object
         * is locked.
         */
        public void run() {

            // Locked objects are skipped and calculated later
            if (isTargetObjectLocked(targetObjectRef)) {
                log.debug("The target object " + targetObjectRef.getType() + " '"
                        + targetObjectRef.getValue() + "' is in use. "
                        + "Will try to calculate issues for it later!");
                this.result = false;
                return;
            }

            // Innermost step of the chain: errors from the refresh are caught and logged at trace
            // level here, so they do not reach the wrappers or the page loop.
            Runnable processor = new Runnable() {

                @Override
                public void run() {
                    try {
                        doProcess(targetObjectRef);
                    } catch (Exception e) {
                        log.trace(
                                "Issue calculation for object " + targetObjectRef.getType() + " '"
                                        + targetObjectRef.getValue()
                                        + "' processed with errors: " + e,
                                e);
                        result = false;
                    }
                }

            };

            // With wrappers [A, B], processor becomes B wrapping A wrapping the inner runnable, so
            // B runs outermost.
            for (RunnableWrapper wrapper : IssueCalcProcessor.this.processingWrappers) {
                processor = wrapper.wrapRunnable(processor);
            }
            // Set before the run, so a refresh error caught inside it leaves the result false.
            result = true;
            // Runs synchronously on the scheduler thread that is executing the page, so the page
            // loop waits for each calculation.
            processor.run();
        }


        /**
         * Read by the page processor right after run to decide whether to put the request back.
         */
        public boolean isProcessedOk() {
            return this.result;
        }
    }


    /**
     * This internal class processes one page of queued calculation requests per run.
     */
    private class IssueCalcRequestPageProcessor implements Runnable {

        /**
         * Each request is removed from the queue before it is processed. If it could not be
         * processed, it is put back into the queue.
         */
        @Override
        public void run() {
            try {
                // At most howManyCalculationsPerRun requests per run; an empty page makes the run
                // do nothing until the next delay has passed.
                List<IssueCalcRequest> requests =
                        readPageOfCalcRequests(howManyCalculationsPerRun);
                for (IssueCalcRequest request : requests) {
                    // Removed before processing; only a not-OK result from a completed check adds
                    // it back, so a request whose check throws is not re-added.
                    dequeue(request);
                    ManagedObjectReference targetObjectRef =
                            new MoRef(request.getTargetObjectType(), request.getTargetObjectMoId());
                    SingleCalculationProcessor singleCalculationProcessor =
                            new SingleCalculationProcessor(targetObjectRef);
                    singleCalculationProcessor.run();
                    if (!singleCalculationProcessor.isProcessedOk()) {
                        enqueue(request);
                    }
                }
            } catch (Exception e) {
                // Catching here keeps the exception inside the task, because an exception escaping
                // a scheduleWithFixedDelay task would suppress all later runs; the rest of the
                // page waits for the next run.
                log.error("Exception while processing issue calculation requests.", e);
            }
        }
    }
}
