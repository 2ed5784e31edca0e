/* Stand-in for the session library's connection failure: which endpoint could not be reached and why. */
package com.vmware.jvsl.sessions.net;

public class ConnectionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final String address;
   private final int port;
   private final String errorDescription;

   public ConnectionException(String address, int port, String errorDescription, Throwable cause) {
      super("Cannot connect to " + address + ":" + port + ": " + errorDescription, cause);
      this.address = address;
      this.port = port;
      this.errorDescription = errorDescription;
   }

   public ConnectionException(String message, Throwable cause) {
      this(null, 0, message, cause);
   }

   public ConnectionException(String message) {
      this(null, 0, message, null);
   }

   public String getAddress() {
      return address;
   }

   public int getPort() {
      return port;
   }

   public String getErrorDescription() {
      return errorDescription;
   }
}
