/*
 * Answers every GET and POST with a 404 error and a fixed message, whatever resource was
 * requested.
 */
package com.vmware.hms.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that does nothing but serve static error pages.
 */
public class HmsPageNotFoundServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;

   @Override
   public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND,
         "VRMS cannot find the resource you are looking for.");
   }

   @Override
   public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
      // GET reuses the POST handler, so both methods return the same 404 response.
      doPost(req, resp);
   }
}
