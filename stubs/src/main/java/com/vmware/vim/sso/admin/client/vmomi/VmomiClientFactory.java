/* Stand-in for the SSO admin client's factory over the remote-call runtime: the admin client reads the
 * token service's signing certificates from the admin service's configuration management object. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.version.version1;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

public final class VmomiClientFactory {
   private VmomiClientFactory() {
   }

   public static AdminClientFactory createAdminClientFactory(final VmomiClientConfiguration config) {
      return () -> {
         HttpConfiguration httpConfiguration = HttpConfigurationFactory.Factory.createHttpConfiguration();
         if (config.getSslConfiguration() != null && config.getSslConfiguration().getThumbprintVerifier() != null) {
            httpConfiguration.setThumbprintVerifier(config.getSslConfiguration().getThumbprintVerifier());
         }
         HttpClientConfiguration clientConfiguration = HttpConfigurationFactory.Factory
               .createHttpClientConfiguration(new ExistingRequestContextProviderImpl());
         clientConfiguration.setHttpConfiguration(httpConfiguration);
         final Client client = Client.Factory.createClient(config.getServiceUri(), version1.class, clientConfiguration);
         return new AdminClient() {
            @Override
            public ServerConfigurator getServerConfigurator() {
               return () -> readIssuersCertificates(client);
            }

            @Override
            public void dispose() {
               client.shutdown();
            }
         };
      };
   }

   /** The token service's signing certificates as published by the admin service. */
   public static Set<X509Certificate> readIssuersCertificates(Client client) {
      ServiceInstance si = client.createStub(ServiceInstance.class,
            new MoRef("SsoAdminServiceInstance", "SsoAdminServiceInstance"));
      ServiceContent content = si.retrieveServiceContent();
      ConfigurationManagementService cms = client.createStub(ConfigurationManagementService.class,
            content.getConfigurationManagementService());
      Set<X509Certificate> result = new LinkedHashSet<>();
      String[] encoded = cms.getIssuersCertificates();
      if (encoded != null) {
         try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (String e : encoded) {
               result.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
                     Base64.getDecoder().decode(e.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "")))));
            }
         } catch (CertificateException | IllegalArgumentException e) {
            throw new IllegalStateException("Invalid signing certificate from the SSO admin service", e);
         }
      }
      return result;
   }
}
