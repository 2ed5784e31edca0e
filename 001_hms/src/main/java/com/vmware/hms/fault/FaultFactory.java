/*
 * Turns arbitrary throwables into vmodl faults that can be returned to callers. unpackFault strips
 * wrapper exceptions and maps a few known exception types to specific faults. Everything else is
 * packed into an HmsMethodFault or HmsRuntimeFault that carries the original message. The newXxx
 * factories build faults reflectively and run their cause through unpackFault too, so nested
 * causes are normalised the same way. The remaining helpers fill in default messages, test a
 * fault's package, and force a result into a RuntimeFault.
 */
package com.vmware.hms.fault;

import com.vmware.hms.db.entities.LockingFailedException;
import com.vmware.jvsl.sessions.net.PbmConnectionException;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.fault.CertificateValidationFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.LockingFault;
import com.vmware.vim.binding.hms.remote.fault.PbmConnectionFault;
import com.vmware.vim.binding.vim.fault.DatabaseError;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

import java.util.concurrent.ExecutionException;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.CannotCreateTransactionException;

public class FaultFactory {

    /**
     * Faults are logged under the "hms.faults" logger name rather than the class name.
     */
    private static final Logger log = LoggerFactory.getLogger("hms.faults");

    /**
     * Unpacks {@link InterruptedException}s, {@link ExecutionException}s,
     * {@link ExceptionAdapter}s and {@link CannotCreateTransactionException}s to get their
     * {@link Throwable#getCause()} until reaching a {@link MethodFault} or {@link RuntimeFault}.<br/>
     * Anything else that is reached is converted or packed in a {@link HmsMethodFault}.
     */
    public static Exception unpackFault(Throwable ex) {
        return unpackFault(ex, false);
    }

    /**
     * Unpacks {@link InterruptedException}s, {@link ExecutionException}s,
     * {@link ExceptionAdapter}s and {@link CannotCreateTransactionException}s to get their
     * {@link Throwable#getCause()} until reaching a {@link MethodFault} or {@link RuntimeFault}.<br/>
     * Anything else that is reached is converted or packed in a {@link HmsRuntimeFault}.
     */
    public static Exception unpackRuntimeFault(Throwable ex) {
        return unpackFault(ex, true);
    }

    /**
     * Returns null for null input. Example: an ExecutionException wrapping an
     * IllegalStateException with message "busy" unwraps to the IllegalStateException and comes
     * back as an InvalidState with message "busy".
     */
    public static Exception unpackFault(Throwable throwable, boolean packInRuntimeFault) {
        Throwable resultFault = throwable;
        if (resultFault != null) {
            Throwable cause = throwable;
            // Wrapper types are peeled through getCause. If a wrapper has no cause, the loop ends
            // on null and the outermost throwable itself is packed in the else branch.
            while (cause instanceof InterruptedException
                    || cause instanceof ExecutionException
                    || cause instanceof ExceptionAdapter
                    || cause instanceof CannotCreateTransactionException) {
                cause = cause.getCause();
            }
            if (cause != null) {
                resultFault = cause;
                // whether the unwrapped cause is already a vmodl fault
                boolean faultFound =
                        cause instanceof MethodFault || cause instanceof RuntimeFault;

                // The special cases are tested before the vmodl check, so their order decides
                // which fault is produced. For example, any cause whose own cause is a
                // CertificateValidationException becomes a CertificateValidationFault whatever its
                // type, unless it is an IllegalStateException.
                if (cause instanceof IllegalStateException) {
                    resultFault = newInvalidState(((IllegalStateException) cause).getMessage());
                } else if (cause.getCause() != null &&
                        cause.getCause() instanceof CertificateValidationException) {
                    resultFault = new CertificateValidationFault();
                } else if (cause instanceof PbmConnectionException) {
                    resultFault = new PbmConnectionFault(cause.getMessage());
                } else if (cause instanceof LockingFailedException) {
                    final LockingFailedException lfe = (LockingFailedException) cause;
                    resultFault = new LockingFault(lfe.getMessage(), lfe.getLockToken());
                } else if (cause instanceof PersistenceException) {
                    resultFault = new DatabaseError();
                }
                else if (!faultFound || containsNonVmodlFaultCause(cause)) {
                    String msg = cause.getMessage();
                    if (StringUtil.isEmptyOrNull(msg)) {
                        msg = cause.getClass().getName();
                    }
                    resultFault = packInRuntimeFault ? newHmsRuntimeFault(msg) : newHmsFault(msg);
                }
            } else {
                String msg = throwable.getMessage();
                if (StringUtil.isEmptyOrNull(msg)) {
                    msg = throwable.getClass().getName();
                }
                resultFault = packInRuntimeFault ? newHmsRuntimeFault(msg) : newHmsFault(msg);
            }
        }
        return (Exception) resultFault;
    }

