package com.vmware.hms.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class SessionMapTest {

   private static final class View implements ServerView<ConnectionContext> {
      @Override
      public ConnectionContext getConnectionContext() {
         return null;
      }

      @Override
      public void start() {
      }

      @Override
      public void stop() {
      }
   }

   private static final class Peer implements Server<View> {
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

   private static HmsUserSession session(String key) {
      HmsUserSession s = new HmsUserSession();
      s.setKey(key);
      return s;
   }

   @Test
   void viewsAreKeptPerSessionAndServer() {
      SessionMap map = new SessionMap();
      Peer a = new Peer();
      Peer b = new Peer();
      View va = new View();
      map.registerSession(session("s1"));
      map.registerView("s1", a, va);

      assertSame(va, map.findView("s1", a));
      assertNull(map.findView("s1", b));
      assertNull(map.findView("s2", a));
      assertEquals(1, map.getAllViews("s1").size());
   }

   @Test
   void unregisteringASessionDropsItsViews() {
      SessionMap map = new SessionMap();
      Peer a = new Peer();
      map.registerSession(session("s1"));
      map.registerSession(session("s2"));
      map.registerView("s1", a, new View());
      View kept = new View();
      map.registerView("s2", a, kept);

      map.unregisterSession("s1");

      assertNull(map.findHmsUserSession("s1"));
      assertTrue(map.getAllViews("s1").isEmpty());
      assertSame(kept, map.findView("s2", a));
   }

   @Test
   void aSessionWithRunningTasksCannotBeClosed() {
      HmsUserSession s = session("s1");
      s.onTaskStarted("op-1");
      s.onTaskStarted(null);
      assertFalse(s.canBeClosed());
      s.onTaskCompleted("op-1");
      assertTrue(s.canBeClosed());
   }
}
