/* Stand-in for the remote-call runtime's HTTP service: a servlet mounted at a path. */
package com.vmware.vim.vmomi.server.http;

import javax.servlet.Servlet;

public interface Service {
   String getPath();

   void setPath(String path);

   Servlet getServlet();

   void setServlet(Servlet servlet);
}
