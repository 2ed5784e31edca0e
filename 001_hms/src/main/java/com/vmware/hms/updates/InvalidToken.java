/*
 * Exception that carries the change token that could not be used, alongside the usual message and
 * optional cause. Every constructor stores the token, and toString puts it on its own first line.
 */
package com.vmware.hms.updates;

import com.vmware.hms.HmsException;

/**
 * Exception returned by {@link ChangeReader} should the passed token into the
 * <code>startToken</code> of the {@link ChangeReader#getChanges(String, int)} not be valid anymore or it
 * can not be interpreted. 
 * 
 */
public class InvalidToken extends HmsException {
    private static final long serialVersionUID = 1L;
    private final String token;
    
    public InvalidToken(String token) {
        this.token = token;
    }
    
    public InvalidToken(String message, String token) {
        super(message);
        this.token = token;
    }
    
    public InvalidToken(String message, Throwable cause, String token) {
        super(message, cause);
        this.token = token;
    }
    
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // For the token "abc" this gives "Invalid token: abc", then a newline, then the
        // superclass's toString.
        return "Invalid token: " + token + "\n" + super.toString();
    }
}
