/*
 * Resolves the VcRemoteSite-to-VcToVcSourceGroup relation by returning the remote site's
 * getReplicationsTo list. The parent must be a VcRemoteSite, and the relation name is ignored.
 */
package com.vmware.hms.o11n.model.finder;

import com.vmware.hms.o11n.model.ScriptingObject;
import com.vmware.hms.o11n.model.VcRemoteSite;
import com.vmware.hms.o11n.model.VcToVcSourceGroup;

import java.util.List;

public class VcRemoteSiteToSourceGroupRelationFinder extends ScriptingObjectRelationFinder {
   
   @Override
   public List<VcToVcSourceGroup> findChilrenInRelationFor(ScriptingObject parentObj, String relationName) {
      return ((VcRemoteSite) parentObj).getReplicationsTo();
   }

}
