/* Stand-in for the remote-call runtime's client binding: where the client sends its calls. */
package com.vmware.vim.vmomi.client.common;

import java.net.URI;

public interface ProtocolBinding {
   URI getEndpointUri();
}
