/* Stand-in for the service-API runtime's client settings passed to ProtocolFactory.getHttpConnection.
 * The callers pass none (null); the connection then uses the defaults. */
package com.vmware.vapi.protocol;

public final class ClientConfiguration {
}
