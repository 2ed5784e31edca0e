/*
 * Base class for the site manager managed object, registered under the SiteManager VMODL type with
 * the fixed id "site-manager". It holds a trust store that is set after construction, along with a
 * password fixed at construction. Static helpers make sure a vCenter connection has a port,
 * falling back to 80. Subclasses must supply the lookups of HMS servers and remote sites by moRef,
 * UUID or id, and override whichever remote SiteManager operations they serve, since the versions
 * here throw NotImplemented.
 */
package com.vmware.hms.remote;

import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.ManagedObjectWithContext;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HbrServerFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.hms.remote.fault.InternallyManagedHbrFault;
import com.vmware.vim.binding.hms.remote.fault.ModifySelfPairFault;
import com.vmware.vim.binding.hms.remote.fault.SitePairingFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.UUID;

public abstract class SiteManagerInt extends ManagedObjectWithContext implements SiteManager {

   /**
    * Port used by getVcPort when no positive port is given, and by setVcPort when a proxy URI
    * carries no port.
    */
   protected static final int DEFAULT_VC_PORT = 80;

   /**
    * Not final and null until setTrustStore is called; the reference is stored and returned as
    * given.
    */
   private KeyStore trustStore;
   private final String truststorePassword;

   /**
    * Null, zero and negative values all fall back to 80: null gives 80, -1 gives 80, 443 gives
    * 443.
    */
   protected static int getVcPort(final Integer vcPort) {
      return vcPort != null && vcPort > 0 ? vcPort : DEFAULT_VC_PORT;
   }

   /**
    * Rewrites vcParams only when its URI has a proxy part without a port; if there is no proxy, or
    * the proxy already has a port, vcParams is left untouched. A malformed URI fails in
    * Util.parseUri with InvalidArgument.
    */
   protected static void setVcPort(final ConnectionParams vcParams) {

      final ExtURI uri = Util.parseUri(vcParams);
      if (uri.getProxy() != null && uri.getProxy().getPort() <= 0) {
         final URI target = uri.getProxy();
         try {
            // java.net.URI is immutable, so the proxy is rebuilt from all of its parts with only
            // the port changed to 80, and the whole URI string is then written back into vcParams.
            uri.setProxy(new URI(target.getScheme(), target.getUserInfo(), target.getHost(), DEFAULT_VC_PORT,
                  target.getPath(), target.getQuery(), target.getFragment()));
            vcParams.setUri(uri.toString());
         } catch (URISyntaxException e) {
            // Reports the same parameter name that Util.parseUri uses, so a caller sees one fault
            // for any bad URI.
            throw new InvalidArgument("ConnectionParams.uri");
         }
      }
   }

   /**
    * The VMODL type name comes from the SiteManager interface, so the object is exposed as that
    * type.
    */
   public SiteManagerInt(final ManagedObjectContext moContext, final String truststorePassword) {
      super(getVmodlTypeName(SiteManager.class), "site-manager", moContext);
      this.truststorePassword = truststorePassword;
   }

   public abstract HmsServerInt findHmsServerByMoRef(ManagedObjectReference moRef);

   public abstract HmsServerInt findHmsServerByUuid(UUID siteId);

   public abstract HmsServerInt findHmsServerById(String id);

   public abstract RemoteSiteInt findRemoteSiteByUuid(UUID siteId);

   /**
    * Unlike findRemoteSiteByUuid, this declares HmsServerNotRegistered for callers to handle.
    */
   public abstract RemoteSiteInt getRemoteSite(UUID siteId) throws HmsServerNotRegistered;

   public void setTrustStore(final KeyStore trustStroe) {
      this.trustStore = trustStroe;
   }

   public KeyStore getTrustStore() {
      return this.trustStore;
   }

   /**
    * The remote SiteManager operations from here to the end throw NotImplemented unless a subclass
    * overrides them.
    */
   @Override
   public ManagedObjectReference[] getHmsServers() {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference[] getHbrServers() {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference[] getHmsServersInternal() {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference[] getHbrServersInternal() {
      throw new NotImplemented();
   }

   @Override
   public HmsServerKeyedValue[] findHmsServers(String[] addrs) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference findHmsServer(String addr) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public HmsServerKeyedValue[] findHmsServersByUuid(String[] uuids) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference findHmsServerByUuid(String uuid) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public HbrServerKeyedValue[] findHbrServers(String[] addrs) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference findHbrServer(String addr) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ServerInfoKeyedValue[] getHmsInfo(ManagedObjectReference[] hmsServers) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ServerInfoKeyedValue[] getHbrInfo(ManagedObjectReference[] hbrServers) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference breakPairing(ManagedObjectReference hmsRemoteSide, boolean isForced)
         throws ConnectionFault, ModifySelfPairFault, SitePairingFault {
      throw new NotImplemented();
   }


   @Override
   public ManagedObjectReference registerHbrServer(ManagedObjectReference hbrHost,
                                                   String label, String[] groups)
            throws ConnectionFault, HbrServerFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference registerOutOfInventoryHbrServer(String uri, String target, String[] groups)
            throws ConnectionFault, HbrServerFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference unregisterHbrServer(ManagedObjectReference hbrHostManager) throws ConnectionFault, HbrServerFault, InternallyManagedHbrFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference findHbrServerByUuid(String hostUuid) throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * Returns null instead of throwing, so a caller of this base version receives no array at all.
    */
   @Override
   public ManagedObjectReference[] getSites() {
      return null;
   }

   @Override
   public ManagedObjectReference findRemoteSiteByUuid(String siteUuid) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference addPeer(ForeignSiteParams siteParams) throws ConnectionFault, SitePairingFault {
      throw new NotImplemented();
   }

   @Override
   public ForeignSiteParams[] getKnownForeignSites() {
      throw new NotImplemented();
   }

   @Override
   public boolean isPeerConnected(String uri) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public HostInfo[] getHostsInfo(String uuid) {
      throw new NotImplemented();
   }

   @Override
   public Issue[] getIssues(ManagedObjectReference site) {
      throw new NotImplemented();
   }

   /**
    * Returns null without registering anything unless overridden.
    */
   @Override
   public ManagedObjectReference registerHbrServerUW(ManagedObjectReference hbrHost, String label, String[] groups)
            throws ConnectionFault, HbrServerFault {
      return null;
   }
}
