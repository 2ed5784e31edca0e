/* Stand-in for the remote-call runtime's HTTP filter bean. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Filter;

import java.util.HashMap;
import java.util.Map;

public class FilterImpl implements Filter {
   private String path;
   private Map<String, String> initParameters = new HashMap<>();
   private javax.servlet.Filter filter;

   @Override
   public String getPath() {
      return path;
   }

   @Override
   public void setPath(String path) {
      this.path = path;
   }

   @Override
   public Map<String, String> getInitParameters() {
      return initParameters;
   }

   @Override
   public void setInitParameters(Map<String, String> initParameters) {
      this.initParameters = initParameters;
   }

   @Override
   public javax.servlet.Filter getFilter() {
      return filter;
   }

   @Override
   public void setFilter(javax.servlet.Filter filter) {
      this.filter = filter;
   }
}
