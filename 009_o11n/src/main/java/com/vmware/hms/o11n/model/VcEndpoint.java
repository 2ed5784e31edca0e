/*
 * An immutable description of a vCenter endpoint: service URI, lookup service URI, UUID and SSL
 * trust entries, with a name for display.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

import java.net.URI;

@VsoObject(description = "Service Endpoint description for a vCenter server")
public class VcEndpoint extends ScriptingObject {

   public static final String TYPE = "VcEndpoint";

   @VsoProperty
   private final URI uri;

   @VsoProperty(description = "Lookup Service URI")
   private final URI lsUri;

   @VsoProperty
   private final String uuid;

   @VsoProperty
   private final String[] sslTrust;

   public VcEndpoint(String name, URI uri, String uuid, String[] sslTrust, URI lsUri) {
      this.uri = uri;
      this.uuid = uuid;
      this.sslTrust = sslTrust;
      this.lsUri = lsUri;
      setName(name);
      // The id is the decimal string of hashCode(), taken once after all fields and the name are
      // set.
      setId(Integer.toString(hashCode()));
   }

   public URI getLsUri() {
      return lsUri;
   }

   public URI getUri() {
      return uri;
   }

   public String getUuid() {
      return uuid;
   }

   /**
    * The stored array itself is returned, so a caller that changes its elements changes this
    * endpoint.
    */
   public String[] getSslTrust() {
      return sslTrust;
   }

   @Override
   public String toString() {
      // Produces name{url:<uri> uuid:<uuid>}; a null name prints as "null".
      return new StringBuilder(String.valueOf(getName())).append("{url:").append(getUri()).append(" uuid:")
            .append(getUuid()).append("}").toString();
   }
}
