package com.vmware.hms.apps.util.lock;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A lambda for carrying out operations on the configuration while holding
 * the configuration locks.
 *
 * @param <R> Result type
 */
public interface ConfigOperation<R> {
    public R call(RandomAccessFile raf) throws IOException;
}
