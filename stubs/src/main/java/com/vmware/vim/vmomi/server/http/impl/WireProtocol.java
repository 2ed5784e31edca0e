/* Stand-in for the remote-call runtime's wire protocol, shared by the HTTP client and the servlet.
 * A call is an HTTP POST of a JSON object {"target": reference, "method": Java method name, "ns",
 * "version": API version of the caller, "args": [values encoded by their declared parameter
 * types], "ctx": request context strings}. The answer is {"result": value encoded by the declared
 * result type} (HTTP 200) or {"fault": exception encoded as Exception} (HTTP 500). The session
 * travels in the vmware_soap_session cookie; a SAML token of a token-signed call in the
 * X-Vmomi-Saml-Token header (base64 of its XML). */
package com.vmware.vim.vmomi.server.http.impl;

public final class WireProtocol {
   public static final String SESSION_COOKIE = "vmware_soap_session";
   public static final String SAML_TOKEN_HEADER = "X-Vmomi-Saml-Token";
   public static final String CONTENT_TYPE = "application/json; charset=UTF-8";
   public static final String TARGET = "target";
   public static final String METHOD = "method";
   public static final String NAMESPACE = "ns";
   public static final String VERSION = "version";
   public static final String ARGS = "args";
   public static final String CONTEXT = "ctx";
   public static final String RESULT = "result";
   public static final String FAULT = "fault";

   private WireProtocol() {
   }
}
