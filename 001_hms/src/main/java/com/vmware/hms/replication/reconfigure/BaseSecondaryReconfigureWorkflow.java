/*
 * Runs one reconfiguration of a secondary replication group as a task, under a lock keyed by the
 * group's managed object ID value. go takes the lock, rejects a group that is already recovered,
 * loads the secondary group, and runs the subclass's reconfigureGroup. It then marks the task
 * successful and calls onUpdate. Any failure is unwrapped and converted before it is logged and
 * rethrown, and the lock is released whenever it was obtained.
 */
package com.vmware.hms.replication.reconfigure;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.fault.HbrFaultConverter;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.InvalidTargetDiskUuid;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class BaseSecondaryReconfigureWorkflow extends TaskRunnable  {
    protected final SecondaryGroupImpl<?, ?> group;

    protected final Logger log;

    @Autowired
    protected LocksManager locksManager;

    @Autowired
    private DatastoreInfoMap datastoreInfoMap;

    public BaseSecondaryReconfigureWorkflow(SecondaryGroupImpl<?, ?> group, Logger log) {
        this.group = group;
        this.log = log;
    }

    @Override
    public void go() throws Exception {
        // lockToken stays null until lock returns, so if locking itself throws, the finally block
        // does not try to release anything.
        String lockToken = null;
        task.setStateRunning();
        try {
            lockToken = lock();

            // This check runs only after the lock is held, so the check and the reconfiguration
            // happen under the same lock.
            if(group.getEntity().isAlreadyRecovered()) {
                throw new GroupCommittedToImage();
            }

            prefetchEntities();

            reconfigureGroup();

            // If onUpdate throws after the success state is set, the exception still goes through
            // the catch block and is rethrown.
            task.setStateSuccess();
            group.onUpdate();
        } catch (Exception e) {
            Exception fault = e;
            // Report an invalid target disk UUID directly rather than its wrapper
            if(e instanceof HmsException && e.getCause() instanceof InvalidTargetDiskUuid) {
                fault = (InvalidTargetDiskUuid) e.getCause();
            }
            // The fault is unwrapped first, so HbrFaultConverter tests the inner fault rather than
            // its wrapper.
            fault = FaultFactory.unpackFault(fault);
            if (HbrFaultConverter.isHbrFault(fault)) {
                fault = HbrFaultConverter.convertHbrFault(this.datastoreInfoMap, fault, group.getEntity().getName());
            }
            Exceptions.logAsErrorAndThrow(log,
                    "Failed to reconfigure replication on secondary '(managed object ID: "
                            + group._getRef() + "')",
                            fault);
        } finally {
            if (lockToken != null){
                this.locksManager.release(lockToken);
            }
        }
    }

    protected abstract void reconfigureGroup() throws Exception;

    private void prefetchEntities() {
        group.loadSecondaryGroup(false);
    }

    /**
     * The method is protected, so subclasses can change the lock key.
     */
    protected String lock() {
        return this.locksManager.lock(this.group._getRef().getValue());
    }
}
