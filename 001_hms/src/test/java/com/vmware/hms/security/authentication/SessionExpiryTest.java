/*
 * Tests when SessionManagerInternal's lookup treats a session as expired. findHmsUserSession
 * returns a registered session unless it has been idle too long. Expiring a session removes it
 * from the map and stops the views registered under its key. A session with a started task
 * outlives the idle timeout but not the TTL. setUp gives each test a fresh manager and session
 * map, with timeout 30 and a TTL of 120 minutes; the cases at 10 and 31 minutes idle fall on
 * either side of the timeout.
 */
package com.vmware.hms.security.authentication;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.security.authentication.SessionTestFakes.Peer;
import com.vmware.hms.security.authentication.SessionTestFakes.View;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Idle sessions expire after the timeout, unless they run tasks, which keeps them until the TTL. */
class SessionExpiryTest {

   private final ExecutorService executor = Executors.newSingleThreadExecutor();
   private SessionManagerInternal manager;

   @BeforeEach
   void setUp() throws Exception {
      manager = new SessionManagerInternal("server-guid", executor, null);
      // A fresh session map per test keeps sessions from one test out of the next.
      manager.sessions = new SessionManagerUtils.Sessions();
      manager.setSessionTimeout(30);
      manager.setSessionTTLMins(120);
   }

   @AfterEach
   void tearDown() {
      executor.shutdownNow();
   }

   /**
    * Sets the last active time that many minutes back and registers the session; for example, 31
    * puts it just past the 30-minute timeout.
    */
   private HmsUserSession sessionIdleFor(String key, int minutes) {
      HmsUserSession session = new HmsUserSession();
      session.setKey(key);
      Calendar lastActive = Calendar.getInstance();
      lastActive.add(Calendar.MINUTE, -minutes);
      session.setLastActiveTime(lastActive);
      manager.sessions.map.registerSession(session);
      return session;
   }

   @Test
   void activeSessionIsFound() {
      HmsUserSession session = sessionIdleFor("s1", 10);
      assertSame(session, manager.findHmsUserSession("s1"));
   }

   @Test
   void idleSessionExpiresAndItsViewsAreStopped() {
      // Idle for 31 minutes, beyond the timeout of 30; a view is registered under the same key so
      // the test can check that it is stopped.
      sessionIdleFor("s1", 31);
      View view = new View();
      manager.sessions.map.registerView("s1", new Peer(), view);

      assertNull(manager.findHmsUserSession("s1"));
      assertTrue(view.stopped);
      // Expiry also removes the session from the map itself, not only from the lookup result.
      assertNull(manager.sessions.map.findHmsUserSession("s1"));
   }

   @Test
   void idleSessionWithRunningTasksIsKeptUntilTheTtl() {
      // Idle for 60 minutes, well beyond the timeout, but a running task and staying under the
      // 120-minute TTL keep it.
      HmsUserSession busy = sessionIdleFor("busy", 60);
      busy.onTaskStarted("task-1");
      assertNotNull(manager.findHmsUserSession("busy"));

      // At 121 minutes the TTL is exceeded, so the session expires even with a running task.
      HmsUserSession stuck = sessionIdleFor("stuck", 121);
      stuck.onTaskStarted("task-2");
      assertNull(manager.findHmsUserSession("stuck"));
   }
}
