/* Stand-in for the session library's storage-policy service server. */
package com.vmware.jvsl.sessions.net;

public interface PbmServer extends Server<PbmServerView> {
}
