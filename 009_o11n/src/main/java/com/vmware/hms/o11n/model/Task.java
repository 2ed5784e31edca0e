/*
 * Wraps an HmsTask set through setHmsTask and reads its live info on every call, exposing state,
 * progress, result and error message to scripts.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.vim.binding.hms.HmsTask;
import com.vmware.vim.binding.vim.TaskInfo;

@VsoFinder(name = Task.TYPE, image = "images/default-16x16.png", idAccessor = "getId()")
@VsoObject(description = "Represents HMS Task")
public class Task extends ScriptingObject {

   public static final String TYPE = "Task";

   /**
    * Every getter dereferences this, so setHmsTask must be called before any of them.
    */
   private HmsTask hmsTask;

   public void setHmsTask(HmsTask hmsTask) {
      this.hmsTask = hmsTask;
   }

   public Object getResult() {
      return hmsTask.getInfo().getResult();
   }

   @VsoMethod
   public String getState() {
      TaskInfo.State state = hmsTask.getInfo().getState();
      if (state.equals(TaskInfo.State.error)) {
         return TaskInfo.State.error.toString();

      } else if (state.equals(TaskInfo.State.queued)) {
         return TaskInfo.State.queued.toString();

      } else if (state.equals(TaskInfo.State.running)) {
         return TaskInfo.State.running.toString();

      } else if ( state.equals(TaskInfo.State.success)) {
          return TaskInfo.State.success.toString();
      }else{
          return null;
      }

   }

   @VsoMethod
   public Integer getProgress() {
      return hmsTask.getInfo().getProgress();
   }

   @VsoMethod
   public String getErrotMessage() {
      String message = hmsTask.getInfo().getError().getLocalizedMessage();
      if (message == null ){
         message = hmsTask.getInfo().getError().getMessage();
      }
      return message;
   }

}
