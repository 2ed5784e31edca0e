/* Stand-in for the remote-call runtime's HTTP service bean. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Service;

import javax.servlet.Servlet;

public class ServiceImpl implements Service {
   private String path;
   private Servlet servlet;

   @Override
   public String getPath() {
      return path;
   }

   @Override
   public void setPath(String path) {
      this.path = path;
   }

   @Override
   public Servlet getServlet() {
      return servlet;
   }

   @Override
   public void setServlet(Servlet servlet) {
      this.servlet = servlet;
   }
}
