/*
 * Stand-in for the orchestration host's SDK: base of a plug-in's adaptor, the entry point the host
 * creates. The host hands in the services it offers plug-ins (e.g. the endpoint-configuration
 * service); they form the parent context of the plug-in's own Spring context, which defines the
 * factory as a bean. createPluginFactory makes one factory per user token.
 */
package com.vmware.o11n.plugin.sdk.spring;

import ch.dunes.vso.sdk.api.IUserToken;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public abstract class AbstractSpringPluginAdaptor {

   private final Map<String, Object> hostServices = new ConcurrentHashMap<>();
   private ApplicationContext applicationContext;

   /** Builds the plug-in's Spring context under the host's one. */
   protected abstract ApplicationContext createApplicationContext(ApplicationContext defaultParent);

   /** Offers a host service to the plug-in under a bean name; call before the first factory. */
   public void addHostService(String beanName, Object service) {
      hostServices.put(beanName, service);
   }

   public synchronized ApplicationContext getApplicationContext() {
      if (applicationContext == null) {
         GenericApplicationContext parent = new GenericApplicationContext();
         hostServices.forEach((name, service) -> parent.getBeanFactory().registerSingleton(name, service));
         parent.refresh();
         applicationContext = createApplicationContext(parent);
      }
      return applicationContext;
   }

   /** Creates the plug-in's factory for the user of the given token. */
   public AbstractSpringPluginFactory createPluginFactory(IUserToken token) {
      AbstractSpringPluginFactory factory = getApplicationContext().getBean(AbstractSpringPluginFactory.class);
      factory.initialize(getApplicationContext(), token);
      return factory;
   }
}
