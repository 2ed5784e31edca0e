/* Stand-in for the service-API runtime's open connection to one service-API endpoint: gives the provider that
 * stubs are made from, and is closed with disconnect. */
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

public interface ProtocolConnection {

   ApiProvider getApiProvider();

   void disconnect();
}
