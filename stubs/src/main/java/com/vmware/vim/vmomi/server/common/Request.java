/* Stand-in for the remote-call runtime's incoming call: the decoded call (target reference, Java
 * method name, encoded arguments, API version), its request context, session id, transport facts,
 * and the future through which the pipeline hands back the Response. */
package com.vmware.vim.vmomi.server.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

import java.util.UUID;

public class Request {
   private final String id = UUID.randomUUID().toString();
   private ManagedObjectReference target;
   private String methodName;
   private JsonNode args;
   private String namespace;
   private String versionId;
   private RequestContext requestContext = new RequestContextImpl();
   private String sessionId;
   private String samlToken;
   private BindingInfo bindingInfo;
   private Future<Response> responseFuture;
   private JsonNode requestBody;

   public String getId() {
      return id;
   }

   public ManagedObjectReference getTarget() {
      return target;
   }

   public void setTarget(ManagedObjectReference target) {
      this.target = target;
   }

   public String getMethodName() {
      return methodName;
   }

   public void setMethodName(String methodName) {
      this.methodName = methodName;
   }

   public JsonNode getArgs() {
      return args;
   }

   public void setArgs(JsonNode args) {
      this.args = args;
   }

   public String getNamespace() {
      return namespace;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   public String getVersionId() {
      return versionId;
   }

   public void setVersionId(String versionId) {
      this.versionId = versionId;
   }

   public RequestContext getRequestContext() {
      return requestContext;
   }

   public void setRequestContext(RequestContext requestContext) {
      this.requestContext = requestContext;
   }

   public String getSessionId() {
      return sessionId;
   }

   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }

   /** The SAML token (XML) the caller sent with a token-signed call, or null. */
   public String getSamlToken() {
      return samlToken;
   }

   public void setSamlToken(String samlToken) {
      this.samlToken = samlToken;
   }

   public BindingInfo getBindingInfo() {
      return bindingInfo;
   }

   public void setBindingInfo(BindingInfo bindingInfo) {
      this.bindingInfo = bindingInfo;
   }

   /** The decoded body of a call that came over HTTP; null for in-process calls. */
   public JsonNode getRequestBody() {
      return requestBody;
   }

   public void setRequestBody(JsonNode requestBody) {
      this.requestBody = requestBody;
   }

   public Future<Response> getResponseFuture() {
      return responseFuture;
   }

   public void setResponseFuture(Future<Response> responseFuture) {
      this.responseFuture = responseFuture;
   }
}
