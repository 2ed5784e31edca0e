package com.vmware.hms.security;

/**
 * Generic HMS encryptor exception.
 * 
 */
public class HmsEncryptorException
   extends
      RuntimeException
{
   private static final long serialVersionUID = 1L;

   /**
    * Creates an encryptor exception.
    */
   public HmsEncryptorException()
   {
   }

   /**
    * Creates an encryptor exception with a given reason.
    * 
    * @param arg
    *           The reason for the exception.
    */
   public HmsEncryptorException(final String arg)
   {
      super(arg);
   }

   /**
    * Creates an encryptor exception with a given reason and an underlying exception.
    * 
    * @param reason
    *           The reason for the exception.
    * @param cause
    *           The underlying exception that caused this current exception to be thrown.
    */
   public HmsEncryptorException(final String reason, final Throwable cause)
   {
      super(reason, cause);
   }

   /**
    * Creates an encryptor exception with an underlying exception.
    * 
    * @param arg
    *           The underlying exception that caused this current exception to be thrown.
    */
   public HmsEncryptorException(final Throwable arg)
   {
      super(arg);
   }
}
