/*
 * Obtains a SAML user token for a configured site. It finds the single sign-on service
 * registration through the lookup service and logs in with the configured username and password.
 * The logged-in client is then wrapped in a RenewableSamlToken that renews itself in the
 * background. The static lookup helpers can also be used on their own, and destroyUserToken stops
 * the background renewal of a token created here.
 */
package com.vmware.hms.o11n.connection.impl.cis;

import com.vmware.hms.o11n.connection.impl.ILocalSitesConfiguration;
import com.vmware.hms.o11n.connection.impl.ILocalUserTokenInitializer;
import com.vmware.hms.o11n.connection.impl.ISamlTokenAndPrivateKey;
import com.vmware.hms.o11n.connection.impl.server.LsClient;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for ILocalUserTokenInitializer.
 */
public class PersistentLocalUserTokenInitializer implements ILocalUserTokenInitializer {
   public static final String PRODUCT = "com.vmware.cis";
   public static final String CS_SERVICE_TYPE = "cs.identity";
   private static final Logger _logger = LoggerFactory.getLogger(PersistentLocalUserTokenInitializer.class);

   @Override
   public ISamlTokenAndPrivateKey initializeUserToken(ILocalSitesConfiguration.ConfigurationInfo configurationInfo) {
      SSOClient ssoClient =
            getSsoClient(configurationInfo.getLookupServiceURI(), configurationInfo.getUsername(),
                  configurationInfo.getPassword());
      RenewableSamlToken userToken = new RenewableSamlToken(ssoClient);
      // Starting is a separate step, so the first renewal is scheduled only once the token object
      // is fully built, based on the expiry of the login token.
      userToken.start();
      _logger.trace("User token initialized for user: {}", configurationInfo.getUsername());
      return userToken;
   }

   @Override
   public void destroyUserToken(ISamlTokenAndPrivateKey userToken) {
      // Tokens of any other implementation are ignored, since only RenewableSamlToken has a
      // renewal schedule to stop.
      if (userToken instanceof RenewableSamlToken) {
         ((RenewableSamlToken) userToken).destroy();
         _logger.trace("User token destroyed.");
      }
   }

   public static ServiceRegistration.Info[] findSsoInfo(URI lsUri) {
      return LsClient.withServiceRegistration(lsUri, null, ls -> findSsoInfo(ls));
   }

   public static ServiceRegistration.Info[] findSsoInfo(ServiceRegistration ls) {
      // Only the service type is set in the filter, so registrations are matched by product and
      // type alone.
      ServiceRegistration.Filter f = new ServiceRegistration.Filter(null, null,
            new ServiceRegistration.ServiceType(PersistentLocalUserTokenInitializer.PRODUCT,
                  PersistentLocalUserTokenInitializer.CS_SERVICE_TYPE), null);
      return ls.list(f);
   }

   public static SSOClient getSsoClient(URI lsUri, String username, char[] password) {
      // Both credentials must be present; otherwise the method throws instead of creating a client
      // that never logged in.
      if (username != null && password != null) {
         // The first matching registration is used; an empty result makes this index throw
         // ArrayIndexOutOfBoundsException.
         ServiceRegistration.Info ssoInfo = findSsoInfo(lsUri)[0];
         SSOClient ssoClient = new SSOClient(ssoInfo);
         ssoClient.loginUsingPassword(username, password);

         return ssoClient;
      }
      throw new RuntimeException("Remote site not logged in.");
   }
}
