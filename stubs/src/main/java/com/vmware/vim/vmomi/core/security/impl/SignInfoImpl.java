/* Stand-in for the remote-call runtime's signing information: a private key and a SAML token. */
package com.vmware.vim.vmomi.core.security.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.security.PrivateKey;

public class SignInfoImpl implements SignInfo {
   private final PrivateKey privateKey;
   private final SamlToken samlToken;

   public SignInfoImpl(PrivateKey privateKey, SamlToken samlToken) {
      this.privateKey = privateKey;
      this.samlToken = samlToken;
   }

   @Override
   public PrivateKey getPrivateKey() {
      return privateKey;
   }

   @Override
   public SamlToken getSamlToken() {
      return samlToken;
   }
}
