/*
 * The last step of start-up stage 1, run once every manager is initialized. The beans that must
 * not start before it (the HTTP service starter, the move-collection synchronizer) depend on it.
 * This build carries no data migration that has to be finished after an upgrade, so the check
 * records the version that is now running and completes.
 */
package com.vmware.hms.cfg;

import com.vmware.hms.App;

public class PostUpgradeChecker extends AbstractInitMixin {

   @Override
   protected void doInit() throws Exception {
      LOGGER.info("Post-upgrade checks complete for version {} build {}", App.VERSION, App.BUILD_NUMBER);
   }
}
