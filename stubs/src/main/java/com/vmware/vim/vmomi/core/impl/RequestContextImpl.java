/* Stand-in for the remote-call runtime's request context: a map, plus the signing information
 * (key and SAML token) a client attaches to a call made with a token. */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.util.HashMap;
import java.util.Map;

public class RequestContextImpl extends HashMap<String, Object> implements RequestContext {
   private static final long serialVersionUID = 1L;

   private transient SignInfo signInfo;

   public RequestContextImpl() {
   }

   public RequestContextImpl(Map<String, Object> values) {
      super(values);
   }

   public void setSignInfo(SignInfo signInfo) {
      this.signInfo = signInfo;
   }

   @Override
   public SignInfo getSignInfo() {
      return signInfo;
   }
}
