/*
 * Wraps an HMS task reference in a Task scripting object and registers it in the parent's
 * inventory.
 */
package com.vmware.hms.o11n.model.builder;

import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.model.ScriptingObjectExt;
import com.vmware.hms.o11n.model.Task;
import com.vmware.vim.binding.hms.HmsTask;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class TaskBuilder {

   /**
    * Builds a Task Scripting Object wrapping the HmsTask stub
    * @param parent the parent of the Task Scripting Object. The builder will get the Inventory from it and the ScriptingObject will get the reference to it.
    * @param taskMoRef the HmsTask MoRef
    * @return the Task (ScriptingObject)
    */
   public static Task build(ScriptingObjectExt parent, ManagedObjectReference taskMoRef) {
      IHmsServer localHmsServer = parent.getDeployment().getLocalHmsServer();
      HmsTask hmsTask = localHmsServer.createStub(HmsTask.class, taskMoRef);

      Task result = new Task();
      result.setHmsTask(hmsTask);
      result.setId(taskMoRef.getValue());
      result.setName(taskMoRef.getValue());

      parent.getInventory().addToInventory("Task", result);
      return result;
   }
}
