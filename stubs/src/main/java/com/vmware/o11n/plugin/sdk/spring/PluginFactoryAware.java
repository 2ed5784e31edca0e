/*
 * Stand-in for the orchestration host's SDK: a scripting object that is handed the factory that
 * created it.
 */
package com.vmware.o11n.plugin.sdk.spring;

public interface PluginFactoryAware {

   void setPluginFactory(AbstractSpringPluginFactory pluginFactory);
}
