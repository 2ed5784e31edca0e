/*
 * Defines how property values for managed objects are read from a retrieval result. getProperty
 * reports a failed read as a PcResultException that carries the moRef and the underlying cause.
 * tryGetProperty catches that exception and passes the cause to a caller-supplied handler. The
 * handler either returns null, so null is returned, or returns a RuntimeException, which is
 * thrown. Every exception message is built with MessageFormat from the moRef and, where relevant,
 * the property name.
 */
package com.vmware.hms.o11n.util.pcutil;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.function.Function;

public interface PcResult {
    public class PcResultException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public final ManagedObjectReference moRef;

        public PcResultException(ManagedObjectReference moRef, Throwable cause) {
            // moRef.toString() is called before MessageFormat runs, so a null moRef fails here
            // with a NullPointerException. The three-argument constructor instead passes moRef to
            // MessageFormat directly.
            super(
                MessageFormat.format(
                    "Unable to retrieve properties for {0}",
                    moRef.toString()),
                cause);

            this.moRef = moRef;
        }

        public PcResultException(ManagedObjectReference moRef, String property, Throwable cause) {
            // In MessageFormat a doubled quote prints one literal quote. For property "name" the
            // message reads: Unable to get property 'name' for, followed by the moRef.
            super(
                MessageFormat.format(
                    "Unable to get property ''{0}'' for {1}",
                    property,
                    moRef),
                cause);

            this.moRef = moRef;
        }
    }

    public class UnknownPropertyException extends RuntimeException {
    public final ManagedObjectReference moRef;
    public final String property;

        public UnknownPropertyException(ManagedObjectReference moRef, String property) {
            super(
                MessageFormat.format(
                    "Unknown property ''{0}'' for {1}",
                    property,
                    moRef));

            this.moRef = moRef;
            this.property = property;
        }
    }

    Collection<ManagedObjectReference> getMoRefs();

    Exception getErrorForGuid(String guid);

    /**
     * Returns the value of the specified property, throwing a {@link PcResultException} if it could not be retrieved.
     */
    <T> T getProperty(
        ManagedObjectReference moRef,
        String propName)
        throws PcResultException;

    /**
     * This method returns the following values:
     *
     * <ul>
     *     <li>the value of the specified property, if it could be retrieved</li>
     *     <li>{@code null}, if retrieval failed AND errorHandler returns {@code null}</li>
     * </ul>
     *
     * In case of an exception during retrieval:
     *
     * <ul>
     *     <li>Apply the given function to the cause of the exception. Typically this will either return {@code null} or
     *         a RuntimeException. The returned RuntimeException will be thrown by the current method.</li>
     *     <li>If the function returned {@code null}, return {@code null} (as described above).</li>
     * </ul>
     *
     * @param moRef the ManagedObjectReference to read the property for
     * @param propName the name of the property to read
     * @param errorHandler the function to apply on the exception, e.g. {@code throwableCause -> null}
     * @return the value of the specified property
     */
    default <T> T tryGetProperty(
        ManagedObjectReference moRef,
        String propName,
        Function<Throwable, RuntimeException> errorHandler) {

        // Only PcResultException is caught here. Any other exception from getProperty, such as
        // UnknownPropertyException, passes through without reaching the handler.
        try {
            return getProperty(moRef, propName);
        } catch (PcResult.PcResultException e) {
            // The handler receives the underlying cause, not the PcResultException, so it cannot
            // read the moRef from the exception. It can only use whatever it captured itself.
            RuntimeException error = errorHandler.apply(e.getCause());
            if (error == null) {
                return null;
            } else {
                throw error;
            }
        }
    }

    default <T> T tryGetProperty(
        ManagedObjectReference moRef,
        String propName) {

        // The handler always returns null, so any failed read becomes null. A null result can
        // therefore mean either a stored null value or a failed read.
        return tryGetProperty(moRef, propName, e -> null);
    }
}
