/*
 * Finds the datacenter that contains a managed entity, using the VMOMI client behind the given
 * vCenter view, and turns lookup failures into HMS faults.
 */
package com.vmware.hms.util;

import com.vmware.hms.fault.FaultFactory;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.fault.datastore.DatastoreNotFound;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

public class ManagedEntityHelper {
   public static ManagedObjectReference getDatacenter(VcServerView vc, ManagedObjectReference entityRef) {
      ManagedObjectReference moRef;
      try {
         moRef = com.vmware.jvsl.util.ManagedEntityHelper.getDatacenter(((VcConnectionContext)vc.getConnectionContext()).getVmomiClient(), entityRef);
      } catch (ManagedObjectNotFound monf) {
         // A missing datastore becomes DatastoreNotFound carrying its id, and any other missing
         // object is rethrown unchanged; these throws leave this catch and are not caught by the
         // Exception clause below.
         if (MoRef.getVmodlTypeName(Datastore.class).equals(monf.getObj().getType())) {
            throw new DatastoreNotFound(monf.getMessage(), monf.getObj().getValue());
         }

         throw monf;
      } catch (Exception e) {
         throw FaultFactory.convertToRuntimeFault(e);
      }

      // A null result means the lookup found no datacenter, so this method never returns null.
      if (moRef == null) {
         throw FaultFactory.newHmsRuntimeFault("Can not find datacenter for managed entity: " + entityRef.getValue());
      } else {
         return moRef;
      }
   }
}
