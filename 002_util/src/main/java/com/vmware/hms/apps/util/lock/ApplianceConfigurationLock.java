package com.vmware.hms.apps.util.lock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.UUID;

public class ApplianceConfigurationLock {
    protected static final long TIMEOUT = 3 * 60 * 1000;
    protected static final File DEFAULT_LOCK = new File("/opt/vmware/hms/conf/config.lock");

    protected final File lock;

    /**
     * Construct configuration lock with the default lock file
     * (/opt/vmware/hms/conf/config.lock).
     */
    public ApplianceConfigurationLock() {
        lock = DEFAULT_LOCK;
    }

    /**
     * Construct configuration lock with a custom lock file (intended for
     * testing).
     */
    public ApplianceConfigurationLock(File lock) {
        this.lock = lock;
    }

    /**
     * Execute an operation while holding the configuration locks. If the
     * operation throws, the lock will still be released.
     *
     * @throws LockingException
     *         if the operation fails
     */
    public <T> T call(ConfigOperation<T> op) {
        try {
            try (RandomAccessFile raf = new RandomAccessFile(this.lock, "rw")) {
                FileLock l = raf.getChannel().lock();
                try {
                    return op.call(raf);
                } finally {
                    l.release();
                }
            }
        } catch (IOException e) {
            throw new com.vmware.hms.config.error.LockingException("Unhandled configuration locking I/O error", e);
        }
    }

    /**
     * Acquire a lock and return a token. Return a token if lock was obtained
     *
     * @throws AlreadyLockedException
     *         if already locked
     */
    public String acquire() {
        return call(new ConfigOperation<String>() {
            @Override
            public String call(RandomAccessFile raf) throws IOException {
                String line = raf.readLine();
                long timestamp = (line == null || line.isEmpty()) ? 0 : Long.parseLong(line);
                long now = System.currentTimeMillis();
                if (timestamp + TIMEOUT > now) {
                    throw new com.vmware.hms.config.error.AlreadyLockedException("Another operation is already in progress.");
                }
                raf.seek(0);
                String token = UUID.randomUUID().toString();
                raf.write((now + "\n" + token + "\n").getBytes("UTF-8"));
                return token;
            }
        });
    }

    /**
     * Validates the intended operation and releases the configuration lock
     * if the operation is expected (has the right lock token).
     * If the next operation is supplied, it is executed before the lock is
     * released.
     *
     * TIP: This method can be used to safely start a new operation while
     *      holding the previous operation's lock.
     *
     * @param token the last configuration operation's lock token
     * @param next the next operation to execute
     * @throws BadTokenException
     *         if the token isn't valid, or the lock has expired
     */
    public <T> T release(String token, ConfigOperation<T> next) {
        return call(new ConfigOperation<T>() {
            @Override
            public T call(RandomAccessFile raf) throws IOException {
                String line = raf.readLine();
                long timestamp = (line == null || line.isEmpty()) ? 0 : Long.parseLong(line);
                long now = System.currentTimeMillis();
                if (timestamp + TIMEOUT <= now) {
                    throwBadToken();
                }
                String currentToken = raf.readLine();
                if (!token.equals(currentToken)) {
                    throwBadToken();
                }
                try {
                    return next == null ? null : next.call(raf);
                } finally {
                    raf.seek(0);
                    raf.write("0\n\n".getBytes("UTF-8"));
                    raf.setLength(raf.getFilePointer());
                }
            }
        });
    }

    protected void throwBadToken() throws IOException {
        throw new com.vmware.hms.config.error.BadTokenException("Invalid or expired token.");
    }

}
