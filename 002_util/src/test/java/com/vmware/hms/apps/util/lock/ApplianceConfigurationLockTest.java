/*
 * Exercises ApplianceConfigurationLock on a lock file of its own in a temp dir. Before each test
 * the file is reset to a free state and a new lock object is built on it, so tests share no lock
 * state. The tests write a time stamp in milliseconds on the first line, optionally followed by a
 * token line. acquire hands out a token, and release checks that token before running the optional
 * next operation and freeing the lock.
 */
package com.vmware.hms.apps.util.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.hms.config.error.AlreadyLockedException;
import com.vmware.hms.config.error.BadTokenException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Prepare (acquire), commit (release with a next operation) and release, on a lock file of the test. */
public class ApplianceConfigurationLockTest {

   /**
    * An instance field, not a static one, so JUnit gives each test its own directory and lock
    * file.
    */
   @TempDir
   Path dir;

   private File lockFile;
   private ApplianceConfigurationLock lock;

   @BeforeEach
   public void freeLock() throws Exception {
      // A free lock holds an expired time stamp, as a release leaves it.
      lockFile = dir.resolve("config.lock").toFile();
      Files.write(lockFile.toPath(), "0\n".getBytes(StandardCharsets.UTF_8));
      lock = new ApplianceConfigurationLock(lockFile);
   }

   @Test
   public void acquireGivesATokenAndBlocksASecondAcquire() {
      final String token = lock.acquire();

      assertNotNull(token);
      // A second acquire fails even from the same lock object, so holding a token gives no
      // re-entry.
      assertThrows(AlreadyLockedException.class, () -> lock.acquire());
   }

   @Test
   public void releaseWithTheTokenRunsTheNextOperationAndFreesTheLock() {
      final String token = lock.acquire();

      // release returns whatever the next operation returns, here "committed", once the token has
      // matched.
      assertEquals("committed", lock.release(token, raf -> "committed"));
      // After the release a new acquire succeeds and gets a different token, so the old token
      // cannot stand for the new hold.
      assertNotEquals(token, lock.acquire());
   }

   @Test
   public void releaseWithoutNextOperationFreesTheLock() {
      // A null next operation is allowed, and the lock is still freed.
      lock.release(lock.acquire(), null);

      assertNotNull(lock.acquire());
   }

   @Test
   public void releaseWithAnotherTokenIsRefusedAndKeepsTheLock() {
      lock.acquire();

      // The wrong token throws BadTokenException, and the assertion that follows shows the hold
      // survives it.
      assertThrows(BadTokenException.class, () -> lock.release("not-the-token", raf -> "committed"));
      assertThrows(AlreadyLockedException.class, () -> lock.acquire());
   }

   @Test
   public void anEmptyLockFileCanBeAcquired() throws Exception {
      // An empty file, with no time-stamp line, counts as a free lock.
      Files.write(lockFile.toPath(), new byte[0]);

      assertNotNull(lock.acquire());
   }

   @Test
   public void anExpiredLockCanBeTakenAndItsTokenNoLongerReleases() throws Exception {
      // Example: a stamp TIMEOUT + 1000 ms in the past is one second beyond expiry, so the hold
      // has lapsed.
      final long expired = System.currentTimeMillis() - ApplianceConfigurationLock.TIMEOUT - 1000;
      Files.write(lockFile.toPath(), (expired + "\nold-token\n").getBytes(StandardCharsets.UTF_8));

      // Once expired, even the token stored in the file is refused, so a holder that overran the
      // timeout cannot release, and acquire takes the lock fresh.
      assertThrows(BadTokenException.class, () -> lock.release("old-token", null));
      assertNotNull(lock.acquire());
   }
}
