/*
 * Plugin lifecycle hook that, just before the factory is uninstalled, destroys the deployment
 * repository registered under this object's id.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.connection.impl.DeploymentRepository;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.spring.PluginFactoryLifecycleAware;

/**
 * Destroys the deployment repository of this factory instance when the plugin factory is uninstalled
 * from the orchestrator server.
 */
@VsoObject
public class FactoryLifecycleManager extends ScriptingObject implements  PluginFactoryLifecycleAware {

   @Override
   public void beforeFactoryUninstall() {
      // The id is the repository key, the same way Inventory looks up its repository by its own
      // id.
      DeploymentRepository.destroyInstance(getId());
   }
}
