/* Stand-in for the session library's client factory of the virtualization manager (endpoint path /sdk). */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.concurrent.Executor;

public class VcSoapStubAdapterFactory extends SoapStubAdapterFactory {
   public static final String SDK_PATH = "/sdk";

   public VcSoapStubAdapterFactory(String vcHost, int vcPort, VmodlVersion version, boolean useSsl, boolean flag1,
         boolean flag2, Executor threadPool, HttpConfiguration httpConfiguration,
         ResultInterceptor resultInterceptor) {
      super(vcHost, vcPort, SDK_PATH, version, useSsl, flag1, flag2, threadPool, httpConfiguration,
            resultInterceptor);
   }
}
