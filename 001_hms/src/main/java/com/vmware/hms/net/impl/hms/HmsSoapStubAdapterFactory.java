/*
 * Stub adapter factory preset for HMS: unless a version is given, every constructor uses the
 * newest HMS VMODL version and forwards to a SoapStubAdapterFactory constructor. The overloads
 * differ in proxy use, SSL default, HTTP configuration and result interceptor, and any of these
 * not supplied is passed as null.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.vim.binding.hms.version.internal.versions;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.concurrent.Executor;

public class HmsSoapStubAdapterFactory extends SoapStubAdapterFactory {
   private static final String sdkPath = "/";

   public HmsSoapStubAdapterFactory(String proxyHost, int proxyPort,
         String hmsHost, int hmsPort, Executor threadPool) {
      // Defaults: SSL on, no HTTP configuration, no result interceptor.
      this(proxyHost, proxyPort, hmsHost, hmsPort, true, threadPool, null);
   }

   public HmsSoapStubAdapterFactory(String proxyHost, int proxyPort,
         String hmsHost, int hmsPort, boolean useSsl,
         Executor threadPool, com.vmware.vim.vmomi.client.http.HttpConfiguration httpConfiguration) {
      // The proxied form puts the proxy host and port first, puts the host:port string from
      // getPath where the direct forms pass the root path, and passes true where they pass false.
      super(proxyHost, proxyPort, getPath(hmsHost, hmsPort), getVmodlVersion(),
            useSsl, false, true, threadPool, httpConfiguration, null);
   }

   public HmsSoapStubAdapterFactory(String hmsHost, int hmsPort,
         Executor threadPool) {
      this(hmsHost, hmsPort, threadPool, null);
   }

   public HmsSoapStubAdapterFactory(String hmsHost, int hmsPort,
         Executor threadPool, HttpConfiguration httpConfiguration) {
      // Calls a shorter parent constructor with a fixed false flag, no useSsl and no result
      // interceptor.
      super(hmsHost, hmsPort, sdkPath, getVmodlVersion(), false, threadPool,
            httpConfiguration);
   }

   public HmsSoapStubAdapterFactory(String hmsHost,
                                    int hmsPort,
                                    boolean useSsl,
                                    Executor threadPool,
                                    HttpConfiguration httpConfiguration,
                                    ResultInterceptor resultInterceptor) {
      this(hmsHost,
           hmsPort,
           getVmodlVersion(),
           useSsl,
           threadPool,
           httpConfiguration,
           resultInterceptor);
   }

   public HmsSoapStubAdapterFactory(final String hmsHost,
                                    final int hmsPort,
                                    VmodlVersion version,
                                    boolean useSsl,
                                    Executor executor,
                                    HttpConfiguration httpConfiguration,
                                    ResultInterceptor resultInterceptor) {
      // Every direct constructor with an SSL flag ends here, with the root path.
      super(hmsHost, hmsPort, sdkPath, version,
            useSsl, false, false, executor, httpConfiguration,
            resultInterceptor);
   }

   public HmsSoapStubAdapterFactory(String hmsHost, int hmsPort, boolean useSsl,
         Executor threadPool) {
      // SSL as given, with no HTTP configuration and no result interceptor.
      this(hmsHost, hmsPort, useSsl, threadPool, null, null);
   }

   public static VmodlVersion getVmodlVersion() {
      VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      // Looked up on every call from the version map using the HMS_VERSION_NEWEST constant.
      return versionMap.getVersion(versions.HMS_VERSION_NEWEST);
   }

   private static String getPath(String hmsHost, int hmsPort) {
      // For example, host h and port 8043 give h:8043.
      StringBuilder sb = new StringBuilder()
         .append(hmsHost).append(':').append(hmsPort);
      return sb.toString();
   }
}
