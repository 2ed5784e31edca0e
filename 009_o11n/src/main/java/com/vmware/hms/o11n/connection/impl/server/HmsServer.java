/*
 * Opens a VMOMI connection to an HMS service whose TLS certificate must match one given
 * thumbprint, and exposes its managers as stubs built from the service instance content. A session
 * starts in one of three ways: a VC session passed in a username/password token, a SAML token sent
 * to log in to a remote HMS site, or a session manager stub whose requests are signed with a SAML
 * token and private key before an empty login. Every login path treats an existing session as
 * success. Liveness is probed by asking the server for its current time.
 */
package com.vmware.hms.o11n.connection.impl.server;

import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.connection.impl.AbstractVmomiServer;
import com.vmware.hms.o11n.connection.impl.ILocalSitesConfiguration;
import com.vmware.hms.o11n.connection.impl.ILocalUserTokenInitializer;
import com.vmware.hms.o11n.connection.impl.ISamlTokenAndPrivateKey;
import com.vmware.hms.o11n.connection.impl.cis.PersistentLocalUserTokenInitializer;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.vim.binding.hms.RecoveryManager;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.version.internal.version19;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.impl.AllowKnownThumbprintVerifier;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;
import java.security.PrivateKey;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection to an HMS server.
 */
public class HmsServer extends AbstractVmomiServer implements IHmsServer {
   private final static Logger _logger = LoggerFactory.getLogger(HmsServer.class);

   /**
    * This is an exact string match: only "8.5" selects a delegated token in loginHmsServer, and
    * any other version, for example "8.6", gets a bearer token.
    */
   private static final String HMS_VERSION_FOR_DELEGATED_TOKEN = "8.5";

   // Regexp for matching SHA256 thumbprint format.
   private static final Pattern SHA256_PATTERN = Pattern.compile("[A-F0-9]{2}(?::[A-F0-9]{2}){31}" );

   // Digest algorithms supported by HMS.
   private static final String SHA256 = "SHA-256";
   private static final String SHA1 = "SHA-1";

   /**
    * The digest algorithm is worked out inside the super call, which is why getDigestAlgorithm
    * must be static.
    */
   public HmsServer(URI uri, String thumbprint) {
      super(
         uri,
         version19.class,
         new AllowKnownThumbprintVerifier(
             new String[] { thumbprint },
             getDigestAlgorithm(thumbprint)),
         null);
   }

   /**
    * Determines the digest algorithm of the SSL thumbprint string. If it matches the
    * SHA256 thumbprint string format, SHA-256 is returned. Otherwise, it is assumed
    * to be a SHA1 thumbprint.
    * @param thumbprint SSL thumbprint string.
    * @return The name of the digest algorithm of the thumbprint.
    */
   private static String getDigestAlgorithm(String thumbprint) {
      // The pattern needs 32 uppercase hex pairs joined by 31 colons, 64 + 31 = 95 characters, and
      // the length test rejects other sizes before the regex runs. A 20-pair SHA-1 form of 59
      // characters returns SHA-1, as does any string not in this exact form.
      if (thumbprint.length() == 95 &&
            SHA256_PATTERN.matcher(thumbprint).matches())
         return SHA256;

      return SHA1;
   }

   @Override
   public void login(IUserToken userToken) {
      // Any other token type is rejected, with its XML in the message.
      if (userToken instanceof IUsernamePasswordToken) {
         IUsernamePasswordToken token = (IUsernamePasswordToken) userToken;
         login(token.getUserName(), token.getPassword());
      } else {
         throw ExceptionsDecorator.getRuntimeException(
            "Incorrect token type:\n%s", userToken.toXml());
      }
   }

   /**
    * The password is passed as a VC session id; AlreadyLoggedIn is logged and treated as success,
    * and any other failure becomes a runtime exception.
    */
   private void login(String username, char[] password) {
      try {
         getSessionManager().loginByVcSessionId(username, new String(password), null);
         _logger.trace("Successful login to HMS server.");
      } catch (AlreadyLoggedIn e) {
         _logger.info("Already logged in to HMS server.");
      } catch (Exception e) {
         throw ExceptionsDecorator.getRuntimeException(e,
            "Failed to authenticate to HMS server.");
      }
   }
   
   @Override
   public com.vmware.vim.binding.hms.remote.HmsServer.Info getRemoteVcSiteInfo(ManagedObjectReference hmsServerMor) {
      com.vmware.vim.binding.hms.remote.HmsServer hmsServer =
         createStub(com.vmware.vim.binding.hms.remote.HmsServer.class, hmsServerMor);
      return hmsServer.getServerInfo();
   }

   @Override
   public void loginHmsServer(ManagedObjectReference remoteSite, URI lsAddress, String su,
                              String username, char[] password, String hmsVersion) {
      // Each call builds a new token initializer, which turns the lookup-service address and
      // credentials into a SAML token and key.
      ILocalUserTokenInitializer userTokenInitializer = new PersistentLocalUserTokenInitializer();
      ILocalSitesConfiguration.ConfigurationInfo configurationInfo =
         new ILocalSitesConfiguration.ConfigurationInfo(lsAddress, username, password);
      ISamlTokenAndPrivateKey tokenAndPrivateKey =
         userTokenInitializer.initializeUserToken(configurationInfo);

      try {
         SamlToken token;
         // su names who the delegated token is acquired for; the session manager then logs this
         // HMS in to the remote site with the token's XML.
         if (HMS_VERSION_FOR_DELEGATED_TOKEN.equals(hmsVersion)) {
            token = tokenAndPrivateKey.acquireDelegatedToken(su);
         } else {
            token = tokenAndPrivateKey.acquireBearerToken();
         }

         getSessionManager().loginHmsServerByToken(remoteSite, token.toXml(), null);
         _logger.trace("Successful login to HMS server.");
      } catch (AlreadyLoggedIn e) {
         _logger.info("Already logged in to HMS server.");
      } catch (Exception e) {
         throw ExceptionsDecorator.getRuntimeException(e,
            "Failed to authenticate to HMS server.");
      }
   }

