/*
 * Persists a task's type, state, progress, timestamps, fault, result and related metadata.
 * setState fills in missing timestamps as the state moves forward, so readers see start and
 * completion times that match the state. The result is held through a subclass of
 * HmsTaskResultEntity, so one field can carry a managed-object reference, a group image or a
 * number. The notification site and the tag are final and fixed at construction. Indexes cover the
 * object id with its version, the error link and the queue time.
 */
package com.vmware.hms.db.entities;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(indexes = { @Index(name = "Idx_HmsTask_Id_Version", columnList = "moValue, internalJPAVersion"),
                   @Index(name = "Idx_HmsTask_Error", columnList = "error_entityid"), @Index(name = "Idx_HmsTask_QueueTime", columnList = "queuetime") })
public class HmsTaskEntity extends ManagedObjectEntity {

   @Column(nullable = true)
   private String taskTypeId;

   // The reference is stored as embedded columns in the task row, not as a separate entity.
   @Embedded
   private MoRefEmbeddable managedEntity;

   // Holds the name of a TaskInfo.State value. setState and isTaskFinished compare against these
   // names.
   @Column(nullable = false)
   private String state;

   /**
    * @param notificationHmsSite
    *           Differentiate HMS sites.
    * @param taskTag
    *           A tag to allow for easy queries over multiple tasks that
    *           are logically related
    */
   public HmsTaskEntity(UUID notificationHmsSite, String taskTag) {
      this.notificationHmsSite = notificationHmsSite;
      this.tag = taskTag;
   }

   // The no-argument form leaves both the notification site and the tag null.
   public HmsTaskEntity() {
      this(null, null);
   }

   @Column(nullable = false)
   private boolean cancelled = false;

   @Column(nullable = false)
   private boolean cancelable = false;

   // New tasks default to auto-abort enabled.
   @Column(nullable = false)
   private boolean autoAbort = true;

   // Cascading all operations means the fault row is saved and removed together with the task.
   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_HmsTask_Error"))
   private FaultEntity error;

   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_HmsTask_Result"))
   private HmsTaskResultEntity result;

   @Column(nullable = true)
   private Integer progress;

   // Non-null in the database, yet the constructors never set it. setQueueTime, or setState with
   // the queued state, must give it a value before the task is saved.
   @Column(nullable = false)
   private Calendar queueTime;

   @Column(nullable = true)
   private Calendar startTime;

   @Column(nullable = true)
   private Calendar completeTime;

   @Column(nullable = true)
   private String mirroredVcTaskMoid;

   @Column(nullable = true)
   @Type(type = "uuid-binary")
   private final UUID notificationHmsSite;

   @Column(nullable = true)
   private final String tag;

   @Column(nullable = true)
   private String userName;

   public String getTaskTypeId() {
      return taskTypeId;
   }

   public void setTaskTypeId(String taskTypeId) {
      this.taskTypeId = taskTypeId;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public ManagedObjectReference getManagedEntity() {
      // Returns null when no managed entity was ever set.
      if (this.managedEntity != null) {
         return this.managedEntity.getMoRef();
      } else {
         return null;
      }
   }

   public void setManagedEntity(ManagedObjectReference managedEntityMoRef) {
      // Each call replaces the whole embeddable with a new one, even when the reference passed in
      // is null.
      MoRefEmbeddable entity = new MoRefEmbeddable();
      entity.setMoRef(managedEntityMoRef);
      this.managedEntity = entity;
   }

   public String getState() {
      return state;
   }

   // Existing timestamps are never overwritten. For example, queued sets queueTime, running then
   // sets startTime, and success sets completeTime while keeping startTime. A task that goes
   // straight from queued to error gets both start and complete set to the same moment. Any other
   // state, including null, leaves every timestamp unchanged.
   public void setState(String state) {
      this.state = state;
      // If in running state, ensure start time is set
      // If in queued state, ensure queue time is set
      // If in error/success, ensure complete and start time is set
      if (TaskInfo.State.running.name().equals(state) && getStartTime() == null) {
         setStartTime(Calendar.getInstance());
      } else if (TaskInfo.State.queued.name().equals(state) && getQueueTime() == null) {
         setQueueTime(Calendar.getInstance());
      } else if (TaskInfo.State.success.name().equals(state) || TaskInfo.State.error.name().equals(state)) {
         if (getCompleteTime() == null) {
            setCompleteTime(Calendar.getInstance());
         }

         if (getStartTime() == null) {
            setStartTime(Calendar.getInstance());
         }
      }
   }

   public boolean isCancelled() {
      return cancelled;
   }

   public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }

