/* Stand-in for the data types of the service-API service-account management service (ServiceAccount). */
package com.vmware.vcenter.svcaccountmgmt;

public interface ServiceAccountTypes {

   /** Account to create. */
   class CreateSpec {
      private String accountName;

      public String getAccountName() {
         return accountName;
      }

      public void setAccountName(String accountName) {
         this.accountName = accountName;
      }
   }

   /** Result of a create: the password generated for the new account. */
   class OutputSpec {
      private char[] accountPassword;

      public char[] getAccountPassword() {
         return accountPassword;
      }

      public void setAccountPassword(char[] accountPassword) {
         this.accountPassword = accountPassword;
      }
   }

   /** Account to delete. */
   class DeleteSpec {
      private String accountName;

      public String getAccountName() {
         return accountName;
      }

      public void setAccountName(String accountName) {
         this.accountName = accountName;
      }
   }
}
