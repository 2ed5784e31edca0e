/*
 * Boots the plug-in's Spring side. Construction builds a VmodlContext for the vim, lookup, pbm and
 * hms binding namespaces and publishes it in HmsPluginVmodlContext. The SDK then asks for an
 * application context, which is loaded from pluginConfig.xml under the plug-in's own class loader.
 */
package com.vmware.hms.o11n;

import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginAdaptor;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class HmsPluginAdaptor extends AbstractSpringPluginAdaptor {

   private static final String DEFAULT_CONFIG = "com/vmware/hms/o11n/pluginConfig.xml";

   public static final String PLUGIN_NAME = "VR";

   public HmsPluginAdaptor() {
      ClassLoader original = Thread.currentThread().getContextClassLoader();
      try {
         // The context class loader is swapped to the plug-in's loader only while the VmodlContext
         // is created, and restored in finally even if creation throws.
         Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
         // Initialize the VmodlContext for the plugin's binding namespaces
         VmodlContext context = VmodlContext.createContext(new String[] { "com.vmware.vim.binding.vim", "com.vmware.vim.binding.lookup", "com.vmware.vim.binding.pbm", "com.vmware.vim.binding.hms" });
         // Set the VmodlContext
         HmsPluginVmodlContext.setVmodlContext(context);
      } finally {
         Thread.currentThread().setContextClassLoader(original);
      }
   }

   @Override
   protected ApplicationContext createApplicationContext(final ApplicationContext defaultParent) {
      // Set the classpath context for Spring otherwise your spring beans will not be found
      ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext(
            new String[] { DEFAULT_CONFIG }, false, defaultParent);
      // The context was built with refresh disabled so the class loader can be set first;
      // refresh() then loads the XML bean definitions with that loader.
      applicationContext.setClassLoader(this.getClass().getClassLoader());
      applicationContext.refresh();
      return applicationContext;
   }
}
