/*
 * Resolves the Site-to-VcRemoteSite relation by returning the site's remote sites. The parent must
 * be a Site, and the relation name is ignored.
 */
package com.vmware.hms.o11n.model.finder;

import com.vmware.hms.o11n.model.ScriptingObject;
import com.vmware.hms.o11n.model.Site;
import com.vmware.hms.o11n.model.VcRemoteSite;

import java.util.List;

public class SiteToVcRemoteSiteRelationFinder extends ScriptingObjectRelationFinder{
   
   @Override
   public List<VcRemoteSite> findChilrenInRelationFor(ScriptingObject parent, String relationName) {
      return ((Site) parent).getVcRemoteSites();
   }

}
