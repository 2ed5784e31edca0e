/* Stand-in for the remote-call runtime's servlet: decodes each POSTed call into a Request, puts it
 * into the processing pipeline and writes the Response back as JSON (see WireProtocol). doPost
 * waits for the answer on the request thread. */
package com.vmware.vim.vmomi.server.http.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.JsonCodec;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.server.common.PlainBindingInfo;
import com.vmware.vim.vmomi.server.common.ProcessingStep;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.common.SslBindingInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmomiServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;

   protected final transient Logger _logger = LoggerFactory.getLogger(getClass());
   protected final transient ProcessingStep<Request> firstStep;

   public VmomiServlet(ProcessingStep<Request> firstStep) {
      this.firstStep = firstStep;
   }

   @Override
   public void doPost(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
         throws ServletException, IOException {
      Future<Response> responseFuture = new BlockingFuture<>();
      if (!processNewRequest(servletRequest, servletResponse, responseFuture)) {
         return;
      }
      Response response;
      try {
         response = responseFuture.get();
      } catch (Exception e) {
         throw new ServletException("Unexpected!", e);
      }
      completeRequest(servletRequest, servletResponse, response);
   }

   /**
    * Decodes the call and puts it into the pipeline; the pipeline completes responseFuture. Returns
    * false (after answering 400) when the body is not a call.
    */
   protected boolean processNewRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
         Future<Response> responseFuture) throws IOException {
      Request request;
      try {
         request = decode(servletRequest);
      } catch (RuntimeException | IOException e) {
         _logger.debug("Bad request from {}: {}", servletRequest.getRemoteAddr(), e.toString());
         servletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed call");
         return false;
      }
      request.setResponseFuture(responseFuture);
      try {
         firstStep.process(request);
      } catch (RuntimeException e) {
         _logger.error("Call " + request.getMethodName() + " failed in the pipeline", e);
         responseFuture.set(Response.forFault(request, e));
      }
      return true;
   }

   private Request decode(HttpServletRequest servletRequest) throws IOException {
      JsonNode body;
      try (InputStream in = servletRequest.getInputStream()) {
         body = JsonCodec.mapper().readTree(in);
      }
      if (body == null || !body.isObject() || !body.hasNonNull(WireProtocol.METHOD)) {
         throw new IllegalArgumentException("not a call");
      }
      Request request = new Request();
      request.setRequestBody(body);
      JsonNode target = body.get(WireProtocol.TARGET);
      if (target != null && target.isObject()) {
         request.setTarget(new ManagedObjectReference(text(target, "type"), text(target, "value"),
               text(target, "serverGuid")));
      }
      request.setMethodName(body.get(WireProtocol.METHOD).asText());
      request.setNamespace(text(body, WireProtocol.NAMESPACE));
      request.setVersionId(text(body, WireProtocol.VERSION));
      JsonNode args = body.get(WireProtocol.ARGS);
      request.setArgs(args != null && args.isArray() ? args : JsonCodec.mapper().createArrayNode());
      RequestContextImpl ctx = new RequestContextImpl();
      JsonNode ctxNode = body.get(WireProtocol.CONTEXT);
      if (ctxNode != null && ctxNode.isObject()) {
         for (Iterator<Map.Entry<String, JsonNode>> it = ctxNode.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            ctx.put(e.getKey(), e.getValue().isNull() ? null : e.getValue().asText());
         }
      }
      request.setRequestContext(ctx);
      Cookie[] cookies = servletRequest.getCookies();
      if (cookies != null) {
         for (Cookie c : cookies) {
            if (WireProtocol.SESSION_COOKIE.equals(c.getName())) {
               request.setSessionId(c.getValue());
            }
         }
      }
      String token = servletRequest.getHeader(WireProtocol.SAML_TOKEN_HEADER);
      if (token != null && !token.isEmpty()) {
         request.setSamlToken(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));
      }
      X509Certificate[] chain = (X509Certificate[]) servletRequest.getAttribute("javax.servlet.request.X509Certificate");
      request.setBindingInfo(chain != null && chain.length > 0
            ? new SslBindingInfo(servletRequest.getRemoteAddr(), chain)
            : new PlainBindingInfo(servletRequest.getRemoteAddr()));
      return request;
   }

   private static String text(JsonNode node, String field) {
      JsonNode v = node.get(field);
      return v == null || v.isNull() ? null : v.asText();
   }

   /** Writes the answer of a call. */
   protected void completeRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
         Response response) throws IOException {
      ObjectNode out = JsonCodec.mapper().createObjectNode();
      if (response.getFault() != null) {
         out.set(WireProtocol.FAULT, encodeFault(response.getFault()));
         servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } else {
         try {
            out.set(WireProtocol.RESULT, JsonCodec.encode(response.getResult(), response.getResultType()));
            servletResponse.setStatus(HttpServletResponse.SC_OK);
         } catch (RuntimeException e) {
            _logger.error("Cannot encode the result of " + response.getRequest().getMethodName(), e);
            out.set(WireProtocol.FAULT, encodeFault(e));
            servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
      }
      if (response.getSessionId() != null) {
         Cookie cookie = new Cookie(WireProtocol.SESSION_COOKIE, response.getSessionId());
         cookie.setPath("/");
         cookie.setHttpOnly(true);
         servletResponse.addCookie(cookie);
      }
      servletResponse.setContentType(WireProtocol.CONTENT_TYPE);
      byte[] bytes = JsonCodec.mapper().writeValueAsBytes(out);
      servletResponse.setContentLength(bytes.length);
      servletResponse.getOutputStream().write(bytes);
      servletResponse.flushBuffer();
   }

   private JsonNode encodeFault(Exception fault) {
      try {
         return JsonCodec.encode(fault, Exception.class);
      } catch (RuntimeException e) {
         _logger.warn("Cannot encode fault " + fault.getClass().getName(), e);
         return JsonCodec.encode(new RuntimeException(fault.toString()), Exception.class);
      }
   }
}
