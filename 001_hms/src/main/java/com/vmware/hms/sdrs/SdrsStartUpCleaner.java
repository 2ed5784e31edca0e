/*
 * On the event raised once the datastore info map is initialized, lists every VmMoveEntity in the
 * repository. For each one it starts a task named after the entity's VM managed-object id that
 * runs SdrsSyncVirtualMachine on "hms-main".
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.replication.events.DatastoreInfoMapInitializedEvent;
import com.vmware.hms.sdrs.entities.VmMoveEntity;
import com.vmware.hms.sdrs.entities.VmMoveRepository;
import com.vmware.hms.util.HmsCollections;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

public class SdrsStartUpCleaner implements ApplicationListener<DatastoreInfoMapInitializedEvent> {

   @Autowired
   private VmMoveRepository vmMoveRepo;

   @Autowired
   private HmsTaskManager taskManager;

   @Override
   public void onApplicationEvent(DatastoreInfoMapInitializedEvent e) {
      List<VmMoveEntity> unfinishedMoveTasks = vmMoveRepo.list();
      // A null or empty list starts no tasks.
      if ( HmsCollections.hasElements(unfinishedMoveTasks) ) {
         for ( VmMoveEntity moveEntity : unfinishedMoveTasks ) {
            // Each task gets its own new BlockingFuture, which this listener never reads.
            taskManager.runTaskBuilder(new SdrsSyncVirtualMachine(moveEntity, true, true)).name("Sync vm " + moveEntity.getVmMoId())
                  .future(new BlockingFuture<>()).executorId("hms-main").run();
         }
      }
   }

}
