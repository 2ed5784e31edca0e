/* Stand-in for the lookup-service library's client base: opens a remote-call client to the lookup
 * service (trusting exactly the given thumbprint), hands its service registration to a callback and
 * closes the client again. */
package com.vmware.jvsl.lookupsvc.adapter;

import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LookupServiceBase {

   /** Work done with the lookup service's registration object. */
   public interface LsRunnable<R, S> {
      R run(S svc) throws Exception;
   }

   protected final URI lsUri;
   protected final String lsThumbprint;

   public LookupServiceBase(URI lsUri, String lsThumbprint) {
      this.lsUri = lsUri;
      this.lsThumbprint = lsThumbprint;
   }

   public URI getLsUri() {
      return lsUri;
   }

   public String getThumbprint() {
      return lsThumbprint;
   }

   protected Client createClient() {
      HttpConfiguration httpConfiguration = HttpConfigurationFactory.Factory.createHttpConfiguration();
      if (lsThumbprint != null) {
         httpConfiguration.setThumbprintVerifier(new SingleThumbprintVerifier(lsUri.getHost(), lsThumbprint));
      }
      HttpClientConfiguration clientConfiguration = HttpConfigurationFactory.Factory
            .createHttpClientConfiguration(new ExistingRequestContextProviderImpl());
      clientConfiguration.setHttpConfiguration(httpConfiguration);
      return Client.Factory.createClient(lsUri, version2.class, clientConfiguration);
   }

   /** Runs the callback with the service registration object; the client is closed afterwards. */
   public <R> R with(LsRunnable<R, ServiceRegistration> runnable) throws Exception {
      Client client = createClient();
      try {
         ServiceInstance si = client.createStub(ServiceInstance.class, new MoRef(ServiceInstance.class, "ServiceInstance"));
         ServiceContent content = si.retrieveServiceContent();
         ServiceRegistration reg = client.createStub(ServiceRegistration.class, content.getServiceRegistration());
         return runnable.run(reg);
      } finally {
         client.shutdown();
      }
   }

   /** The registrations matching the filter, never null. */
   public List<ServiceRegistration.Info> findRawServices(ServiceRegistration svc, ServiceRegistration.Filter filter) {
      ServiceRegistration.Info[] infos = svc.list(filter);
      return infos == null ? new ArrayList<ServiceRegistration.Info>()
            : new ArrayList<ServiceRegistration.Info>(Arrays.asList(infos));
   }
}
