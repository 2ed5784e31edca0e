/* Stand-in for the SSO library's client of the SSO administration service (at the endpoint the lookup
 * service names): signing certificates of the token service, and creation and deletion of solution
 * users and principals, each call signed with the token of whoever is allowed to make it. */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.admin.SolutionDetails;
import com.vmware.vim.binding.sso.version.version1;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoAdminService {
   private static final Logger log = LoggerFactory.getLogger(SsoAdminService.class);

   /** Work done on a VC as the holder of a token. */
   public interface VcRunnable {
      void run(Client vc, com.vmware.vim.binding.vim.ServiceInstanceContent content);

      /** Logs in to the VC at address:port (trusting the thumbprint) with the token, runs, logs out. */
      static void with(String address, int port, String thumbprint, SamlToken token, VcRunnable runnable) {
         URI uri = URI.create("https://" + address + ":" + port + "/sdk");
         Client client = createClient(uri, thumbprint, com.vmware.vim.binding.vim.version.version8.class);
         try {
            com.vmware.vim.binding.vim.ServiceInstance si = client.createStub(com.vmware.vim.binding.vim.ServiceInstance.class,
                  new MoRef(com.vmware.vim.binding.vim.ServiceInstance.class, "ServiceInstance"));
            com.vmware.vim.binding.vim.ServiceInstanceContent content = si.getContent();
            com.vmware.vim.binding.vim.SessionManager sm = sign(client.createStub(
                  com.vmware.vim.binding.vim.SessionManager.class, content.getSessionManager()), null, token);
            sm.loginByToken(null);
            try {
               runnable.run(client, content);
            } finally {
               sm.logout();
            }
         } finally {
            client.shutdown();
         }
      }
   }

   private final PlatformService adminEndpoint;

   public SsoAdminService(PlatformService adminEndpoint) {
      if (adminEndpoint == null) {
         throw new IllegalArgumentException("No SSO admin endpoint");
      }
      this.adminEndpoint = adminEndpoint;
   }

   static Client createClient(URI uri, String thumbprint, Class<?> versionClass) {
      HttpConfiguration httpConfiguration = HttpConfigurationFactory.Factory.createHttpConfiguration();
      if (thumbprint != null) {
         httpConfiguration.setThumbprintVerifier(new SingleThumbprintVerifier(uri.getHost(), thumbprint));
      }
      HttpClientConfiguration clientConfiguration = HttpConfigurationFactory.Factory
            .createHttpClientConfiguration(new ExistingRequestContextProviderImpl());
      clientConfiguration.setHttpConfiguration(httpConfiguration);
      return Client.Factory.createClient(uri, versionClass, clientConfiguration);
   }

   static <T> T sign(T stub, PrivateKey key, SamlToken token) {
      RequestContextImpl ctx = new RequestContextImpl();
      ctx.setSignInfo(new SignInfoImpl(key, token));
      ((Stub) stub)._setRequestContext(ctx);
      return stub;
   }

   private <R> R withAdmin(Function<Client, R> work) {
      Client client = createClient(adminEndpoint.getUrl(), adminEndpoint.getThumbprint(), version1.class);
      try {
         return work.apply(client);
      } finally {
         client.shutdown();
      }
   }

   private static PrincipalManagementService principals(Client client, PrivateKey key, SamlToken token) {
      ServiceInstance si = client.createStub(ServiceInstance.class,
            new MoRef("SsoAdminServiceInstance", "SsoAdminServiceInstance"));
      ServiceContent content = si.retrieveServiceContent();
      return sign(client.createStub(PrincipalManagementService.class, content.getPrincipalManagementService()),
            key, token);
   }

   /** The certificates the token service signs its tokens with. */
   public X509Certificate[] getSigningCerts() {
      return withAdmin(client -> VmomiClientFactory.readIssuersCertificates(client).toArray(new X509Certificate[0]));
   }

   /** Registers the solution user (as the SSO administrator of the spec). */
   public void createSolutionUser(StsService sts, SolutionUserRegistrationSpec spec) {
      final SamlToken adminToken = sts.acquireBearer(spec.getSsoAdminUser(), spec.getSsoAdminPass());
      final SolutionDetails details = new SolutionDetails(spec.getDescription(), toPem(spec.getCertificate()));
      withAdmin(client -> principals(client, null, adminToken).createLocalSolutionUser(spec.getUsername(), details));
      log.info("Solution user {} created", spec.getUsername());
   }

   /** Deletes the solution user that owns the client's certificate, as that solution user. */
   public void deleteSolutionUser(HokStsService sts) {
      final SamlToken token = sts.acquireSolutionToken();
      final PrivateKey key = sts.getPrivateKey();
      withAdmin(client -> {
         principals(client, key, token).deleteLocalPrincipal(token.getSubject().getName());
         return null;
      });
      log.info("Solution user {} deleted", token.getSubject());
   }

   /** Deletes a local principal by name, as the SSO administrator. */
   public void deleteLocalPrincipal(String ssoAdminUser, String ssoAdminPass, final String principalName,
         StsService sts) {
      final SamlToken adminToken = sts.acquireBearer(ssoAdminUser, ssoAdminPass);
      withAdmin(client -> {
         principals(client, null, adminToken).deleteLocalPrincipal(principalName);
         return null;
      });
   }

   static String toPem(X509Certificate cert) {
      try {
         return "-----BEGIN CERTIFICATE-----\n"
               + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(cert.getEncoded())
               + "\n-----END CERTIFICATE-----\n";
      } catch (CertificateEncodingException e) {
         throw new IllegalArgumentException("Invalid certificate", e);
      }
   }
}
