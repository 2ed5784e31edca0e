/*
 * Opens an authenticated session to the local vCenter, whose address, port and thumbprint come
 * from the repository. It builds a SOAP client that checks the server against the stored
 * thumbprint, then creates stubs for the service instance and the session manager. It signs the
 * session manager's requests with a SAML token and the private key from the STS service, then
 * calls loginByToken. The getters return null until login has run, and logout clears them back to
 * null.
 */
package com.vmware.hms.security.authentication;

import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.sessions.net.impl.vc.VcSoapStubAdapterFactory;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class VcSolutionUserConnection {

   private static final Logger LOG = LoggerFactory.getLogger(VcSolutionUserConnection.class);
   private HokStsService stsService;
   private SessionManager sessionManager;
   private   LocalVcRepository vcRepository;
   // Client to vCenter instance
   private Client client;

   // Executor handed to the adapter factory for the current client
   private ExecutorService executor;

   // Stub for the service instance
   private ServiceInstance content;

   /**
    * Both collaborators are required, so a null for either fails here with
    * IllegalArgumentException rather than later inside login.
    */
   public VcSolutionUserConnection(HokStsService stsService, LocalVcRepository vcRepository) {
      if (stsService == null) {
         throw new IllegalArgumentException("The sts service cannot be null.");
      }
      if (vcRepository == null) {
         throw new IllegalArgumentException("The local vc repository cannot be null.");
      }
      this.vcRepository = vcRepository;
      this.stsService = stsService;
   }

   @Transactional(readOnly = true)
   private String getLocalVcAddress() {
      return vcRepository.getLocalVc().getAddress();
   }

   @Transactional(readOnly = true)
   private int getLocalVcPort() {
      return vcRepository.getLocalVc().getPort();
   }

   @Transactional(readOnly = true)
   private String getLocalVcThumbprint() {
      return vcRepository.getLocalVc().getThumbprintAsString();
   }

   /**
    * Reads the thumbprint once and uses the same value for the verifier and the log line. The
    * verifier is bound to the local VC address together with that single stored thumbprint.
    */
   private HttpConfiguration createHttpConfiguration() {
      String vcThumbprint = getLocalVcThumbprint();
      HttpConfiguration httpConfig = HttpConfigurationFactory.Factory.createHttpConfiguration();
      httpConfig.setThumbprintVerifier(new SingleThumbprintVerifier(
                                             getLocalVcAddress(),
                                             vcThumbprint));

      LOG.info("Establishing connection to VC with thumbprint: " + vcThumbprint);

      return httpConfig;
   }

   /**
    * The order matters: the session manager reference is read from the ServiceInstance content, so
    * that stub must exist first. Only the session manager stub gets the signing request context,
    * so only its calls carry the token and key.
    */
   private void init() {
      final VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      VmodlVersion vmodlVersion = versionMap.getVersion(
                                     VmodlVersions.getVcVmodlVersion());
      if (client != null) {
         client.shutdown();
      }
      if (executor != null) {
         executor.shutdown();
      }
      executor = Executors.newFixedThreadPool(1);
      VcSoapStubAdapterFactory vcAdapterFactory =
         new VcSoapStubAdapterFactory(
         getLocalVcAddress(),
         getLocalVcPort(),
         vmodlVersion,
         true,
         false,
         false,
         executor,
         createHttpConfiguration(),
         null);

      // The client replaces any earlier one, because init runs on every login call.
      client = vcAdapterFactory.createAdapter();
      content = client.createStub(ServiceInstance.class,
                                  new MoRef(ServiceInstance.class, "ServiceInstance"));

      // The content is fetched through the ServiceInstance stub before any login has taken place.
      ManagedObjectReference sessionMngMoRef = content.getContent().getSessionManager();
      sessionManager = client.createStub(SessionManager.class, sessionMngMoRef);

      // A solution token is acquired on every init call, and it is paired with the private key
      // from the same STS service.
      SamlToken token = stsService.acquireSolutionToken();
      RequestContextImpl reqCtx = new RequestContextImpl();

      // Attach SAML token and requester's private key to RequestContext so
      // it gets sent out with request
      reqCtx.setSignInfo(new SignInfoImpl(stsService.getPrivateKey(), token));
      ((Stub)sessionManager)._setRequestContext(reqCtx);
   }

   /**
    * Every call rebuilds the client and stubs before logging in, so a repeat login does not reuse
    * an earlier session manager. The checked faults InvalidLogin and InvalidLocale are wrapped in
    * RuntimeException, so callers need no throws clause.
    */
   public void login() {
      init();
      try {
         LOG.debug(" login By Token... ");
         sessionManager.loginByToken(null /*locale*/);
      } catch (InvalidLogin | InvalidLocale ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Logging out before login, or a second time, only logs an error. After a successful logout all
    * three getters return null until the next login.
    */
   public void logout() {
      if (sessionManager != null) {
         sessionManager.logout();
         sessionManager = null;
         client.shutdown();
         client = null;
         executor.shutdown();
         executor = null;
         content = null;
         LOG.info("Successfully released session...");
      } else {
         LOG.error("Session is not released...");
      }
   }

   /**
    * Returns null before login and after logout.
    */
   public ServiceInstance getServiceInstance() {
      return content;
   }

   public Client getVcClient() {
      return client;
   }

   public SessionManager getSessionManager() {
      return sessionManager;
   }
}
