/* Stand-in for the replication server's generated API (hms): AuthenticationMethod, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public enum AuthenticationMethod {
   LoginByCredentials;
}
