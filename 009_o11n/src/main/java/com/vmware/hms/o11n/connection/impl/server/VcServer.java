/*
 * Wraps a vCenter VMOMI connection. login opens a user session with either a username/password or
 * a signed SAML token, and the instance then keeps the session, the token and the lookup-service
 * URI for later checks and reads. The session manager, extension manager and root folder are
 * reached through the service instance content, which is rebuilt from getServiceInstance on each
 * call rather than held. The first extension whose key starts with the HMS prefix is looked up
 * lazily and supplies the HMS URI and thumbprint. Callers should log in before using the
 * session-dependent methods.
 */
package com.vmware.hms.o11n.connection.impl.server;

import ch.dunes.vso.sdk.api.ISamlToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

import com.vmware.hms.o11n.HmsPluginVmodlContext;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.connection.impl.AbstractVmomiServer;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.util.Util;
import com.vmware.hms.o11n.util.vmomi.JSSECacertsThumbprintVerifier;
import com.vmware.o11n.security.SSOKeystoreCache;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.version.internal.version15;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcServer extends AbstractVmomiServer implements IVcServer {
    private static final Logger _logger= LoggerFactory.getLogger(VcServer.class);
    private static final String HMS_EXTENSION_PREFIX = "com.vmware.vcHms";
    /**
     * Escaped because String.split takes a regular expression, and a bare "|" would match the
     * empty string between every character.
     */
    private static final String HMS_URI_SEPARATOR = "\\|";

    /**
     * Null until a login succeeds, and isServerSessionAlive reports no session for null without
     * contacting the server.
     */
    private UserSession userSession = null;

    /**
     * Set only after a login succeeds, so it never holds a token that failed to authenticate.
     */
    private IUserToken _token = null;
    private Extension hmsExtension;
    private URI _lookupServiceUri = null;

    /**
     * Certificates are checked by thumbprint against the Java cacerts store, and no key store is
     * passed.
     */
    VcServer(URI uri) {
        super(uri, version15.class, new JSSECacertsThumbprintVerifier(),null);
    }

    /**
     * Trust comes from the given key store instead of a thumbprint verifier.
     */
    VcServer(URI uri, KeyStore keyStore) {
        super(uri, version15.class, null, keyStore);
    }

    /**
     * Supports login by username/password tokens and SAML tokens.
     */
    @Override
    public void login(IUserToken token) {
        // Every failure is caught and rethrown as a single "Failed to authenticate" runtime
        // exception wrapping the cause, including the unknown-token case below. A null token
        // reaches the else branch and fails on toXml, which ends the same way.
        try {
            if (token instanceof IUsernamePasswordToken) {
                SessionManager sessionManager = getSessionManager();
                IUsernamePasswordToken userToken = (IUsernamePasswordToken) token;
                // The password char array is turned into a String because the login call takes
                // one, and the locale argument is passed as null.
                userSession = sessionManager.login(userToken.getUserName(), new String(userToken.getPassword()), null);
                _logger.trace("Successful login using IUsernamePasswordToken to VC server {}", getServerUri());
            } else if (token instanceof ISamlToken) {
                SessionManager sessionManager = getSessionManager();
                ISamlToken userToken = (ISamlToken) token;
                // The signing context must be attached to this stub before loginByToken, so that
                // the login request is signed with the SSO private key and carries the SAML token.
                RequestContextImpl rc = new RequestContextImpl();
                PrivateKey privateKey = SSOKeystoreCache.getInstance().getSSOKey();
                rc.setSignInfo(new SignInfoImpl(privateKey, (SamlToken) userToken.getSamlToken()));
                ((Stub)sessionManager)._setRequestContext(rc);
                userSession = sessionManager.loginByToken(null);
                _logger.trace("Successful login using ISamlToken to VC server {}", getServerUri());
            } else {
                throw ExceptionsDecorator.getRuntimeException("Unknown token:\n%s", token.toXml());
            }
            _token = token;
        } catch (Exception e) {
            throw ExceptionsDecorator.getRuntimeException(e, "Failed to authenticate to VC server.");
        }
    }

    /**
     * Caches only a found extension. When none matches, the null is not stored and every later
     * call searches the extension list again.
     */
    protected Extension getHmsExtension() {
        if (hmsExtension == null) {
            hmsExtension = findHmsExtension();
        }
        return hmsExtension;
    }

    private Extension findHmsExtension() {
        // Returns the first match in list order, so when several keys share the prefix the
        // server's order decides.
        for (Extension extension : getExtensionManager().getExtensionList()) {
            if (extension.key.startsWith(HMS_EXTENSION_PREFIX)) {
                return extension;
            }
        }
        return null;
    }

    @Override
    public boolean isServerSessionAlive() {
        if(userSession == null){
            return false;
        }

        try {
            _logger.trace("VC server {} active session queried. ", getServerUri());
            // Asks the server whether the stored session key and user name are still an active
            // session.
            return getSessionManager().sessionIsActive(userSession.key, userSession.userName);
        }
        catch (NotAuthenticated e) {
            return false;
        } catch (NoPermission permissionException){
            // A missing privilege is logged and reported as a dead session rather than thrown.
            _logger.error("The user is lacking privileges to execute this action. privilegeId = \"Sessions.ValidateSession\" is required.", permissionException);
            return false;
        }
    }

    @Override
    public UserSession getUserSession() {
        return userSession;
    }

    @Override
    public URI getHmsExtensionUri(){
        if(getHmsExtension()==null){
            return null;
        }
        // Assumes the extension has at least one server entry. The URL may hold two addresses
        // joined by "|": "a|b" yields "b", and a URL without the separator is used whole.
        String[] serverUrls = getHmsExtension().getServer()[0].url.split(HMS_URI_SEPARATOR);
        String hmsUrlInternal = (serverUrls.length > 1) ? serverUrls[1] : serverUrls[0];
        return Util.uriFromString(hmsUrlInternal);
    }

    @Override
    public String getHmsExtensionThumbprint(){
        if(getHmsExtension()==null){
            return null;
        }
        // Thumbprint of the same first server entry that getHmsExtensionUri reads.
        return getHmsExtension().getServer()[0].serverThumbprint;
    }
    
    @Override
    public void logout() {
        // Logout failures are only logged, and userSession and _token keep their values, so the
        // getters still return them afterwards.
        try {
            SessionManager sessionManager = getSessionManager();
            sessionManager.logout();
            _logger.trace("VC server {} successful logout.", getServerUri());
        } catch (Exception e) {
            _logger.warn("Failed to logout VC server {}", getServerUri(), e);
        }
    }

    private SessionManager getSessionManager() {
        return createStub(SessionManager.class, getServiceInstanceContent().getSessionManager());
    }

    @Override
    public ServiceInstance getServiceInstance() {
        // The service instance stub is built from the WSDL type name of ServiceInstance each time
        // it is asked for.
        String morType = HmsPluginVmodlContext.getVmodlType(com.vmware.vim.binding.vim.ServiceInstance.class).getWsdlName();
        return createServiceInstanceStub(ServiceInstance.class, morType);
    }

    @Override
    public ExtensionManager getExtensionManager() {
        return createStub(ExtensionManager.class, getServiceInstanceContent().getExtensionManager());
    }

    @Override
    public ServiceInstanceContent getServiceInstanceContent() {
        return getServiceInstance().getContent();
    }

    @Override
    public Folder getRootFolder() {
        try {
            Folder rootFolder = createStub(Folder.class, getServiceInstanceContent().getRootFolder());
            _logger.trace("VC {} root folder retrieved.", getServerUri());
            return rootFolder;
        } catch (NoPermission noPermissionException){
            throw new RuntimeException("The user is lacking permission to browse the root folder. privilegeId = \"Sessions.ValidateSession\" is required.", noPermissionException);
        }
    }

    @Override
    public IUserToken getUserToken() {
        return _token;
    }

    @Override
    public URI getLookupServiceUri() {
        return _lookupServiceUri;
    }

    @Override
    public void setLookupServiceUri(URI lookupServiceUri) {
        _lookupServiceUri = lookupServiceUri;
    }

    /*
     *   Unique identifier of the VC server, read from the content's About information.
     */
    @Override
    public String fetchServerGuid() {
        // Read through the service instance content on each call, and the value is not cached.
        return getServiceInstanceContent().getAbout().getInstanceUuid();
    }
}
