/*
 * Keeps task records in the database, answers task queries by id, state and age, and holds
 * short-lived task results in memory. The static waitForTasks polls find for the ids still running
 * until each task finishes or time runs out, and can report state or progress changes to a monitor
 * as it goes. waitForTask is the single-id form. The queries use the inherited entity manager and
 * the entity class in type. The result cache is kept per instance, so results are only visible
 * through the repository object that stored them.
 */
package com.vmware.hms.db.repository.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.hms.db.entities.HmsTaskEntity;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.task.TaskProgressMonitor;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.vim.binding.vim.TaskInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmsTaskRepositoryImpl extends EntityAdapter<HmsTaskEntity> implements HmsTaskRepository {

    private static final Logger LOG = LoggerFactory.getLogger(HmsTaskRepositoryImpl.class);

    /**
     * Holds at most 10000 results, each dropped 15 minutes after it was written; nothing here is
     * written to the database.
     */
    private final Cache<String, Object> volatileTaskResultCache = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(Duration.ofMinutes(15))
            .build();

    public HmsTaskRepositoryImpl() {
        super(HmsTaskEntity.class);
    }

    public HmsTaskRepositoryImpl(EntityManager manager) {
        super(HmsTaskEntity.class, manager);
    }

    public HmsTaskRepositoryImpl(EntityManager manager, EntityTransaction transaction) {
        super(HmsTaskEntity.class, manager, transaction);
    }

    /**
     * With one id the list holds exactly one entity, either finished or the last state seen at
     * timeout, so callers must check isTaskFinished to tell the two apart.
     */
    public static HmsTaskEntity waitForTask(HmsTaskRepository repository, String moId,
            long timeout, long sleepInterval) {

        List<HmsTaskEntity> hmsTaskEntities = waitForTasks(repository, null, new String[] {moId},
                timeout, sleepInterval);
        return !hmsTaskEntities.isEmpty() ? hmsTaskEntities.get(0) : null;
    }

    public static List<HmsTaskEntity> waitForTasks(HmsTaskRepository repository,
            TaskProgressMonitor taskMonitor, String[] moIds, long timeout,
            long sleepInterval) {

        List<HmsTaskEntity> result = new ArrayList<>();
        // Maps each still-running id to the entity from the last poll; the value stays null until
        // the first poll, which marks every task as changed on its first sighting.
        Map<String, HmsTaskEntity> unFinishedTasks = new HashMap<>();
        for (String moId : moIds) {
            unFinishedTasks.put(moId, null);
        }

        long startTime = System.currentTimeMillis();
        while (true) {
            // Only ids that are still running are queried again; find throws
            // IllegalArgumentException if any of them is missing, which ends the wait.
            List<HmsTaskEntity> hmsTaskEntities = repository.find(unFinishedTasks.keySet());
            for (HmsTaskEntity taskEntity : hmsTaskEntities) {
                if (taskMonitor != null) {
                    HmsTaskEntity oldTaskEntity = unFinishedTasks.get(taskEntity.getMoValue());
                    // The monitor is told only when the state or progress differs from the
                    // previous poll, so a task that stays at 40% running is reported once.
                    boolean changed = oldTaskEntity == null
                            || !Objects.equals(oldTaskEntity.getState(), taskEntity.getState())
                            || !Objects.equals(oldTaskEntity.getProgress(),
                                    taskEntity.getProgress());
                    if (changed) {
                        try {
                            // This runs before the finish check, so the monitor also gets the
                            // final success or error state.
                            taskMonitor.taskUpdated(taskEntity.getMoValue(),
                                    taskEntity.getProgress(),
                                    TaskInfo.State.valueOf(taskEntity.getState()));
                        } catch (Exception e) {
                            LOG.error("Failed updating task progress for task "
                                    + taskEntity.getMoValue(), e);
                        }
                    }
                }

                if (taskEntity.isTaskFinished()) {
                    unFinishedTasks.remove(taskEntity.getMoValue());
                    result.add(taskEntity);
                } else {
                    unFinishedTasks.put(taskEntity.getMoValue(), taskEntity);
                }
            }

            long currentTime = System.currentTimeMillis();
            // Checked after each poll and before sleeping, so a timeout of 0 gives exactly one
            // poll; with timeout 5000 and sleepInterval 1000 the last poll happens at about 5
            // seconds.
            boolean isTimedOut = timeout <= currentTime - startTime;
            if (isTimedOut) {
                // Tasks still running at timeout are returned in their latest polled state, after
                // the finished ones.
                result.addAll(unFinishedTasks.values());

                return result;
            }

            try {
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                result.addAll(unFinishedTasks.values());
                return result;
            }

            if (unFinishedTasks.isEmpty()) {
                break;
            }
        }
        return result;
    }

    @Override
    public List<HmsTaskEntity> find(Collection<String> ids) {
        String select = new StringBuilder("select t")
                .append(" from ").append(type.getCanonicalName()).append(" t")
                .append(" where t.moValue in (:ids)")
                .toString();

        Query query = manager.createQuery(select);
        query.setParameter("ids", ids);

        List<HmsTaskEntity> result = query.getResultList();
        result = result != null ? result : Collections.emptyList();
        // A size mismatch means some ids had no row; for ids a, b, c with rows for a and c the
        // message ends with "b".
        if (ids.size() != result.size()) {
            List<String> foundIds = result.stream().map(eachTask -> eachTask.getMoValue())
                    .collect(Collectors.toList());

            String notFound = ids.stream()
                    .filter(id -> !foundIds.contains(id))
                    .collect(Collectors.joining(", "));

            throw new IllegalArgumentException(
                    new StringBuilder("Tasks with the following ids were not found: ")
                            .append(notFound).toString());
        }

        return result;
    }

    @Override
    public List<HmsTaskEntity> findUnfinished() {
        String select = new StringBuilder("select t")
                .append(" from ").append(type.getCanonicalName()).append(" t ")
                .append("where t.state <> :success and t.state <> :error").toString();

        Query query = manager.createQuery(select);
        query.setParameter("success", TaskInfo.State.success.name());
        query.setParameter("error", TaskInfo.State.error.name());

        return query.getResultList();
    }

    @Override
    public List<HmsTaskEntity> findOldTasks(long maxTaskAge, int pageSize) {
        Calendar cutdate = Calendar.getInstance();
        // The cut-off is now minus maxTaskAge milliseconds; for 86400000 only tasks queued more
        // than a day ago match.
        cutdate.setTimeInMillis(cutdate.getTimeInMillis() - maxTaskAge);

        String select = new StringBuilder("select t")
                .append(" from ").append(type.getCanonicalName()).append(" t ")
                .append("where t.queueTime < :cutdate ")
                .append("and (t.state = :success or t.state = :error)") // finished tasks only
                .toString();
        Query query = manager.createQuery(select);
        query.setParameter("success", TaskInfo.State.success.name());
        query.setParameter("error", TaskInfo.State.error.name());
        query.setParameter("cutdate", cutdate);
        // Without an order by clause, which finished tasks fill a page is left to the database.
        query.setMaxResults(pageSize);

        return query.getResultList();
    }

    @Override
    public List<HmsTaskEntity> findTasksCreatedSince(Calendar since, int limit) {
        String select = new StringBuilder("select t")
                .append(" from ").append(type.getCanonicalName()).append(" t ")
                .append("where t.queueTime >= :since order by t.queueTime desc")
                .toString();
        Query query = manager.createQuery(select);
        query.setParameter("since", since);
        query.setMaxResults(limit);

        return query.getResultList();
    }

    @Override
    public void setVolatileTaskResult(String taskId, Object result) {
        volatileTaskResultCache.put(taskId, result);
    }

    @Override
    public Object getVolatileTaskResult(String taskId) {
        // Returns null when no result was stored or it has already expired.
        return volatileTaskResultCache.getIfPresent(taskId);
    }
}
