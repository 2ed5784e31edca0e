/*
 * Stand-in for the orchestration host's SDK: the description of a plug-in module, as a module
 * builder declares it.
 */
package com.vmware.o11n.plugin.sdk.module.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class SDKModule {

   private final Map<String, String> attributes = new LinkedHashMap<>();
   private Classpath classpath;

   public Map<String, String> getAttributes() {
      return attributes;
   }

   public Classpath getClasspath() {
      return classpath;
   }

   public void setClasspath(Classpath classpath) {
      this.classpath = classpath;
   }

   /** The class path of a module: the module's own classes under a parent class path. */
   public static class Classpath {
      private String parent;

      public String getParent() {
         return parent;
      }

      public void setParent(String parent) {
         this.parent = parent;
      }
   }
}
