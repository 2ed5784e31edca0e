/* Stand-in for the data types of the service-API service-account password service (Password). */
package com.vmware.vcenter.svcaccountmgmt;

public interface PasswordTypes {

   /** Account whose password is reset. */
   class ResetSpec {
      private String accountName;

      public String getAccountName() {
         return accountName;
      }

      public void setAccountName(String accountName) {
         this.accountName = accountName;
      }
   }

   /** Result of a reset: the new password. */
   class OutputSpec {
      private char[] newPassword;

      public char[] getNewPassword() {
         return newPassword;
      }

      public void setNewPassword(char[] newPassword) {
         this.newPassword = newPassword;
      }
   }
}
