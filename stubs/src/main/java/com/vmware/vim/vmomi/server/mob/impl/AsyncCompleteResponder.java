/* Stand-in for the remote-call runtime's MOB responder: writes a browser page and ends the
 * request. */
package com.vmware.vim.vmomi.server.mob.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class AsyncCompleteResponder {
   public void respond(HttpServletResponse response, int status, String html) throws IOException {
      byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
      response.setStatus(status);
      response.setContentType("text/html; charset=UTF-8");
      response.setContentLength(bytes.length);
      response.getOutputStream().write(bytes);
      response.flushBuffer();
   }
}
