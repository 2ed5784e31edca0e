/*
 * Stand-in for the orchestration host's SDK: a scripting object told before the factory that
 * created it is removed.
 */
package com.vmware.o11n.plugin.sdk.spring;

public interface PluginFactoryLifecycleAware {

   void beforeFactoryUninstall();
}
