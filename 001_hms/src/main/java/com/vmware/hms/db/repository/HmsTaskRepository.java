/*
 * Queries HmsTaskEntity records: unfinished tasks, old tasks in batches, tasks by id, and tasks
 * created since a time.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.HmsTaskEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public interface HmsTaskRepository extends Repository<HmsTaskEntity> {
   List<HmsTaskEntity> findUnfinished();

   List<HmsTaskEntity> findOldTasks(long ageInDays, int batchSize);

   List<HmsTaskEntity> find(Collection<String> taskIds);

   List<HmsTaskEntity> findTasksCreatedSince(Calendar timeCreatedAfter, int pageSize);

   /**
    * Holds a result per task id as a plain Object, which getVolatileTaskResult reads back by the
    * same id.
    */
   void setVolatileTaskResult(String taskId, Object result);

   Object getVolatileTaskResult(String taskId);
}
