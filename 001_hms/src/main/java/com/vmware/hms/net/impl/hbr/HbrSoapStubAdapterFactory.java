/*
 * Builds VLSI SOAP clients for an HBR server at a fixed VMODL version, built from a host, port and
 * path. Both constructors hand their settings to SoapStubAdapterFactory. createAdapter then reads
 * them back, swaps a loopback address for the configured HMS address, and builds an HTTPS URI. It
 * pairs that URI with a fresh client configuration that uses the factory's thread pool and HTTP
 * configuration.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.hms.cfg.ConfigService;
import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.vim.binding.hbr.replica.version.version12;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Factory for VLSI clients to an HBR server.
 */
@Configurable
public class HbrSoapStubAdapterFactory extends SoapStubAdapterFactory {
   /**
    * Null when the four-argument constructor is used; otherwise whatever the caller passed,
    * unchecked.
    */
   private final String hostId;

   @Autowired
   private ConfigService configService;

   private static final String sdkPath = "/";

   public HbrSoapStubAdapterFactory(String hbrSrvHost, int hbrSrvPort, boolean useSsl,
         Executor threadPool) {
      super(hbrSrvHost, hbrSrvPort, sdkPath, getVmodlVersion(), useSsl, true, false, threadPool);
      hostId = null;
   }

   public HbrSoapStubAdapterFactory(String hbrSrvHost, String path, int hbrSrvPort,
         boolean useSsl, Executor threadPool, HttpConfiguration httpConfiguration, String hostId) {
      // A null, empty or all-blank path falls back to "/", and any other path is trimmed first, so
      // " /hbr " becomes "/hbr".
      super(hbrSrvHost, hbrSrvPort, (path != null && !path.trim().isEmpty() ? path.trim() : sdkPath), getVmodlVersion(),
            useSsl, true, false, threadPool, httpConfiguration,
            null);
      this.hostId = hostId;
   }

   public String getHostId() {
      return hostId;
   }

   /**
    * Get VmodlVersion for host replication server version
    *
    * @return VmodlVersion
    */
   public static VmodlVersion getVmodlVersion() {
      // Both constructors call this, so every client speaks the version registered for the
      // version12 binding class in the shared version map.
      VmodlVersionMap vmodlVersionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      return vmodlVersionMap.getVersion(version12.class);
   }

   protected String patchAddress(String address) {
      if ("127.0.0.1".equals(address))
         return configService.<String> getProperty("hms-address");
      else
         return address;
   }

   @Override
   public Client createAdapter() {
      // The address is patched on every call, so a change to the "hms-address" property reaches
      // clients created afterwards.
      String address = patchAddress(getAddress());
      // This creates a URL from the patched address, getPort and getPath
      URI serverUri;
      try {
         // Always use HTTPS
         String scheme = Protocol.HTTPS.toString();
         serverUri = new URI(scheme, null, address, getPort(), getPath(), null, null);
      } catch (URISyntaxException e) {
         // The checked URISyntaxException is wrapped in an unchecked ExceptionAdapter that names
         // the host, port and path.
         throw new ExceptionAdapter("Unable to create a VLSI Client  to host '" + address + "', port '" + getPort()
               + "' and path '" + getPath() + "'.", e);
      }

      // Create our own client configuration
      HttpClientConfiguration clientConfiguration = HttpConfigurationFactory.Factory
            .createHttpClientConfiguration(new ExistingRequestContextProviderImpl());
      // A new client configuration is built per call, and only the executor and HTTP settings are
      // copied onto it from the factory.
      clientConfiguration.setExecutor(getThreadPool());
      clientConfiguration.setHttpConfiguration(httpConfiguration);

      // Create the VLSI client instance
      Client result = Client.Factory
            .createClient(serverUri, getVersion().getVersionClass(), clientConfiguration);
      return result;
   }

}
