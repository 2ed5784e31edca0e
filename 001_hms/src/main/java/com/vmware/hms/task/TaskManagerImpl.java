/*
 * Answers task-listing requests by querying the task repository and returning each stored task as
 * an HmsTask reference under this server's guid. Both asynchronous queries go through setResponse.
 * It runs the query, maps the entities to references, and completes the output future with either
 * the array or an unpacked fault. The synchronous variants always throw NotImplemented.
 */
package com.vmware.hms.task;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.hms.db.entities.HmsTaskEntity;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.HmsTask;
import com.vmware.vim.binding.hms.TaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

public class TaskManagerImpl extends ManagedObjectImpl implements TaskManager {

    private static final Logger log = LoggerFactory.getLogger(TaskManagerImpl.class);
    /**
     * Also used as the server guid of every task reference built in setResponse, so the returned
     * references name the same server as this manager.
     */
    private String serverGuid;

    /**
     * Caps getTasksCreatedSince when the caller gives no limit; the value is 1000 unless the
     * property is set.
     */
    @Value("${task-manager-default-tasks-amount-limit:1000}")
    private int defaultTasksLimit;

    @Autowired
    private HmsTaskRepository hmsTaskRepository;

    public TaskManagerImpl(String serverGuid) {
        super(new MoRef(TaskManager.class, "task-manager", serverGuid));
        this.serverGuid = serverGuid;
    }

    @Override
    public void getUnfinishedTasks(Future<ManagedObjectReference[]> output) {
        setResponse(this::findUnfinishedTasks, output);
    }

    @Transactional(readOnly = true)
    private List<HmsTaskEntity> findUnfinishedTasks() {
        return hmsTaskRepository.findUnfinished();
    }

    @Override
    public void getTasksCreatedSince(Calendar since, Integer tasksAmountLimit, Future<ManagedObjectReference[]> output) {
        // A null limit falls back to defaultTasksLimit, so null becomes 1000 with the default
        // setting. An explicit value, including 0, is passed through unchanged.
        setResponse(() -> findTasksCreatedSince(since, tasksAmountLimit == null ? defaultTasksLimit : tasksAmountLimit), output);
    }

    @Transactional(readOnly = true)
    private List<HmsTaskEntity> findTasksCreatedSince(Calendar since, int tasksAmountLimit) {
        return hmsTaskRepository.findTasksCreatedSince(since, tasksAmountLimit);
    }

    private void setResponse(Supplier<List<HmsTaskEntity>> taskEntitiesSupplier,
                Future<ManagedObjectReference[]> output) {
        try {
            List<HmsTaskEntity> resultList = taskEntitiesSupplier.get();
            // Only each entity's mo value is kept. An empty list gives an empty array, not an
            // error.
            ManagedObjectReference[] tasks = resultList.stream()
                        .map(taskEntity -> new MoRef(HmsTask.class, taskEntity.getMoValue(), this.serverGuid))
                        .toArray(ManagedObjectReference[]::new);
            output.set(tasks);
        } catch (Exception e) {
            // A failure in the query or the mapping is logged and reported through the future, so
            // the caller never sees a thrown exception.
            log.error("Exception while executing " + Exceptions.getCallerMethod(0), e);
            output.setException(FaultFactory.unpackFault(e));
        }
    }

    @Override
    public ManagedObjectReference[] getUnfinishedTasks() {
        throw new NotImplemented();
    }

    @Override
    public ManagedObjectReference[] getTasksCreatedSince(Calendar since, Integer tasksAmountLimit) {
        throw new NotImplemented();
    }
}
