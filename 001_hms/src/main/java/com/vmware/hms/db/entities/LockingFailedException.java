/*
 * An unchecked persistence exception for a lock that could not be taken. It carries that lock's
 * token so a handler can tell which lock failed; nothing here rejects a null token.
 */
package com.vmware.hms.db.entities;

import javax.persistence.PersistenceException;

public class LockingFailedException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    private String    lockToken;

    public LockingFailedException(String msg, String lockToken) {
        super(msg);
        this.lockToken = lockToken;
    }

    public LockingFailedException(String msg, Exception e, String lockToken) {
        super(msg, e);
        this.lockToken = lockToken;
    }

    public String getLockToken() {
        return lockToken;
    }
}
