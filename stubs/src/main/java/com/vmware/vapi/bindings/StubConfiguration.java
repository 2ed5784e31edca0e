/* Stand-in for the service-API runtime's stub settings: the security context whose SAML token
 * authenticates every call of a stub made with it. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext;

public class StubConfiguration {
   private final ExecutionContext.SecurityContext securityContext;

   public StubConfiguration(ExecutionContext.SecurityContext securityContext) {
      this.securityContext = securityContext;
   }

   public ExecutionContext.SecurityContext getSecurityContext() {
      return securityContext;
   }
}
