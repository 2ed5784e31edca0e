/*
 * Immutable holder for one page of a change read: the records, whether more records are waiting,
 * and the latest token known when the page was built. Clients can keep reading while hasMore is
 * true. Once it is false, they can keep the last token for later polling.
 */
package com.vmware.hms.updates;

import java.util.List;

/**
 * {@link ChangeReader#getChanges(String, int)} response.
 * 
 */
public class ChangeList {
    /**
     * List of all changes.
     */
    private final List<ChangeRecord> changes;

    /**
     * If true, there are more changes waiting to be read.
     */
    private final boolean hasMore;

    /**
     * The last change token returned by the {@link ChangeReader#getLatestToken()} at the time of this
     * call. It can be used by clients in their polling loops when there are no more change records.
     */
    private final String lastChangeToken;

    /**
     * Initializes a new instance of {@link ChangeList}.
     * 
     * @param changes List of all changes.
     * @param lastChangeToken The latest reported change token at the time of result generation.
     * @param hasMore true If there are more changes waiting to be read. false otherwise.
     */
    public ChangeList(List<ChangeRecord> changes, String lastChangeToken, boolean hasMore) {
        // The list reference is stored without a copy, so later changes the caller makes to that
        // list show through getChanges.
        this.changes = changes;
        this.hasMore = hasMore;
        // The constructor takes the token second and the flag third, which is not the order in
        // which the fields are declared.
        this.lastChangeToken = lastChangeToken;
    }

    /**
     * Gets the list of all changes.
     * 
     * @return The list of all changes.
     */
    public List<ChangeRecord> getChanges() {
        // Returns the stored reference itself rather than a copy, so callers can change the list
        // held here.
        return changes;
    }

    /**
     * Answers if there are more changes waiting to be read.
     * 
     * @return true if there are more changes waiting to be read. false otherwise.
     * 
     * @see #getLastChangeToken()
     */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Gets the last change token returned by the {@link ChangeReader#getLatestToken()} at the time of this call.
     * 
     * @return The last change token returned by the {@link ChangeReader#getLatestToken()}.
     */
    public String getLastChangeToken() {
        return lastChangeToken;
    }
}
