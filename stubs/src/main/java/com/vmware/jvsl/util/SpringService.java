/* Stand-in for the helper library's Spring launcher: builds an annotation-configured application
 * context from the given configuration classes, with the given properties as the source of every
 * ${...} placeholder, refreshes and starts it (publishing ContextStartedEvent), and closes it when
 * the JVM shuts down. */
package com.vmware.jvsl.util;

import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

public class SpringService {

   public static final String PROPERTY_SOURCE_NAME = "configuration";

   private final AnnotationConfigApplicationContext context;

   public SpringService(Class<?>[] configurationClasses, Properties properties) {
      context = new AnnotationConfigApplicationContext();
      context.getEnvironment().getPropertySources()
            .addFirst(new PropertiesPropertySource(PROPERTY_SOURCE_NAME, properties));
      // Resolves ${...} in @Value from the start, also in beans made before the rest (event multicaster).
      context.getBeanFactory().addEmbeddedValueResolver(context.getEnvironment()::resolveRequiredPlaceholders);
      context.register(configurationClasses);
      context.registerShutdownHook();
      context.refresh();
      context.start();
   }

   public AnnotationConfigApplicationContext getContext() {
      return context;
   }

   public void close() {
      context.close();
   }
}
