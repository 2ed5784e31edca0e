/*
 * Checks that SessionMap keeps server views per session key and per server instance, that
 * unregistering one session removes only that session and its views, and that an HmsUserSession
 * with a started, uncompleted task cannot be closed.
 */
package com.vmware.hms.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.security.authentication.SessionTestFakes.Peer;
import com.vmware.hms.security.authentication.SessionTestFakes.View;

import org.junit.jupiter.api.Test;

class SessionMapTest {

   /**
    * Only the key is set; it is the name the map later finds the session and its views by.
    */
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
      // Peer does not override equals, and a and b share address and port, so a null here shows
      // that views are told apart by server instance.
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
      // An unknown session key yields an empty collection, not null.
      assertTrue(map.getAllViews("s1").isEmpty());
      assertSame(kept, map.findView("s2", a));
   }

   @Test
   void aSessionWithRunningTasksCannotBeClosed() {
      HmsUserSession s = session("s1");
      s.onTaskStarted("op-1");
      // The test expects that a start with a null id no longer keeps the session open once op-1
      // completes.
      s.onTaskStarted(null);
      assertFalse(s.canBeClosed());
      s.onTaskCompleted("op-1");
      assertTrue(s.canBeClosed());
   }
}
