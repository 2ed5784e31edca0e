/* Stand-in for the remote-call runtime's outgoing answer: the result or the fault of a call, with
 * the types to encode them by and the session the caller is to keep. */
package com.vmware.vim.vmomi.server.common;

import java.lang.reflect.Type;

public class Response {
   private final Request request;
   private Object result;
   private Type resultType = Object.class;
   private Exception fault;
   private String sessionId;

   public Response(Request request) {
      this.request = request;
   }

   public static Response forFault(Request request, Exception fault) {
      Response r = new Response(request);
      r.setFault(fault);
      r.setSessionId(request == null ? null : request.getSessionId());
      return r;
   }

   public Request getRequest() {
      return request;
   }

   public Object getResult() {
      return result;
   }

   public void setResult(Object result) {
      this.result = result;
   }

   public Type getResultType() {
      return resultType;
   }

   public void setResultType(Type resultType) {
      this.resultType = resultType;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }

   public String getSessionId() {
      return sessionId;
   }

   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }
}
