/* Stand-in for the security library's handler of one custom privilege: checks the privileges that an
 * argument of the given type implies. */
package com.vmware.jvsl.security.authorization;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.Authorizer;

public interface PrivilegeHandler {
   String getPrivilege();

   Class<?> getTargetType();

   Authorizer.Future handle(Object object, Activation activation);
}
