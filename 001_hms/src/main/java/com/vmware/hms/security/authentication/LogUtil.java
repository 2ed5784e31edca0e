/*
 * Static helpers that write method entry and exit messages at TRACE level, taking the method name
 * from Exceptions.getCallerMethod(0). Every helper does nothing when the logger is null or TRACE
 * is disabled, so on normal runs no message is built and no caller lookup is made.
 */
package com.vmware.hms.security.authentication;

import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.StringUtil;

import org.slf4j.Logger;

public class LogUtil {

    /**
     * Produces only if TRACE enabled, RESULT: "Entering [method]([arguments])"
     * @param log identifies the source for the produced message.
     * @param methodArguments to diagnose.
     */
    public static void entering(Logger log, Object... methodArguments)
    {
        // A null logger is accepted and silently ignored, so callers need no guard of their own.
        if (log != null) {
            if (log.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Entering ");
                sb.append(Exceptions.getCallerMethod(0));
                sb.append("(");
                // The argument array is rendered by StringUtil.toString between the parentheses.
                sb.append(StringUtil.toString(methodArguments));
                sb.append(")");
                log.trace(sb.toString());
            }
        }
    }
    
    /**
     * Produces only if TRACE enabled, RESULT: "Entering [method](_)"
     * @param log identifies the source for the produced message.
     */
    public static void entering(Logger log)
    {
        if (log != null) {
            if (log.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Entering ");
                sb.append(Exceptions.getCallerMethod(0));
                sb.append("(");
                // The underscore marks a call logged without its arguments, unlike the variadic
                // overload above.
                sb.append("_");
                sb.append(")");
                log.trace(sb.toString());
            }
        }
    }

    /**
     * Produces only if TRACE enabled, RESULT: "Exiting [method]" (without the trailing period)
     * @param log identifies the source for the produced message.
     */
    public static void exiting(Logger log)
    {
        if (log != null) {
            if (log.isTraceEnabled()) {
                log.trace("Exiting " + Exceptions.getCallerMethod(0));
            }
        }
    }

    /**
     * Produces only if TRACE enabled, RESULT: "Exiting [method] with result=[result]" (without the trailing period)
     * @param log identifies the source for the produced message.
     * @param result to diagnose.
     */
    public static void exiting(Logger log, Object result)
    {
        if (log != null) {
            if (log.isTraceEnabled()) {
                // String concatenation renders a null result as "null" and calls toString on any
                // other result.
                log.trace("Exiting " + Exceptions.getCallerMethod(0) + " with result=" + result);
            }
        }
    }
    
}
