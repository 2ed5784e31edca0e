/* Stand-in for the session library's remote server: an endpoint with an administrative view and the
 * certificate (and its thumbprint) the server is trusted by. */
package com.vmware.jvsl.sessions.net;

import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

public interface Server<V extends ServerView<?>> {
   V getAdminView();

   String getAddress();

   int getPort();

   CertificateThumbprint getThumbprint();

   X509Certificate getCertificate();

   void start() throws InterruptedException, ExecutionException;

   void stop() throws InterruptedException, ExecutionException;
}