    /**
     * @return <code>true</code> if following the fault causes of the given <code>throwable</code>
     *         ends in a non-null cause, which is not a {@link RuntimeFault} or {@link MethodFault}.
     */
    private static boolean containsNonVmodlFaultCause(Throwable throwable) {
        boolean nestedFaultFound = true;
        Throwable faultChild = throwable;
        // Follows getFaultCause while the current link is a MethodFault or RuntimeFault. Example:
        // a MethodFault whose cause is a RuntimeFault whose cause is a NullPointerException stops
        // at the NullPointerException and returns true. A chain of faults ending in a null cause
        // returns false.
        while (nestedFaultFound) {
            if (faultChild instanceof MethodFault) {
                faultChild = ((MethodFault) faultChild).getFaultCause();
            } else if (faultChild instanceof RuntimeFault) {
                faultChild = ((RuntimeFault) faultChild).getFaultCause();
            } else {
                nestedFaultFound = false;
            }
        }
        return faultChild != null;
    }

    public static HmsMethodFault newHmsFault(String msg, Throwable underliyingThrowable) {
        return newMethodFault(HmsMethodFault.class, msg, underliyingThrowable);
    }
    public static HmsMethodFault newHmsFault(String msg) {
        return newHmsFault(msg, null);
    }
    public static HmsMethodFault newHmsFault(Throwable cause) {
        // A null cause gives a null message, which newMethodFault replaces with the class name.
        return newHmsFault(cause == null ? null : cause.getMessage(), cause);
    }

    public static HmsRuntimeFault newHmsRuntimeFault(String msg, Throwable underliyingThrowable) {
        return newRuntimeFault(HmsRuntimeFault.class, msg, underliyingThrowable);
    }
    public static HmsRuntimeFault newHmsRuntimeFault(String msg) {
        return newHmsRuntimeFault(msg, null);
    }

