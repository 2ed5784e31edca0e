/*
 * Maps each replication traffic kind to its port number, with INVALID returning -1 as a sentinel.
 */
package com.vmware.hms.replication;

public enum ReplicationPort {
   INVALID { @Override public int port() { return -1; } },
   DEFAULT_TRAFFIC { @Override public int port() { return 31031; } },
   DEFAULT_ENCRYPTED_TRAFFIC { @Override public int port() { return 32032; } };

   public abstract int port();
}
