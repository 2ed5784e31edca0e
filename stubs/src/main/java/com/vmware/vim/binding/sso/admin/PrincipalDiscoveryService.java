/* Stand-in for the SSO admin API's principal discovery managed object. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PrincipalDiscoveryService extends ManagedObject {

   /** Principals whose name contains the search string, in one domain. */
   class SearchCriteria {
      public String searchString;
      public String domain;

      public SearchCriteria() {
      }

      public SearchCriteria(String searchString, String domain) {
         this.searchString = searchString;
         this.domain = domain;
      }

      public String getSearchString() {
         return searchString;
      }

      public void setSearchString(String searchString) {
         this.searchString = searchString;
      }

      public String getDomain() {
         return domain;
      }

      public void setDomain(String domain) {
         this.domain = domain;
      }
   }

   class SearchResult {
      public SolutionUser[] solutionUsers;
      public Group[] groups;

      public SolutionUser[] getSolutionUsers() {
         return solutionUsers;
      }

      public void setSolutionUsers(SolutionUser[] solutionUsers) {
         this.solutionUsers = solutionUsers;
      }

      public Group[] getGroups() {
         return groups;
      }

      public void setGroups(Group[] groups) {
         this.groups = groups;
      }
   }

   SolutionUser[] findSolutionUsers(String searchString, int limit);

   Group[] findDirectParentGroups(PrincipalId principal);

   SearchResult find(SearchCriteria criteria, int limit);
}