   @Override
   public void loginHmsServer(URI lsAddress, String username, char[] password) {
      ILocalUserTokenInitializer userTokenInitializer = new PersistentLocalUserTokenInitializer();
      ILocalSitesConfiguration.ConfigurationInfo configurationInfo =
         new ILocalSitesConfiguration.ConfigurationInfo(lsAddress, username, password);
      ISamlTokenAndPrivateKey tokenAndPrivateKey =
         userTokenInitializer.initializeUserToken(configurationInfo);

      // Login must use this same stub instance, because the signing info is set on this stub's
      // request context.
      SessionManager sessionManager = getSessionManager();
      Stub smStub = (Stub) sessionManager;
      setLoginContext(tokenAndPrivateKey.getPrivateKey(), (SamlToken) tokenAndPrivateKey.getSamlToken(), smStub);

      try {
         // No credentials are passed, so authentication rests on the signed request context.
         // InvalidLogin maps to a username and password message, and AlreadyLoggedIn counts as
         // success.
         sessionManager.login(null, null, null);
         _logger.trace("Successful login to HMS server.");
      } catch (InvalidLogin e) {
         throw ExceptionsDecorator.getRuntimeException(e,
            "Cannot login with the provided username and password.");
      } catch (AlreadyLoggedIn e) {
         _logger.info("Already logged in to HMS server.");
      } catch (Exception e) {
         throw ExceptionsDecorator.getRuntimeException(e,
            "Failed to acquire delegated token.");
      }
   }

   private void setLoginContext(PrivateKey privateKey, SamlToken samlToken, Stub smStub) {
      RequestContextImpl context = new RequestContextImpl();
      // Entries from an earlier context are copied so that only the sign info changes; the stub
      // then sends the new context on later calls.
      RequestContext prevContext = smStub._getRequestContext();
      if (prevContext != null)
         context.putAll(prevContext);

      context.setSignInfo(new SignInfoImpl(privateKey, samlToken));
      smStub._setRequestContext(context);
   }

   @Override
   public void logoutHmsServer(ManagedObjectReference remoteSiteMoRef) {
      getSessionManager().logoutHmsServer(remoteSiteMoRef);
   }

   /**
    * Each call fetches the content again, and the manager getters below read their object
    * references from it.
    */
   private ServiceInstanceContent getServiceInstanceContent() {
      return getServiceInstance().getContent();
   }

   @Override
   public ServiceInstance getServiceInstance() {
      // Each call makes a new stub for the managed object "service-instance".
      return createServiceInstanceStub(ServiceInstance.class, "service-instance");
   }

   private SessionManager getSessionManager() {
      ManagedObjectReference sessionManagerMor = getServiceInstanceContent().getSessionManager();
      return createStub(SessionManager.class, sessionManagerMor);
   }

   @Override
   public void logout() {
      // Failures are only logged, so a loop that logs out many servers, such as
      // ConnectionCache.logoutAll, carries on.
      try {
         getSessionManager().logout();
      } catch (Exception e) {
         _logger.warn("Failed to logout HMS server " + getServerUri(), e);
      }
   }

   @Override
   public boolean isServerSessionAlive() {
      try {
         _logger.trace("HMS server current time queried.");
         // A null time counts as dead, NotAuthenticated and NoPermission also return false, and
         // any other exception reaches the caller.
         if (getServiceInstance().currentTime() != null)
            return true;
         else
            return false;
      } catch (NotAuthenticated e) {
         _logger.warn("HMS server {} is not authenticated.", getServerUri());
         return false;
      } catch (NoPermission e) {
         _logger
               .error(
                     "The user is lacking privileges to execute this action. privilegeId = \"Sessions.ValidateSession\" is required.",
                     e);
         return false;
      }

   }

   @Override
   protected String fetchServerGuid() {
      // The instance UUID from the about info serves as this server's GUID.
      return getServiceInstance().getContent().getAbout().getInstanceUuid();
   }

   @Override
   public SiteManager getSiteManager() {
      // Each manager getter reads the service content and wraps the matching reference in a stub,
      // and nothing is kept between calls.
      return createStub(SiteManager.class, getServiceInstanceContent().getSiteManager());
   }

   @Override
   public ReplicationManager getReplicationManager() {
      return createStub(ReplicationManager.class, getServiceInstanceContent().getReplicationManager());
   }

   @Override
   public ReplicaManager getReplicaManager() {
      return createStub(ReplicaManager.class, getServiceInstanceContent().getReplicaManager());
   }

   @Override
   public RecoveryManager getRecoveryManager() {
      return createStub(RecoveryManager.class, getServiceInstanceContent().getRecoveryManager());
   }
}
