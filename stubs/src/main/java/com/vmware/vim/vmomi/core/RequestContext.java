/* Stand-in for the remote-call runtime's request context: key/value pairs (operation id and the
 * like) that travel with a call, and how to sign it. */
package com.vmware.vim.vmomi.core;

import com.vmware.vim.vmomi.core.security.SignInfo;

import java.util.Map;

public interface RequestContext extends Map<String, Object> {
   /** Key and SAML token to sign the call with, or null. */
   SignInfo getSignInfo();
}
