/* Stand-in for the remote-call runtime's HTTP client: each stub call is POSTed as JSON (see the
 * server's WireProtocol) with java.net.http; the session cookie the server sets is sent back on
 * later calls; the caller's future is completed on the configured executor with the decoded
 * result or fault (a transport failure becomes ConnectionException, SslException or
 * UnexpectedStatusCodeException), after the result interceptor, if any, had its say. */
package com.vmware.vim.vmomi.client.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.RequestContextProvider;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.TlsSupport;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.impl.JsonCodec;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.impl.StubInvocationHandler;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.http.impl.WireProtocol;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientImpl implements Client {
   private static final Logger log = LoggerFactory.getLogger(ClientImpl.class);
   private static final AtomicInteger THREADS = new AtomicInteger();
   private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "vmomi-client-" + THREADS.incrementAndGet());
      t.setDaemon(true);
      return t;
   });

   private final URI uri;
   private final VmodlVersion version;
   private final VmodlContext context;
   private final HttpClientConfiguration configuration;
   private final Executor executor;
   private final HttpClient httpClient;
   private volatile boolean shutdown;

   public ClientImpl(URI uri, Class<?> versionClass, VmodlContext context, HttpClientConfiguration configuration) {
      this.uri = uri;
      this.context = context != null ? context : VmodlContext.getContext();
      this.version = versionClass == null ? null : this.context.getVmodlVersionMap().getVersion(versionClass);
      this.configuration = configuration != null ? configuration : HttpClientConfiguration.Factory.newInstance();
      this.executor = this.configuration.getExecutor() != null ? this.configuration.getExecutor() : DEFAULT_EXECUTOR;
      HttpConfiguration http = this.configuration.getHttpConfiguration();
      HttpClient.Builder builder = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(new CookieManager())
            .executor(DEFAULT_EXECUTOR);
      int connectTimeout = http == null ? 0 : (http.getConnectTimeoutMs() > 0 ? http.getConnectTimeoutMs() : http.getTimeoutMs());
      if (connectTimeout > 0) {
         builder.connectTimeout(Duration.ofMillis(connectTimeout));
      }
      if (http != null && http.getDefaultProxy() != null) {
         builder.proxy(java.net.ProxySelector.of(http.getDefaultProxy()));
      }
      if ("https".equalsIgnoreCase(uri.getScheme())) {
         try {
            builder.sslContext(TlsSupport.createContext(http));
         } catch (GeneralSecurityException e) {
            throw new SslException("Cannot set up TLS for " + uri, e);
         }
         if (http != null && http.getEnabledProtocols() != null) {
            SSLParameters params = new SSLParameters();
            params.setProtocols(http.getEnabledProtocols());
            builder.sslParameters(params);
         }
      }
      this.httpClient = builder.build();
   }

   @Override
   public <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      return StubInvocationHandler.newProxy(type, new HttpHandler(ref));
   }

   @Override
   public <T> T createStub(Class<T> type, String moId) {
      return createStub(type, new ManagedObjectReference(
            context.getVmodlTypeMap().getVmodlType(type).getWsdlName(), moId));
   }

   @Override
   public ProtocolBinding getBinding() {
      return () -> uri;
   }

   @Override
   public VmodlVersion getVersion() {
      return version;
   }

   @Override
   public VmodlContext getVmodlContext() {
      return context;
   }

   @Override
   public HttpClientConfiguration getConfiguration() {
      return configuration;
   }

   @Override
   public void shutdown() {
      shutdown = true;
   }

   @Override
   public String toString() {
      return "Client(" + uri + ")";
   }

   private final class HttpHandler extends StubInvocationHandler {
      HttpHandler(ManagedObjectReference ref) {
         super(ref);
      }

      @Override
      protected void send(Class<?> type, Method method, Object[] wireArgs, Type[] parameterTypes,
            Type resultType, Future<Object> future, RequestContext stubContext) {
         InvocationContext invocation = new Invocation(ref, method, uri);
         ResultInterceptor interceptor = configuration.getResultInterceptor();
         if (shutdown) {
            fail(future, interceptor, invocation, new ConnectionException("Client to " + uri + " was shut down"));
            return;
         }
         HttpRequest request;
         try {
            request = buildRequest(ref, method, wireArgs, parameterTypes, stubContext);
         } catch (RuntimeException e) {
            fail(future, interceptor, invocation, e);
            return;
         }
         httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
               .whenCompleteAsync((response, error) -> {
                  if (error != null) {
                     fail(future, interceptor, invocation, transportError(error));
                     return;
                  }
                  complete(response, resultType, future, interceptor, invocation);
               }, executor);
      }
   }

   private HttpRequest buildRequest(ManagedObjectReference ref, Method method, Object[] wireArgs,
         Type[] parameterTypes, RequestContext stubContext) {
      ObjectNode body = JsonCodec.mapper().createObjectNode();
      ObjectNode target = body.putObject(WireProtocol.TARGET);
      target.put("type", ref.getType());
      target.put("value", ref.getValue());
      target.put("serverGuid", ref.getServerGuid());
      body.put(WireProtocol.METHOD, method.getName());
      if (version != null) {
         body.put(WireProtocol.NAMESPACE, version.getNamespace());
         body.put(WireProtocol.VERSION, version.getVersionId());
      }
      ArrayNode args = body.putArray(WireProtocol.ARGS);
      for (int i = 0; i < wireArgs.length; i++) {
         args.add(JsonCodec.encode(wireArgs[i], parameterTypes[i]));
      }
      RequestContext ctx = stubContext;
      RequestContextProvider provider = configuration.getRequestContextProvider();
      if (ctx == null && provider != null) {
         ctx = provider.getRequestContext();
      }
      String token = null;
      if (ctx != null) {
         ObjectNode ctxNode = body.putObject(WireProtocol.CONTEXT);
         for (Map.Entry<String, Object> e : ctx.entrySet()) {
            if (e.getValue() != null) {
               ctxNode.put(e.getKey(), e.getValue().toString());
            }
         }
         if (ctx instanceof RequestContextImpl) {
            RequestContextImpl rc = (RequestContextImpl) ctx;
            if (rc.getSignInfo() != null && rc.getSignInfo().getSamlToken() != null) {
               token = rc.getSignInfo().getSamlToken().toXml();
            }
         }
      }
      byte[] bytes;
      try {
         bytes = JsonCodec.mapper().writeValueAsBytes(body);
      } catch (IOException e) {
         throw new IllegalArgumentException("Cannot encode call " + method.getName(), e);
      }
      HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
            .header("Content-Type", WireProtocol.CONTENT_TYPE)
            .POST(HttpRequest.BodyPublishers.ofByteArray(bytes));
      if (token != null) {
         builder.header(WireProtocol.SAML_TOKEN_HEADER,
               Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
      }
      return builder.build();
   }

   private void complete(HttpResponse<byte[]> response, Type resultType, Future<Object> future,
         ResultInterceptor interceptor, InvocationContext invocation) {
      JsonNode body;
      try {
         body = JsonCodec.mapper().readTree(response.body());
      } catch (IOException | RuntimeException e) {
         body = null;
      }
      if (body == null || !body.isObject() || !(body.has(WireProtocol.RESULT) || body.has(WireProtocol.FAULT))) {
         fail(future, interceptor, invocation, new UnexpectedStatusCodeException(response.statusCode(),
               response.body() == null ? null : new String(response.body(), StandardCharsets.UTF_8)));
         return;
      }
      if (body.has(WireProtocol.FAULT)) {
         Exception fault;
         try {
            fault = (Exception) JsonCodec.decode(body.get(WireProtocol.FAULT), Exception.class);
         } catch (RuntimeException e) {
            log.debug("Cannot decode fault {}", body.get(WireProtocol.FAULT), e);
            fault = new RuntimeException(body.get(WireProtocol.FAULT).toString());
         }
         if (interceptor != null) {
            fault = interceptor.handleSoapFault(fault, invocation);
         }
         future.setException(fault);
         return;
      }
      Object result;
      try {
         result = JsonCodec.decode(body.get(WireProtocol.RESULT), resultType);
      } catch (RuntimeException e) {
         fail(future, interceptor, invocation, e);
         return;
      }
      if (interceptor != null) {
         result = interceptor.handleReturnVal(result, invocation);
      }
      future.set(result);
   }

   private static void fail(Future<Object> future, ResultInterceptor interceptor, InvocationContext invocation,
         Exception e) {
      Exception error = e;
      if (interceptor != null) {
         error = interceptor.handleException(e, invocation);
      }
      future.setException(error);
   }

   private Exception transportError(Throwable error) {
      Throwable t = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
      for (Throwable c = t; c != null; c = c.getCause()) {
         if (c instanceof CertificateValidationException) {
            return new SslException("Certificate of " + uri + " not accepted", c);
         }
      }
      for (Throwable c = t; c != null; c = c.getCause()) {
         if (c instanceof SSLException) {
            return new SslException("TLS with " + uri + " failed: " + c.getMessage(), c);
         }
      }
      return new ConnectionException("Cannot reach " + uri + ": " + t, t);
   }

   private static final class Invocation implements InvocationContext {
      private final ManagedObjectReference target;
      private final Method method;
      private final URI uri;

      Invocation(ManagedObjectReference target, Method method, URI uri) {
         this.target = target;
         this.method = method;
         this.uri = uri;
      }

      @Override
      public ManagedObjectReference getTarget() {
         return target;
      }

      @Override
      public Method getMethod() {
         return method;
      }

      @Override
      public InetSocketAddress getRemoteAddress() {
         int port = uri.getPort() > 0 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
         return uri.getHost() == null ? null : new InetSocketAddress(uri.getHost(), port);
      }
   }
}
