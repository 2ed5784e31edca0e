/*
 * Finds replication issues by collecting them from every Site in the inventory. findAll asks each
 * site for its issues twice, once with each value of the first flag. Every issue whose name
 * matches the filter is added to the result and registered in the inventory under the requested
 * type. That registration is what lets the inherited find succeed on its retry after a miss.
 */
package com.vmware.hms.o11n.model.finder;

import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.ReplicationIssue;
import com.vmware.hms.o11n.model.ScriptingObject;
import com.vmware.hms.o11n.model.Site;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ReplicationIssueFinder extends ScriptingObjectFinder {

   public ReplicationIssueFinder(Inventory inventory) {
      super(inventory);
   }

   private static final Logger _log = LoggerFactory.getLogger(ReplicationIssueFinder.class);

   /**
    * Adds nothing: lookup and the refill-on-miss retry come from the base class.
    */
   @Override
   public <T extends ScriptingObject> T find(InventoryRef iRef) {
      return super.find(iRef);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String filter) {
      // Gets all replication issues from the Site objects present in inventory.

      List<ScriptingObject> replicationIssuesList = new ArrayList<ScriptingObject>();

      List<ReplicationIssue> siteIssues;
      for (Site siteObject : getSiteScriptingObjects()) {
         // The two calls differ only in the boolean argument, and their results are merged into
         // one list. Null or empty results are skipped.
         siteIssues = siteObject.getReplicationIssues(true, null);
         if (!(CollectionUtils.isEmpty(siteIssues))) {
            for (ReplicationIssue outReplicationIssue : siteIssues) {
               // Filtering and inventory registration happen in the shared base helper, with a
               // case-insensitive name match.
               buildQueryResultForHmsObjects(replicationIssuesList, type, outReplicationIssue, filter);
            }
         }
         siteIssues = siteObject.getReplicationIssues(false, null);
         if (!(CollectionUtils.isEmpty(siteIssues))) {
            for (ReplicationIssue incReplicationIssue : siteIssues) {
               buildQueryResultForHmsObjects(replicationIssuesList, type, incReplicationIssue, filter);
            }
         }
      }

      _log.trace("{} replication issues found.", replicationIssuesList.size());
      return replicationIssuesList;
   }
}
