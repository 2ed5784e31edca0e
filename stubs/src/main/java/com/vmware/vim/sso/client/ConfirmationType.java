/* Stand-in for the SSO client's token confirmation types. */
package com.vmware.vim.sso.client;

public enum ConfirmationType {
   BEARER, HOLDER_OF_KEY
}
