/* Stand-in for the remote-call runtime's type system: helpers that name binding classes on the
 * wire and find them on the classpath.
 * Wsdl name of a type: its wsdlName annotation, else a prefix made from the binding package
 * ("hms" -> Hms, "hms.remote" -> HmsRemote, "hmsdrs" -> HmsSdrs, "hbr.replica" -> Hbr,
 * "sso.admin" -> SsoAdmin; "vim", "vmodl", "vmodl.query", "fault" and "internal" parts add
 * nothing) followed by the simple
 * names of the class and its enclosing classes (the prefix is not doubled: hms.HmsTask is
 * "HmsTask"). */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.binding.vmodl.wsdlName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public final class BindingClasses {
   public static final String BINDING_PREFIX = "com.vmware.vim.binding.";

   private BindingClasses() {
   }

   public static String wsdlNameOf(Class<?> clazz) {
      wsdlName annotation = clazz.getAnnotation(wsdlName.class);
      if (annotation != null) {
         return annotation.value();
      }
      StringBuilder simple = new StringBuilder();
      Class<?> c = clazz;
      while (c != null) {
         simple.insert(0, c.getSimpleName());
         c = c.getEnclosingClass();
      }
      Class<?> top = clazz;
      while (top.getEnclosingClass() != null) {
         top = top.getEnclosingClass();
      }
      String pkg = top.getPackage() == null ? "" : top.getPackage().getName();
      if (!pkg.startsWith(BINDING_PREFIX)) {
         return simple.toString();
      }
      String prefix = namespacePrefix(pkg.substring(BINDING_PREFIX.length()));
      return simple.indexOf(prefix) == 0 ? simple.toString() : prefix + simple;
   }

   static String namespacePrefix(String bindingPackage) {
      String[] parts = bindingPackage.split("\\.");
      StringBuilder prefix = new StringBuilder();
      for (int i = 0; i < parts.length; i++) {
         String part = parts[i];
         if (part.isEmpty() || "internal".equals(part) || "fault".equals(part)
               || (i == 0 && ("vim".equals(part) || "vmodl".equals(part)))
               || ("query".equals(part) && i > 0 && "vmodl".equals(parts[i - 1]))
               || ("replica".equals(part) && i > 0 && "hbr".equals(parts[i - 1]))
               || "impl".equals(part)) {
            continue;
         }
         if ("hmsdrs".equals(part)) {
            prefix.append("HmsSdrs");
         } else {
            prefix.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
         }
      }
      return prefix.toString();
   }

   /** Names of all classes under the given package (and its subpackages) on the classpath. */
   public static List<String> classNamesUnder(String packageName) {
      List<String> result = new ArrayList<>();
      String path = packageName.replace('.', '/');
      PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(
            BindingClasses.class.getClassLoader());
      try {
         for (Resource resource : resolver.getResources("classpath*:" + path + "/**/*.class")) {
            String url = resource.getURL().toString();
            int idx = url.lastIndexOf(path + "/");
            if (idx < 0) {
               continue;
            }
            String name = url.substring(idx, url.length() - ".class".length()).replace('/', '.');
            if (name.endsWith("package-info") || name.endsWith("module-info")) {
               continue;
            }
            result.add(name);
         }
      } catch (IOException e) {
         throw new IllegalStateException("Cannot list classes of " + packageName, e);
      }
      return result;
   }

   public static Class<?> load(String className) {
      try {
         return Class.forName(className, false, BindingClasses.class.getClassLoader());
      } catch (ClassNotFoundException | LinkageError e) {
         return null;
      }
   }
}
