/*
 * Base for the persistent task object bound to HmsTaskEntity. Synchronous operations throw
 * NotImplemented. The Future-taking variants do not throw; they complete the supplied future with
 * a NotImplemented exception, so asynchronous callers receive the fault through the future. Those
 * variants are synchronized on the instance.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.PersistentManagedObject;
import com.vmware.hms.db.entities.HmsTaskEntity;
import com.vmware.vim.binding.hms.HmsTask;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.OutOfBounds;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;

public abstract class HmsTaskBase extends PersistentManagedObject<HmsTaskEntity>
      implements HmsTask {

   protected HmsTaskBase(String moId, HmsTaskEntity entity) {
      // Unlike AbstractGroupBase, the constructor hands an existing entity object to the
      // persistent base along with its class.
      super(HmsTaskEntity.class, getVmodlTypeName(HmsTask.class), moId, entity);
   }

   @Override
   public TaskInfo getInfo() {
      throw new NotImplemented();
   }

   public void cancel() throws InvalidState {
      throw new NotImplemented();
   }

   public void UpdateProgress(int percentDone) throws InvalidState, OutOfBounds {
      // The declared InvalidState and OutOfBounds faults never come from this body; percentDone is
      // not range-checked.
      throw new NotImplemented();
   }

   public void setState(TaskInfo.State state, Object result, Exception fault) throws InvalidState {
      throw new NotImplemented();
   }

   public void UpdateDescription(LocalizableMessage description) {
      throw new NotImplemented();
   }

   @Override
   public CustomFieldsManager.Value[] getValue() {
      throw new NotImplemented();
   }

   public CustomFieldsManager.FieldDef[] getAvailableField() {
      throw new NotImplemented();
   }

   public void setCustomValue(String key, String value) {
      throw new NotImplemented();
   }

   public TaskInfo getInfoInternal() {
      throw new NotImplemented();
   }

   public ManagedObjectReference getVcTask() {
      throw new NotImplemented();
   }

   public synchronized void UpdateDescription(LocalizableMessage desc, Future<Void> f) {
      // Reports the fault through f and returns normally, so f must be non-null. Holding the
      // monitor serializes this with the other synchronized methods on the same task.
      f.setException(new NotImplemented());
   }

   @Override
   public synchronized void UpdateProgress(int progress, Future<Void> f) {
      f.setException(new NotImplemented());
   }

   public synchronized void cancel(Future<Void> f) {
      f.setException(new NotImplemented());
   }

   @Override
   public synchronized void setState(
         TaskInfo.State state, Object result, Exception error, Future<Void> f) {
      // state, result and error are discarded; only the future is touched.
      f.setException(new NotImplemented());
   }

   public synchronized void getAvailableField(Future<CustomFieldsManager.FieldDef[]> f) {
      f.setException(new NotImplemented());
   }

   public synchronized void getValue(Future<CustomFieldsManager.Value[]> f) {
      f.setException(new NotImplemented());
   }

   public synchronized void setCustomValue(String key, String value, Future<Void> f) {
      // The key and value are ignored, and the future fails just as the synchronous setCustomValue
      // throws.
      f.setException(new NotImplemented());
   }
}