   public boolean isCancelable() {
      return cancelable;
   }

   public void setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
   }

   public Integer getProgress() {
      return progress;
   }

   public void setProgress(Integer progress) {
      this.progress = progress;
   }

   public FaultEntity getError() {
      return error;
   }

   public void setError(FaultEntity fault) {
      this.error = fault;
   }

   public Object getResult() throws HmsTaskResultEntity.ResultNotAvailableException {
      // A task with no result yields null. A stored result may still throw
      // ResultNotAvailableException from its subclass.
      if (result == null) {
         return null;
      }

      return result.getResult();
   }

   public void setResult(ManagedObjectReference moRef) {
      // Each overload wraps the value in a new result entity of the matching subclass and replaces
      // the current one.
      MoRefHmsTaskResultEntity moRefResult = new MoRefHmsTaskResultEntity();
      moRefResult.setResult(moRef);
      result = moRefResult;
   }

   public void setResult(GroupImageEntity image) {
      GroupImageTaskResultEntity imageTaskResult = new GroupImageTaskResultEntity();
      imageTaskResult.setResult(image);
      result = imageTaskResult;
   }

   public void setResult(Long number){
      result = new LongTaskResultEntity(number);
   }

   public Calendar getQueueTime() {
      return queueTime;
   }

   public void setQueueTime(Calendar queueTime) {
      this.queueTime = queueTime;
   }

   public Calendar getStartTime() {
      return startTime;
   }

   public void setStartTime(Calendar startTime) {
      this.startTime = startTime;
   }

   public Calendar getCompleteTime() {
      return completeTime;
   }

   public void setCompleteTime(Calendar completeTime) {
      this.completeTime = completeTime;
   }

   /**
    * Gets the mirrored VC task moid
    *
    * @return the mirrored task moid
    */
   public String getMirroredVcTaskMoid() {
      return mirroredVcTaskMoid;
   }

   /**
    * Sets the moid for the corresponding mirrored VC task moid
    *
    * @param mirroredVcTaskMoid
    *           The mirrored VC task moid
    */
   public void setMirroredVcTaskMoid(String mirroredVcTaskMoid) {
      this.mirroredVcTaskMoid = mirroredVcTaskMoid;
   }

   /**
    * Get the UUID of the HMS site to send inter-HMS notifications to.
    *
    * @return The UUID of the HMS site to send inter-HMS notifications to.
    */
   public UUID getNotificationHmsSite() {
      return notificationHmsSite;
   }

   /**
    * Get the tag associated with the task
    *
    * @return The tag for the task.
    */
   public String getTag() {
      return tag;
   }

   @Override
   public String toString() {
      // 280 is only an initial capacity hint. Longer output still grows the builder.
      StringBuilder objString = new StringBuilder(280);

      objString.append(super.toString());
      objString.append(", state = " + state);
      objString.append(", progress = " + progress);
      objString.append(", error = " + error);
      objString.append(", result = " + result);

      return objString.toString();
   }

   /**
    * Returns true if task is finished. Returns false if not finished
    *
    * @return True if task is finished. False otherwise.
    */
   public boolean isTaskFinished() {
      // Throws NullPointerException when the state is null. A cancelled task counts as finished
      // whatever its state.
      String taskState = getState().toString();
      boolean taskFinished =
         (taskState.equals(TaskInfo.State.success.toString())
            || taskState.equals(TaskInfo.State.error.toString()) || isCancelled());
      return taskFinished;
   }

   /**
    * Whether the task has auto-abort enabled.
    */
   public boolean isAutoAbort() {
      return autoAbort;
   }

   public void setAutoAbort(boolean autoAbort) {
      this.autoAbort = autoAbort;
   }
}
