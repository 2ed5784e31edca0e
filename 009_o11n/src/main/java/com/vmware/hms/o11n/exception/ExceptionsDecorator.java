/*
 * Builds unchecked HmsException instances for callers to throw; the message overloads format the
 * text with String.format, log it at error level under the HmsException logger, then wrap it,
 * while the cause-only overload wraps without logging.
 */
package com.vmware.hms.o11n.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionsDecorator {

    public static RuntimeException getRuntimeException(Throwable e) {
        return new HmsException(e);
    }

    public static RuntimeException getRuntimeException(Throwable e, String message, Object... args) {
        // A placeholder with no matching argument makes String.format throw here, before anything
        // is logged.
        String errorMessage = String.format(message, args);
        Logger logger = LoggerFactory.getLogger(HmsException.class);
        logger.error(errorMessage, e);
        return new HmsException(errorMessage, e);
    }

    public static RuntimeException getRuntimeException(String message, Object... args) {
        String errorMessage = String.format(message, args);
        Logger logger = LoggerFactory.getLogger(HmsException.class);
        logger.error(errorMessage);
        return new HmsException(errorMessage);
    }

}
