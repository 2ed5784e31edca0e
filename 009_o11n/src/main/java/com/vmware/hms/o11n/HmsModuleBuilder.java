/*
 * Declares the Orchestrator plug-in module for the VR plug-in. It sets the description, icon,
 * version, display name and scanned base package, and gives the module a classpath whose parent is
 * "common". It adds a package that is always installed, plus a finder datasource backed by
 * HmsPluginAdaptor with internal anonymous login. The "Inventory" root is then tied to "Site"
 * children through that same datasource name.
 */
package com.vmware.hms.o11n;

import com.vmware.o11n.plugin.sdk.module.ModuleBuilder;
import com.vmware.o11n.plugin.sdk.module.model.SDKModule;

public final class HmsModuleBuilder extends ModuleBuilder {

   private static final String DESCRIPTION = "vSphere Replication plug-in for VMware Aria Automation Orchestrator";

   private static final String DATASOURCE = "main-datasource";

   private static final String IMAGE = "images/default-16x16.png";

   private static final String VERSION = "${project.version}";

   private static final String PACKAGE = "packages/package-${project.version}.package";

   private static final String DISPLAY_NAME = "vSphere Replication";

   @Override
   public void configure() {
      SDKModule.Classpath classpath = new SDKModule.Classpath();
      // The parent classpath cannot go into the fluent chain, so it is attached to the built
      // module afterwards through getModule().
      classpath.setParent("common");

      module(HmsPluginAdaptor.PLUGIN_NAME)
         .withDescription(DESCRIPTION)
         .withImage(IMAGE)
         .basePackages(new String[] { HmsModuleBuilder.class.getPackage().getName() })
         .version(VERSION)
         .displayName(DISPLAY_NAME)
         .getModule().setClasspath(classpath);
      installation(com.vmware.o11n.plugin.sdk.module.ModuleBuilder.InstallationMode.ALWAYS).action(ModuleBuilder.ActionType.INSTALL_PACKAGE,
            PACKAGE);
      finderDatasource(HmsPluginAdaptor.class, DATASOURCE).anonymousLogin(ModuleBuilder.LoginMode.INTERNAL);
      // Define inventory root
      inventory("Inventory");
      // install finders and relation to root
      finder("Inventory", DATASOURCE).addRelation("Site", "Site");
   }
}
