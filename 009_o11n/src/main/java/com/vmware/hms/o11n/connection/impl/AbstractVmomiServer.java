/*
 * Base class for a connection to a VMOMI server. It holds the server URI, the binding version
 * class and the TLS trust settings, and builds the VMOMI client only on first use. createStub with
 * a string id gets the WSDL type name from the class. It then builds a managed object reference
 * scoped to the server guid and passes it to the moref overload. The guid comes once from the
 * subclass's fetchServerGuid and is cached.
 */
package com.vmware.hms.o11n.connection.impl;

import com.vmware.hms.o11n.HmsPluginVmodlContext;
import com.vmware.hms.o11n.connection.IVmomiServer;
import com.vmware.hms.o11n.util.vmomi.VmomiClientFactory;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;

public abstract class AbstractVmomiServer implements IVmomiServer {
   protected final URI   uri;
   protected final Class<?> version;

   protected KeyStore trustStore;
   protected ThumbprintVerifier thumbprintVerifier;
   protected Client vmomiClient;
   protected String serverGuid = null;

   protected AbstractVmomiServer(URI uri, Class<?> version,
                                 ThumbprintVerifier thumbprintVerifier, KeyStore trustStore){
      this.uri          = uri;
      this.version      = version;
      this.thumbprintVerifier = thumbprintVerifier;
      this.trustStore = trustStore;
   }

   @Override
   public URI getServerUri() {
      return uri;
   }

   @Override
   public Client getVmomiClient() {
      // The client is built on the first call and the same instance is returned afterwards; uri,
      // version and trust settings are read only at that moment.
      if (vmomiClient == null) {
         vmomiClient = VmomiClientFactory.createVmomiClient(uri, version,
                                                     HmsPluginVmodlContext.getContext(), thumbprintVerifier,
                                                            trustStore);
      }
      return vmomiClient;
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      return getVmomiClient().createStub(clazz, moRef);
   }

   /**
    * Unlike the public createStub with a string id, this passes the id straight to the client
    * without building a moref that carries the server guid.
    */
   protected <T extends ManagedObject> T createServiceInstanceStub(Class<T> clazz, String id) {
      return getVmomiClient().createStub(clazz, id);
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, String id) {
      String morType =  HmsPluginVmodlContext.getVmodlType(clazz).getWsdlName();
      ManagedObjectReference moRef = VmomiClientFactory.createMoref(morType, id, getServerGuid());
      return createStub(clazz, moRef);
   }

   @Override
   public String getServerGuid() {
      // Null means not yet fetched, so if fetchServerGuid returns null it is called again on the
      // next request.
      if (serverGuid == null) {
         serverGuid = fetchServerGuid();
      }
      return serverGuid;
   }

   protected abstract String fetchServerGuid();
}
