/* Stand-in for the SSO admin API's solution user details data object (certificate in PEM). */
package com.vmware.vim.binding.sso.admin;

public class SolutionDetails {
   public String description;
   public String certificate;

   public SolutionDetails() {
   }

   public SolutionDetails(String description, String certificate) {
      this.description = description;
      this.certificate = certificate;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getCertificate() {
      return certificate;
   }

   public void setCertificate(String certificate) {
      this.certificate = certificate;
   }
}
