/*
 * Callback contract for components notified when the disallowed host tag set changes; the returned
 * future signals when handling completes.
 */
package com.vmware.hms.monitor.host;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Implemented by entities that must be notified when the HMS disallowed host tags change.
 */
public interface DisallowedTagChangeListener {
   CompletableFuture<Void> processDisallowedSetChanged(final Set<String> disallowedHostTags);
}
