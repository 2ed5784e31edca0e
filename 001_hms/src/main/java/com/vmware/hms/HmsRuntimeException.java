/*
 * An unchecked exception type for HMS code, with constructors that pass straight through to
 * RuntimeException. It adds no fields or behaviour of its own.
 */
package com.vmware.hms;

/**
 * There are some places where allowed to use NPE or more or less specific
 * exceptions.
 */
public class HmsRuntimeException extends RuntimeException {

   /**
    * Fixed serialization version, so a serialized instance stays readable while this class keeps
    * the same shape.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Constructs a new runtime exception with {@code null} as its detail
    * message. The cause is not initialized, and may subsequently be initialized
    * by a call to {@link #initCause}.
    */
   public HmsRuntimeException() {
      // Leaves both message and cause null.
      super();
   }

   /**
    * Constructs a new runtime exception with the specified detail message. The
    * cause is not initialized, and may subsequently be initialized by a call to
    * {@link #initCause}.
    *
    * @param message the description of the exception that occurred
    * @see #getMessage()
    */
   public HmsRuntimeException(String message) {
      // Cause stays null here and can still be set once through initCause.
      super(message);
   }

   /**
    * Constructs a new runtime exception with the specified detail message and
    * cause. Note that the detail message associated with {@code cause} is
    * <i>not</i> automatically incorporated into this runtime exception's detail
    * message.
    * 
    * @param message the description of the exception that occurred
    * @param cause the cause (which is saved for later retrieval by the
    *           {@link #getCause()} method)
    * @see #getMessage()
    * @see #getCause()
    */
   public HmsRuntimeException(String message, Throwable cause) {
      // Use this form when wrapping a lower-level failure and keeping a custom message.
      super(message, cause);
   }

   /**
    * Constructs a new runtime exception with the specified cause and a detail
    * message of {@code (cause==null ? null : cause.toString())}
    * (which typically contains the class and detail message of {@code cause}).
    * This constructor is useful for runtime exceptions that are little more
    * than wrappers for other throwables.
    * 
    * @param cause the cause (which is saved for later retrieval by the
    *           {@link #getCause()} method)
    * @see #getCause()
    */
   public HmsRuntimeException(Throwable cause) {
      // The message comes from cause.toString() when cause is non-null.
      super(cause);
   }

}
