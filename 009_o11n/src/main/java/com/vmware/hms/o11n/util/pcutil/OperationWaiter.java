/*
 * A one-shot holder for the outcome of an operation that another thread completes. Either
 * setResult or setError can complete it, and whichever wins the compare-and-set on _complete
 * stores its value and releases the latch. After that, get and getError stop blocking and return
 * at once. A call that loses the race returns false and changes nothing. get rethrows a stored
 * error wrapped in OperationWaiterException.
 */
package com.vmware.hms.o11n.util.pcutil;

import com.vmware.hms.o11n.exception.ExceptionsDecorator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class OperationWaiter<T> {
    public static class OperationWaiterException extends RuntimeException {
        private static final long serialVersionUID = 6960647080618900088L;
        public OperationWaiterException(Exception cause) {
            super(cause);
        }
    }

    protected volatile T _result;
    protected volatile Exception _error;
    protected final AtomicBoolean _complete = new AtomicBoolean(false);
    private final CountDownLatch _latch = new CountDownLatch(1);

    public T get() throws OperationWaiterException {
        waitToComplete();
        if (_error != null) {
            throw new OperationWaiterException(_error);
        }
        return _result;
    }

    public Exception getError() {
        waitToComplete();
        return _error;
    }

    /**
     * This checks the latch rather than _complete, so it reports true only once the winning value
     * has been stored, not as soon as a setter has claimed completion.
     */
    public boolean getComplete() {
        if (_latch.getCount() == 0) {
            return true;
        }
        return false;
    }

    public boolean setResult(T result) {
        if (!_complete.compareAndSet(false, true)) {
            return false;
        }

        _result = result;
        _latch.countDown();
        return true;
    }

    public boolean setError(Exception e) {
        // Null is rejected because get treats a null _error as success, so a null error would turn
        // a failure into a null result.
        if (e == null) {
            throw new IllegalArgumentException("error");
        }

        if (!_complete.compareAndSet(false, true)) {
            return false;
        }

        _error = e;
        _latch.countDown();
        return true;
    }

    private void waitToComplete() {
        if (_latch.getCount() == 0) {
            return;
        }

        try {
            _latch.await();
        } catch (InterruptedException ie) {
            // The interrupt flag is restored before the exception is converted to an unchecked
            // one, so callers further up can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw ExceptionsDecorator.getRuntimeException(ie);
        }
    }
}
