/* Stand-in for the remote-call runtime's managed object browser servlet: hands each GET/POST to
 * the MOB step. */
package com.vmware.vim.vmomi.server.mob.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncMob30Servlet extends HttpServlet {
   private static final long serialVersionUID = 1L;

   private final transient MobProcessingStep step;

   public AsyncMob30Servlet(MobProcessingStep step) {
      this.step = step;
   }

   @Override
   public void init() throws ServletException {
      // Nothing to prepare: the step holds everything the pages need.
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      step.process(req, resp);
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      step.process(req, resp);
   }
}