    public static InvalidState newInvalidState(String msg, Exception underliyingThrowable) {
        return newMethodFault(InvalidState.class, msg, underliyingThrowable);
    }
    public static InvalidState newInvalidState(String msg) {
        return newInvalidState(msg, null);
    }
    public static InvalidState newInvalidState(Exception cause) {
        return newInvalidState(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Creates a new fault of the given type with the given message (or the type name, if there is
     * no message) and the unpacked given fault as its cause. Returns <code>null</code> if the type
     * cannot be instantiated.
     */
    public static <T extends MethodFault> T newMethodFault(final Class<T> clazz, String msg, Throwable underlyingFault) {
        if (clazz == null) {
            throw new IllegalArgumentException("The type of the creaeted Exception cannot be null.");
        }
        T methodFault = null;
        try {
            // Needs an accessible no-argument constructor. On a reflection failure the error is
            // only logged and null is returned, so wrappers such as newHmsFault can return null
            // too.
            methodFault = clazz.newInstance();
            methodFault.setMessage(msg == null ? clazz.getName() : msg);
            // The underlying throwable is unpacked recursively and stored in its converted form. A
            // null underlying throwable leaves the fault cause null.
            methodFault.setFaultCause(unpackFault(underlyingFault));
        }
        catch (InstantiationException instEx) {
            log.error("Cannot instantiate Exception type " + clazz.getName(), instEx);
        }
        catch (IllegalAccessException accessEx) {
            log.error("Illegal access while creating Exception for type " +
                    clazz.getName(), accessEx);
        }
        return methodFault;
    }

    public static <T extends RuntimeFault> T newRuntimeFault(final Class<T> clazz, String msg, Throwable underlyingFault) {
        if (clazz == null) {
            throw new IllegalArgumentException("The type of the creaeted Exception cannot be null.");
        }
        T runtimeFault = null;
        try {
            // Mirrors newMethodFault for RuntimeFault types, including the null return when
            // instantiation fails.
            runtimeFault = clazz.newInstance();
            runtimeFault.setMessage(msg == null ? clazz.getName() : msg);
            runtimeFault.setFaultCause(unpackFault(underlyingFault));
        }
        catch (InstantiationException instEx) {
            log.error("Cannot instantiate Exception type " + clazz.getName(), instEx);
        }
        catch (IllegalAccessException accessEx) {
            log.error("Illegal access while creating Exception for type " +
                    clazz.getName(), accessEx);
        }
        return runtimeFault;
    }

    /**
     * Sets the class name as the message of a {@link MethodFault} or {@link RuntimeFault}
     * that has no message.
     */
    public static void checkAndSetDefaultMessage(Exception resultException) {
        // Only a null message is replaced; an empty string is kept. Exceptions that are neither
        // fault type are left untouched.
        if (resultException != null && resultException.getMessage() == null) {
            if (resultException instanceof MethodFault) {
                MethodFault methodFault = (MethodFault) resultException;
                methodFault.setMessage(methodFault.getClass().getName());
            } else if (resultException instanceof RuntimeFault) {
                RuntimeFault runtimeFault = (RuntimeFault) resultException;
                runtimeFault.setMessage(runtimeFault.getClass().getName());
            }
        }
    }

    /**
     * @param ex a given fault
     * @return <code>true</code> if the class of given fault belongs to com.vmware.vim.binding.vmodl.fault,
     *         com.vmware.vim.binding.vim.fault or com.vmware.vim.binding.hmsdrs.fault package or any of
     *         their sub-packages
     */
    public static boolean isBaseVimOrVmodlOrHmsdrsFault(Exception ex) {
        // Non-fault exceptions return false before the package name is read.
        if (!(ex instanceof MethodFault) && !(ex instanceof RuntimeFault)) {
            return false;
        }
        String packageName = ex.getClass().getPackage().getName();
        return samePackagePrefix(packageName, "com.vmware.vim.binding.vmodl.fault")
                || samePackagePrefix(packageName, "com.vmware.vim.binding.vim.fault")
                || samePackagePrefix(packageName, "com.vmware.vim.binding.hmsdrs.fault");
    }

    private static boolean samePackagePrefix(String packageName1, String packageName2) {
        // Appending a dot to both names makes the test match whole package segments.
        // "com.vmware.vim.binding.vim.fault.x" matches the prefix
        // "com.vmware.vim.binding.vim.fault", but "com.vmware.vim.binding.vim.faults" does not.
        return (packageName1 + ".").startsWith(packageName2 + ".");
    }

    public static RuntimeFault convertToRuntimeFault(Exception exception) {
        // For ordinary exceptions this already yields an HmsRuntimeFault. A vmodl MethodFault, or
        // a special-case fault such as InvalidState, can come back unchanged and is then wrapped
        // below.
        Exception unpackedFault = unpackRuntimeFault(exception);
        if (unpackedFault instanceof RuntimeFault) {
            return (RuntimeFault) unpackedFault;
        }
        // The wrapper's message comes from the original exception, falling back to its class name.
        // For a null exception the message stays null, and newRuntimeFault substitutes the
        // HmsRuntimeFault class name.
        String msg = null;
        if (exception != null) {
            msg = exception.getMessage();
        }
        if (StringUtil.isEmptyOrNull(msg) && exception != null) {
            msg = exception.getClass().getName();
        }
        return newHmsRuntimeFault(msg, unpackedFault);
    }
}
