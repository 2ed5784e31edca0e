/*
 * An immutable snapshot of a lock's state: its read and write holder counts, the owning token and
 * a creation time.
 */
package com.vmware.hms.db.entities;

public class LockInfo {
    public final int readLockedCount;
    public final int writeLockedCount;
    public final boolean hasReadLocked;
    public final boolean hasWriteLocked;
    public final String token;
    public final long creationTime;

    public LockInfo(int readLockedCount, int writeLockedCount, String token, long creationTime) {
        super();
        this.readLockedCount = readLockedCount;
        this.writeLockedCount = writeLockedCount;
        // The flags come from the counts. With readLockedCount 2 and writeLockedCount 0,
        // hasReadLocked is true and hasWriteLocked is false; a count of zero or below reads as
        // unlocked.
        this.hasReadLocked = readLockedCount > 0;
        this.hasWriteLocked = writeLockedCount > 0;
        this.token = token;
        this.creationTime = creationTime;
    }
}
