package com.vmware.hms.security.authentication;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;

import java.security.cert.X509Certificate;

/** The server and view fakes that the session tests register in a session's view map. */
final class SessionTestFakes {

   private SessionTestFakes() {
   }

   /** A view that only records whether it was stopped. */
   static final class View implements ServerView<ConnectionContext> {
      boolean stopped;

      @Override
      public ConnectionContext getConnectionContext() {
         return null;
      }

      @Override
      public void start() {
      }

      @Override
      public void stop() {
         stopped = true;
      }
   }

   /** A peer server; two instances are two different servers. */
   static final class Peer implements Server<View> {
      @Override
      public View getAdminView() {
         return null;
      }

      @Override
      public String getAddress() {
         return "127.0.0.1";
      }

      @Override
      public int getPort() {
         return 8043;
      }

      @Override
      public CertificateThumbprint getThumbprint() {
         return null;
      }

      @Override
      public X509Certificate getCertificate() {
         return null;
      }

      @Override
      public void start() {
      }

      @Override
      public void stop() {
      }
   }
}
