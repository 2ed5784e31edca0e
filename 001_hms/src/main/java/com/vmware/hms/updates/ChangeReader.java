package com.vmware.hms.updates;

/**
 * Reader of incremental changes.
 *
 * Calling clients will obtain a change token when calling the
 * {@link #getLatestToken()} method of the change reader. Then that token will be passed into
 * {@link #getChanges(String, int)} to get the list of incremental changes for a single pass.
 *
 */
public interface ChangeReader {

    /**
     * Gets the latest change token. The change token gives an indication
     * of the latest known change. This token is later used by clients
     * to poll for incremental changes after the point in time represented by the change token.
     * 
     * @return The latest change token string which was generated.
     */
    String getLatestToken();

    /**
     * Gets the changes which happened since the input
     * (<code>startToken</code>) change token.
     * <p>
     * If the specified token doesn't exist or can not be interpreted, an {@link InvalidToken} is raised.
     * 
     * @param startToken The starting change token to read changes from.
     * @param maxCount The maximum number of changes to read.
     * 
     * @return The changes which happened since the change token.
     * 
     * @throws InvalidToken When the <code>startToken</code> is incorrect.
     * 
     * @see #getLatestToken()
     */
    ChangeList getChanges(String startToken, int maxCount) throws InvalidToken;
}
