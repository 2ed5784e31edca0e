/*
 * Connects to an SPBM endpoint over VMOMI, logs in with a delegated SAML token, and hands out
 * stubs for its service instance, profile, compliance and session managers. The constructor
 * installs a VMODL context covering the vim and pbm bindings into SpbmPluginVmodlContext, and
 * getVmomiClient and createStub then read it. Manager stubs take their ids from the service
 * instance content, which is fetched once and cached. Login first drops any existing session, then
 * sends a token login signed with the local user's key.
 */
package com.vmware.hms.o11n.connection.impl.server;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.hms.o11n.SpbmPluginVmodlContext;
import com.vmware.hms.o11n.connection.ISpbmServer;
import com.vmware.hms.o11n.connection.impl.AbstractVmomiServer;
import com.vmware.hms.o11n.connection.impl.ILocalSitesConfiguration;
import com.vmware.hms.o11n.connection.impl.ILocalUserTokenInitializer;
import com.vmware.hms.o11n.connection.impl.ISamlTokenAndPrivateKey;
import com.vmware.hms.o11n.connection.impl.cis.PersistentLocalUserTokenInitializer;
import com.vmware.hms.o11n.util.vmomi.JSSECacertsThumbprintVerifier;
import com.vmware.hms.o11n.util.vmomi.VmomiClientFactory;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.auth.SessionManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.version.internal.version14;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpbmServer extends AbstractVmomiServer implements ISpbmServer {

   private static final Logger       _log = LoggerFactory.getLogger(SpbmServer.class);

   /**
    * getServiceInstance uses only this reference's value, ServiceInstance; its type is not
    * consulted there.
    */
   public static final ManagedObjectReference SERVICE_INSTANCE =
         new ManagedObjectReference("PbmServiceInstance", "ServiceInstance", null);

   private UserSession userSession = null;
   private ILocalUserTokenInitializer _localUserTokenInitializer;
   private RequestContext context;

    
   /** Lazily initialized property value
    *
    * @see #getServiceInstanceContent()
    */
   private volatile ServiceInstanceContent _content;
   /**
    * Rebuilt on every login from the lookup-service URL and the user's name and password.
    */
   private ILocalSitesConfiguration.ConfigurationInfo configurationInfo;

   /**
    * Principal for whom login acquires the delegated token.
    */
   private String owner;
   private URI lookupServiceURL;

   public SpbmServer(URI server, URI lsURL, String owner) {

      super(server, version14.class,new JSSECacertsThumbprintVerifier(), null);
      this.lookupServiceURL = lsURL;
      this.owner = owner;
      this._localUserTokenInitializer = new PersistentLocalUserTokenInitializer();
      this.context = new RequestContextImpl();
      // Each construction replaces the static context in SpbmPluginVmodlContext, which
      // getVmomiClient and createStub read for every instance.
      VmodlContext vmdlContext = VmodlContext
              .createContext(new String[] { "com.vmware.vim.binding.vim", "com.vmware.vim.binding.pbm" });
      SpbmPluginVmodlContext.setVmodlContext(vmdlContext);
   }

   @Override
   public Client getVmomiClient() {
      // Created on first use with the SPBM VMODL context rather than the plugin's default one,
      // then reused.
      if (vmomiClient == null) {
         vmomiClient = VmomiClientFactory.createVmomiClient(uri, version,
                 SpbmPluginVmodlContext.getContext(), 
                 thumbprintVerifier, trustStore);
      }
      return vmomiClient;
   }

   public ServiceInstanceContent retrieveContent(ServiceInstance serviceInstance)
         {
      return serviceInstance.retrieveContent();
   }

   @Override
   public String fetchServerGuid() {
      return getServiceInstanceContent().getAboutInfo().getInstanceUuid();
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      // cached after the first retrieval
      if (_content == null) {
         // The field is volatile but not locked, so two threads arriving together may each call
         // retrieveContent, and the later write wins. A failed retrieval leaves the field null, so
         // the next call tries again.
         _content = getServiceInstance().retrieveContent();
      }
      return _content;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      return createServiceInstanceStub(ServiceInstance.class, SERVICE_INSTANCE.getValue());
   }
   
   @Override
   public ProfileManager getProfileManager() {
      // Both manager stubs take their object id from the cached content, so the first such call
      // triggers the content retrieval.
      return createStub(ProfileManager.class, getServiceInstanceContent().profileManager.getValue());
   }


   @Override
   public ComplianceManager getComplianceManager() {
      return createStub(ComplianceManager.class, getServiceInstanceContent().complianceManager.getValue());
   }

   @Override
   public void logout() {
      try {
        // Errors are logged and swallowed, so logout never throws to its caller.
        SessionManager sessionManager = getSessionManager();
        sessionManager.logout();
        _log.trace("Successful logout SPBM server {} ", getServerUri());
      } catch (Exception e) {
        _log.warn("Failed to logout SPBM server {}", getServerUri(), e);
      }
   }
   
   private SessionManager getSessionManager(){
      return createStub(SessionManager.class, getServiceInstanceContent().getSessionManager());
   }
   
   @Override
   public synchronized void login(IUserToken userToken) {
      if (userToken instanceof UserToken) {

         // Try to log-out if there is session
         configurationInfo = new ILocalSitesConfiguration.ConfigurationInfo(lookupServiceURL,
                 ((UserToken) userToken).getUserName(), ((UserToken) userToken).getPassword());
         // The SAML token and private key are prepared before any SPBM call. If this throws, no
         // logout is attempted.
         ISamlTokenAndPrivateKey localUserToken = _localUserTokenInitializer.initializeUserToken(
                 configurationInfo);
         SessionManager logoutSm = getSessionManager();
        // Drops any prior session first. A SecurityError is logged only at trace level and other
        // failures at warn, and neither stops the login.
        try {
          logoutSm.logout();
          _log.trace("Successful logout SPBM server {}", getServerUri());
        } catch (SecurityError se) {
          _log.trace("Security error during logout from SPBM server {}", getServerUri(), se);
        } catch (Exception e) {
          _log.warn("Failed to logout SPBM server {}", getServerUri(), e);
        }

        // A separate stub receives the signed request context below, leaving the logout stub
        // untouched.
        SessionManager sessionManager = getSessionManager();


        try {
          RequestContextImpl rc = new RequestContextImpl();
          SamlToken samlToken = (SamlToken) localUserToken.getSamlToken();
          // The request is signed with the local user's token and key, while the token sent in the
          // body is one delegated to owner.
          SamlToken delegatedToken = localUserToken.acquireDelegatedToken(owner);
          SignInfoImpl signinfo = new SignInfoImpl(localUserToken.getPrivateKey(), samlToken);
          rc.setSignInfo(signinfo);
          ((Stub) sessionManager)._setRequestContext(rc);
          sessionManager.loginByToken(delegatedToken.toXml());
          _log.trace("Successful login SPBM server {}", getServerUri());
          return;
        } catch (Exception e) {
          _log.warn("Failed to login to SPBM server {} by token.", getServerUri());
          // Any failure in delegation, signing or the login call is rethrown with the server URI
          // in the message.
          throw new RuntimeException("Login failed for " + getServerUri(),
                       e);
        }
      } else {
         throw new RuntimeException("Unsupported userToken" + userToken);
      }

   }

   @Override
   public boolean isServerSessionAlive() {
      // Always throws, so callers cannot use this to probe an SPBM session.
      throw new UnsupportedOperationException("Can not check SPBM session is alive");
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, String id) {
      // The managed-object type comes from the SPBM VMODL context that the constructor installed,
      // and the reference is tagged with the server GUID.
      String morType = SpbmPluginVmodlContext.getVmodlType(clazz).getWsdlName();
      ManagedObjectReference moRef = VmomiClientFactory.createMoref(morType, id, getServerGuid());
      return createStub(clazz, moRef);

   }
}
