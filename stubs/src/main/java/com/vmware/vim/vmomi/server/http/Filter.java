/* Stand-in for the remote-call runtime's HTTP filter: a servlet filter over a path pattern. */
package com.vmware.vim.vmomi.server.http;

import java.util.Map;

public interface Filter {
   String getPath();

   void setPath(String path);

   Map<String, String> getInitParameters();

   void setInitParameters(Map<String, String> initParameters);

   javax.servlet.Filter getFilter();

   void setFilter(javax.servlet.Filter filter);
}
