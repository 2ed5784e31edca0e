/* Stand-in for the service-API service-account password service: resets the password of an existing
 * service account (NotFound when there is none). */
package com.vmware.vcenter.svcaccountmgmt;

// served through the remote-call runtime like the other services, hence a managed object there

public interface Password extends com.vmware.vim.binding.vmodl.ManagedObject {

   PasswordTypes.OutputSpec reset(PasswordTypes.ResetSpec spec);
}
