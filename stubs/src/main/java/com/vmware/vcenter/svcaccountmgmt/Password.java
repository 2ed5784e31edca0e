/* Stand-in for the service-API service-account password service: resets the password of an existing
 * service account (NotFound when there is none). */
package com.vmware.vcenter.svcaccountmgmt;

public interface Password {

   PasswordTypes.OutputSpec reset(PasswordTypes.ResetSpec spec);
}
