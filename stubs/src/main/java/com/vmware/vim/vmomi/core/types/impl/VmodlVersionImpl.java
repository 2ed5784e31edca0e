/* Stand-in for the remote-call runtime's API version, derived from a version marker class
 * com.vmware.vim.binding.<ns>.version[.internal].version<N>: namespace "urn:<ns>", version id
 * "<N>.0.0", internal when it sits in an "internal" package. */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.Objects;

public class VmodlVersionImpl implements VmodlVersion, Comparable<VmodlVersionImpl> {
   private final Class<?> versionClass;
   private final String namespace;
   private final String versionId;
   private final int number;
   private final boolean internal;

   public VmodlVersionImpl(Class<?> versionClass) {
      this.versionClass = versionClass;
      String pkg = versionClass.getPackage().getName();
      this.internal = pkg.endsWith(".internal");
      String ns = pkg.startsWith(BindingClasses.BINDING_PREFIX)
            ? pkg.substring(BindingClasses.BINDING_PREFIX.length()) : pkg;
      ns = ns.replaceAll("\\.internal$", "").replaceAll("\\.version$", "");
      this.namespace = "urn:" + ns;
      String digits = versionClass.getSimpleName().replaceAll("[^0-9]", "");
      this.number = digits.isEmpty() ? 0 : Integer.parseInt(digits);
      this.versionId = number + ".0.0";
   }

   @Override
   public String getNamespace() {
      return namespace;
   }

   @Override
   public String getVersionId() {
      return versionId;
   }

   @Override
   public Class<?> getVersionClass() {
      return versionClass;
   }

   @Override
   public boolean isInternal() {
      return internal;
   }

   public int getNumber() {
      return number;
   }

   @Override
   public boolean isCompatible(VmodlVersion other) {
      if (!(other instanceof VmodlVersionImpl) || !namespace.equals(other.getNamespace())) {
         return false;
      }
      return number >= ((VmodlVersionImpl) other).number;
   }

   @Override
   public int compareTo(VmodlVersionImpl o) {
      return Integer.compare(number, o.number);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof VmodlVersionImpl && versionClass.equals(((VmodlVersionImpl) obj).versionClass);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(versionClass);
   }

   @Override
   public String toString() {
      return namespace + "/" + versionId + (internal ? " (internal)" : "");
   }
}
