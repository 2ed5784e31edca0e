/* Stand-in for the telemetry upload library: builds the client side of the upload service. Uploads
 * go as JSON over HTTP to the stand-in upload service of this machine, whose address is the setting
 * "ph.upload.url" (system property, or environment variable PH_UPLOAD_URL; default
 * http://127.0.0.1:8093/ph/upload). An address that is not one of this machine's own is refused,
 * so no upload ever leaves the machine. The environment travels along as a request parameter. An
 * https address is trusted through the setting "ph.upload.thumbprint" (SHA-256 or SHA-1 thumbprint
 * of the service certificate, hex with or without colons) when given, else through the JDK's trust
 * store. */
package com.vmware.ph.upload.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.common.net.ProxySettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UploadServiceBuilder {
   public static final String UPLOAD_URL_PROPERTY = "ph.upload.url";
   public static final String UPLOAD_URL_ENV = "PH_UPLOAD_URL";
   public static final String DEFAULT_UPLOAD_URL = "http://127.0.0.1:8093/ph/upload";
   public static final String UPLOAD_THUMBPRINT_PROPERTY = "ph.upload.thumbprint";

   /** Which upload service instance the data is meant for. */
   public enum Environment {
      PRODUCTION, STAGING, TESTING
   }

   private final Environment environment;
   private ProxySettings proxySettings;
   private String uploadUrl;

   private UploadServiceBuilder(Environment environment) {
      this.environment = environment;
   }

   public static UploadServiceBuilder create(Environment environment) {
      return new UploadServiceBuilder(environment);
   }

   public UploadServiceBuilder setProxySettings(ProxySettings proxySettings) {
      this.proxySettings = proxySettings;
      return this;
   }

   /** Overrides the "ph.upload.url" setting. */
   public UploadServiceBuilder setUploadUrl(String uploadUrl) {
      this.uploadUrl = uploadUrl;
      return this;
   }

   public static String configuredUploadUrl() {
      String url = System.getProperty(UPLOAD_URL_PROPERTY);
      if (url == null || url.isEmpty()) {
         url = System.getenv(UPLOAD_URL_ENV);
      }
      return (url == null || url.isEmpty()) ? DEFAULT_UPLOAD_URL : url;
   }

   public UploadService build() throws PhClientConnectionException {
      String url = uploadUrl != null ? uploadUrl : configuredUploadUrl();
      URI uri;
      try {
         uri = URI.create(url);
         if (uri.getHost() == null || !isLocalAddress(uri.getHost())) {
            throw new IOException("upload address " + url + " is not an address of this machine");
         }
      } catch (IOException | IllegalArgumentException e) {
         throw new PhClientConnectionException("Unusable upload address '" + url + "'", e);
      }
      HttpClient.Builder http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30));
      String thumbprint = System.getProperty(UPLOAD_THUMBPRINT_PROPERTY);
      if ("https".equalsIgnoreCase(uri.getScheme()) && thumbprint != null && !thumbprint.isEmpty()) {
         try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] {new PinnedThumbprint(thumbprint)}, null);
            http.sslContext(ssl);
         } catch (GeneralSecurityException e) {
            throw new PhClientConnectionException("Cannot set up TLS for " + url, e);
         }
      }
      if (proxySettings != null && proxySettings.getHostname() != null && !proxySettings.getHostname().isEmpty()) {
         http.proxy(ProxySelector.of(new InetSocketAddress(proxySettings.getHostname(), proxySettings.getPort())));
      }
      return new UploadService(uri, environment, http.build());
   }

   /** Trusts exactly the certificate with the given thumbprint. */
   static final class PinnedThumbprint implements X509TrustManager {
      private final String expected;

      PinnedThumbprint(String thumbprint) {
         this.expected = thumbprint.replace(":", "").toLowerCase(Locale.ROOT);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         if (chain == null || chain.length == 0) {
            throw new CertificateException("no server certificate");
         }
         String algorithm = expected.length() == 40 ? "SHA-1" : "SHA-256";
         try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(chain[0].getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
               hex.append(String.format("%02x", b));
            }
            if (!hex.toString().equals(expected)) {
               throw new CertificateException("upload service certificate thumbprint " + hex + " is not the expected one");
            }
         } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
         }
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         throw new CertificateException("client certificates are not checked here");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }

   static boolean isLocalAddress(String host) throws IOException {
      InetAddress address = InetAddress.getByName(host);
      return address.isLoopbackAddress() || address.isAnyLocalAddress()
            || NetworkInterface.getByInetAddress(address) != null;
   }

   /** Client of the upload service: one POST per upload. */
   public static class UploadService {
      private static final ObjectMapper MAPPER =
            new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

      private final URI uri;
      private final Environment environment;
      private final HttpClient http;

      UploadService(URI uri, Environment environment, HttpClient http) {
         this.uri = uri;
         this.environment = environment;
         this.http = http;
      }

      public URI getUri() {
         return uri;
      }

      /**
       * Posts the items as one JSON document; the future completes with the service's answer and
       * fails unless the service answered with a 2xx status.
       */
      public CompletableFuture<Void> upload(Collector collector, String uploadId, List<?> items) {
         Map<String, Object> doc = new LinkedHashMap<>();
         doc.put("environment", environment.name());
         doc.put("collectorId", collector.getCollectorId());
         doc.put("collectorInstanceId", collector.getCollectorInstanceId());
         doc.put("uploadId", uploadId);
         doc.put("items", items);
         byte[] body;
         try {
            body = MAPPER.writeValueAsBytes(doc);
         } catch (IOException e) {
            CompletableFuture<Void> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
         }
         String query = "env=" + environment.name() + "&collector="
               + URLEncoder.encode(collector.getCollectorId(), StandardCharsets.UTF_8)
               + "&uploadId=" + URLEncoder.encode(uploadId, StandardCharsets.UTF_8);
         URI target = URI.create(uri + (uri.getQuery() == null ? "?" : "&") + query);
         HttpRequest request = HttpRequest.newBuilder(target)
               .timeout(Duration.ofMinutes(2))
               .header("Content-Type", "application/json")
               .POST(HttpRequest.BodyPublishers.ofByteArray(body))
               .build();
         return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) {
               throw new java.util.concurrent.CompletionException(new IOException(
                     "upload " + uploadId + " refused: HTTP " + response.statusCode() + " " + response.body()));
            }
            return null;
         });
      }
   }
}
