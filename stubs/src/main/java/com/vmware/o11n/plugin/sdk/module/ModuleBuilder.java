/*
 * Stand-in for the orchestration host's SDK: base of a plug-in's module descriptor. configure()
 * declares the module, its installation, data source, inventory root and finders; each declaration
 * is recorded in the module's attributes ("module.description", "finder.Inventory.relation.Site", ...).
 */
package com.vmware.o11n.plugin.sdk.module;

import com.vmware.o11n.plugin.sdk.module.model.SDKModule;

import java.util.Arrays;

public abstract class ModuleBuilder {

   public enum InstallationMode { ALWAYS, NEVER, VERSION }

   public enum ActionType { INSTALL_PACKAGE }

   public enum LoginMode { INTERNAL }

   private final SDKModule module = new SDKModule();

   /** Declares the module. */
   public abstract void configure();

   /** The module as configure() declared it. */
   public SDKModule build() {
      configure();
      return module;
   }

   private void put(String key, Object value) {
      module.getAttributes().put(key, String.valueOf(value));
   }

   protected ModuleStep module(String name) {
      put("module.name", name);
      return new ModuleStep();
   }

   protected InstallationStep installation(InstallationMode mode) {
      put("installation.mode", mode);
      return new InstallationStep();
   }

   protected DatasourceStep finderDatasource(Class<?> adaptor, String name) {
      put("datasource." + name, adaptor.getName());
      return new DatasourceStep(name);
   }

   protected void inventory(String rootType) {
      put("inventory", rootType);
   }

   protected FinderStep finder(String type, String datasource) {
      put("finder." + type, datasource);
      return new FinderStep(type);
   }

   public class ModuleStep {
      public ModuleStep withDescription(String description) {
         put("module.description", description);
         return this;
      }

      public ModuleStep withImage(String image) {
         put("module.image", image);
         return this;
      }

      public ModuleStep basePackages(String[] packages) {
         put("module.basePackages", Arrays.toString(packages));
         return this;
      }

      public ModuleStep version(String version) {
         put("module.version", version);
         return this;
      }

      public ModuleStep displayName(String displayName) {
         put("module.displayName", displayName);
         return this;
      }

      public SDKModule getModule() {
         return module;
      }
   }

   public class InstallationStep {
      public InstallationStep action(ActionType type, String resource) {
         put("installation." + type, resource);
         return this;
      }
   }

   public class DatasourceStep {
      private final String name;

      DatasourceStep(String name) {
         this.name = name;
      }

      public DatasourceStep anonymousLogin(LoginMode mode) {
         put("datasource." + name + ".login", mode);
         return this;
      }
   }

   public class FinderStep {
      private final String type;

      FinderStep(String type) {
         this.type = type;
      }

      public FinderStep addRelation(String relation, String childType) {
         put("finder." + type + ".relation." + relation, childType);
         return this;
      }
   }
}
