/* Stand-in for the service-API runtime's stub factory: makes a proxy of a service-API service interface whose
 * calls go to the provider's endpoint, authenticated with the SAML token (and key) of the stub
 * configuration. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

public class StubFactory {
   private final ApiProvider apiProvider;

   public StubFactory(ApiProvider apiProvider) {
      this.apiProvider = apiProvider;
   }

   public <T> T createStub(Class<T> iface, StubConfiguration config) {
      T stub = apiProvider.createServiceStub(iface);
      ExecutionContext.SecurityContext security = config == null ? null : config.getSecurityContext();
      if (security != null) {
         RequestContextImpl ctx = new RequestContextImpl();
         ctx.setSignInfo(new SignInfoImpl(security.getPrivateKey(), security.getSamlToken()));
         ((Stub) stub)._setRequestContext(ctx);
      }
      return stub;
   }
}
