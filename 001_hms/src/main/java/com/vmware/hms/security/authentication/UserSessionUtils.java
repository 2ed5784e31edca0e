/*
 * Runs callbacks on the current thread under a chosen session by swapping the contents of
 * ThreadLocalStorage. A callback can run under a user session found by key, or under a
 * SystemSession acting as admin. Each variant first saves the thread-local data and restores it in
 * a finally block, so the caller's context comes back even when the callback throws. The Runnable
 * overloads and runAs are thin wrappers that route to these Callable or Runnable cores depending
 * on the admin flag.
 */
package com.vmware.hms.security.authentication;

import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.StringUtil;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Utility to simplify performing operations in user or administration sessions.
 *
 */
public class UserSessionUtils {
   @Autowired
   private HmsUserSessionLookup hmsUserSessionLookup;

   /**
    * Performs given callback in the user session identified by its key.
    *
    * @param userSessionCallback  callback object.
    * @param userSessionKey  user session key.
    *
    * @return  object returned by the callback.
    */
   public <V> V runInSession(Callable<V> userSessionCallback, String userSessionKey)
         throws Exception
   {
      V result;

      // The key must name a live session; an unknown key fails here, before any thread-local state
      // is touched.
      HmsUserSession hmsUserSession = hmsUserSessionLookup.findHmsUserSession(userSessionKey);
      // A missing session raises IllegalArgumentException, so the callback never runs and the
      // thread-local storage is left as it was.
      if (hmsUserSession == null) {
         throw new IllegalArgumentException(new StringBuilder("user session [")
                                                  .append(StringUtil.obfuscate(userSessionKey))
                                                  .append("] not found").toString());
      }
      // Save the thread local content.
      ThreadLocalStorage.Data memento = ThreadLocalStorage.getData();
      // Clear it.
      ThreadLocalStorage.clear();
      try {
         // Set the user session.
         ThreadLocalStorage.setSession(hmsUserSession);
         // Inside the callback, ThreadLocalStorage holds only the looked-up session, because the
         // storage was cleared just before.
         result = userSessionCallback.call();
      }
      finally {
         // Restore the saved thread local content.
         ThreadLocalStorage.setData(memento);
      }

      // The result is returned only after the caller's saved data has been put back.
      return result;
   }

   /**
    * Calls runInSession with a Runnable (discarding return value).
    */
   public void runInSession(Runnable userSessionCallback, String userSessionKey) {
      try {
         // The Runnable is wrapped in a Callable that returns null so it can reuse the lookup and
         // the save/restore logic above.
         runInSession(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
               userSessionCallback.run();
               return null;
            }
         }, userSessionKey);
      }
      catch (Exception e) {
         throw (RuntimeException) e;
      }
   }

   /**
    * Performs given callback as HMS admin.
    *
    * @param adminCallback  callback object.
    *
    * @return  object returned by the callback.
    */
   public <V> V runAsAdmin(Callable<V> adminCallback)
         throws Exception
   {
      // Unlike runInSession, the storage is not cleared here; only the session is replaced with a
      // new SystemSession.
      V result;
      // Save the thread local content.
      ThreadLocalStorage.Data memento = ThreadLocalStorage.getData();
      try {
         // Set the admin user session.
         ThreadLocalStorage.setSession(new SystemSession());
         result = adminCallback.call();
      }
      finally {
         // Restore the saved thread local content.
         ThreadLocalStorage.setData(memento);
      }

      return result;
   }

   /**
    * Calls runAsAdmin (if isAdmin is true) with provided Callable argument,
    * and isAdmin boolean argument. If not admin session then simply runs the
    * Callable passed in.
    */
   public <V> V runAs(Callable<V> callback, boolean isAdmin) throws Exception {
      // With isAdmin false the callback runs directly under whatever session the thread already
      // carries, with no save or restore.
      if (isAdmin) {
         return runAsAdmin(callback);
      } else {
         return callback.call();
      }
   }

   /**
    * Calls runAsAdmin with a Runnable (discarding return value).
    */
   public void runAsAdmin(Runnable adminCallback) {
      // Save the thread local content.
      ThreadLocalStorage.Data memento = ThreadLocalStorage.getData();
      // Same save, set SystemSession and restore sequence as the Callable version, but inline,
      // because Runnable throws no checked exceptions.
      try {
         // Set the admin user session.
         ThreadLocalStorage.setSession(new SystemSession());
         adminCallback.run();
      }
      finally {
         // Restore the saved thread local content.
         ThreadLocalStorage.setData(memento);
      }
   }

   /**
    * Calls runAsAdmin(Runnable) if isAdmin is true, otherwise simply runs the
    * Runnable passed in.
    */
    public void runAs(Runnable callback, boolean isAdmin) {
       // Mirrors runAs(Callable, boolean) for callbacks that return nothing.
       if (isAdmin) {
          // Run as admin
          runAsAdmin(callback);
       } else {
          callback.run();
       }
    }
}
