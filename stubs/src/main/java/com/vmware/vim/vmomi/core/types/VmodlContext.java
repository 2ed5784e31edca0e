/* Stand-in for the remote-call runtime's type context: the binding packages a program uses, with
 * their type map and version map. initContext sets the process-wide context (a second call adds
 * its packages); createContext makes a private one. Types are found by reflection over the binding
 * classes on the classpath. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.types.impl.VmodlTypeMapImpl;
import com.vmware.vim.vmomi.core.types.impl.VmodlVersionMapImpl;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class VmodlContext {
   private static final String ALL_BINDINGS = "com.vmware.vim.binding";
   private static volatile VmodlContext globalContext;

   private final Set<String> packages = new LinkedHashSet<>();
   private final VmodlTypeMapImpl typeMap;
   private final VmodlVersionMapImpl versionMap;

   protected VmodlContext(String[] packageNames) {
      if (packageNames != null) {
         packages.addAll(Arrays.asList(packageNames));
      }
      this.versionMap = new VmodlVersionMapImpl(this);
      this.typeMap = new VmodlTypeMapImpl(this);
   }

   public static synchronized VmodlContext initContext(String[] packageNames) {
      if (globalContext == null) {
         globalContext = new VmodlContext(packageNames);
      } else if (packageNames != null) {
         globalContext.addPackages(packageNames);
      }
      return globalContext;
   }

   public static VmodlContext createContext(String[] packageNames) {
      return new VmodlContext(packageNames);
   }

   /** The process-wide context; one over all binding packages when none was set up. */
   public static VmodlContext getContext() {
      VmodlContext ctx = globalContext;
      if (ctx == null) {
         ctx = initContext(new String[] { ALL_BINDINGS });
      }
      return ctx;
   }

   public static void setContext(VmodlContext context) {
      globalContext = context;
   }

   private synchronized void addPackages(String[] packageNames) {
      if (packages.addAll(Arrays.asList(packageNames))) {
         typeMap.reset();
      }
   }

   public synchronized Set<String> getPackages() {
      return new LinkedHashSet<>(packages);
   }

   public VmodlTypeMap getVmodlTypeMap() {
      return typeMap;
   }

   public VmodlVersionMap getVmodlVersionMap() {
      return versionMap;
   }
}
