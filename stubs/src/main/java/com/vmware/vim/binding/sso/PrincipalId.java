/* Stand-in for the SSO admin API's principal id data object (name and domain). */
package com.vmware.vim.binding.sso;

import java.util.Objects;

public class PrincipalId {
   public String name;
   public String domain;

   public PrincipalId() {
   }

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDomain() {
      return domain;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof PrincipalId && Objects.equals(name, ((PrincipalId) o).name)
            && Objects.equals(domain, ((PrincipalId) o).domain);
   }

   @Override
   public int hashCode() {
      return Objects.hash(name, domain);
   }

   @Override
   public String toString() {
      return name + "@" + domain;
   }
}
