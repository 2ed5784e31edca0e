/*
 * Stand-in for the orchestration host's SDK: base of a plug-in's factory, the object the host asks
 * for inventory objects on behalf of one user. The adaptor creates it from the plug-in's Spring
 * context and hands it the user's token; scripting objects it creates are Spring-wired.
 */
package com.vmware.o11n.plugin.sdk.spring;

import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IUserToken;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

public abstract class AbstractSpringPluginFactory implements IPluginFactory {

   private ApplicationContext applicationContext;
   private IUserToken userToken;
   private final List<PluginFactoryLifecycleAware> lifecycleAware = new ArrayList<>();

   /** Called by the adaptor once, before the factory is used. */
   final void initialize(ApplicationContext context, IUserToken token) {
      this.applicationContext = context;
      this.userToken = token;
      afterInitialized();
   }

   /** Called once the context and the user token are set. */
   protected void afterInitialized() {
   }

   public IUserToken getUserToken() {
      return userToken;
   }

   public ApplicationContext getApplicationContext() {
      return applicationContext;
   }

   /**
    * Creates a scripting object of the given class with its dependencies wired from the plug-in's
    * context, hands it this factory where it asks for it and keeps it for the uninstall notice.
    */
   public Object createScriptingObject(Class<?> type) {
      Object o = applicationContext.getAutowireCapableBeanFactory().createBean(type);
      if (o instanceof PluginFactoryAware) {
         ((PluginFactoryAware) o).setPluginFactory(this);
      }
      if (o instanceof PluginFactoryLifecycleAware) {
         synchronized (lifecycleAware) {
            lifecycleAware.add((PluginFactoryLifecycleAware) o);
         }
      }
      return o;
   }

   /**
    * Tells the host that objects it holds of this plug-in may be out of date. The stand-in host
    * keeps no copies of them, so there is nothing to drop.
    */
   public void invalidateAll() {
   }

   /** Called by the host before it drops this factory. */
   public void uninstall() {
      List<PluginFactoryLifecycleAware> objects;
      synchronized (lifecycleAware) {
         objects = new ArrayList<>(lifecycleAware);
         lifecycleAware.clear();
      }
      for (PluginFactoryLifecycleAware o : objects) {
         o.beforeFactoryUninstall();
      }
   }
}
