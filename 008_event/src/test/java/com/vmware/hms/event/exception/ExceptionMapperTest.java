/*
 * Checks that ExceptionMapper turns an exception into an ExceptionInfo and back, keeping its
 * class, message, cause and bean properties. CodedException provides both kinds of constructor and
 * two getter-setter pairs, one of which holds another exception.
 */
package com.vmware.hms.event.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ExceptionMapperTest {

   /**
    * Has a no-argument constructor, a message constructor and two bean properties: an int and a
    * nested exception.
    */
   public static class CodedException extends Exception {
      private static final long serialVersionUID = 1L;
      private int code;
      private Exception detail;

      public CodedException() {
      }

      public CodedException(String message) {
         super(message);
      }

      public int getCode() {
         return code;
      }

      public void setCode(int code) {
         this.code = code;
      }

      public Exception getDetail() {
         return detail;
      }

      public void setDetail(Exception detail) {
         this.detail = detail;
      }
   }

   @Test
   void exceptionSurvivesTheRoundTripThroughExceptionInfo() {
      CodedException original = new CodedException("disk full");
      original.setCode(28);
      original.setDetail(new IllegalArgumentException("datastore ds1"));
      original.initCause(new IllegalStateException("cause"));

      // The cause is mapped to its own ExceptionInfo, reached through getCause.
      ExceptionInfo info = ExceptionMapper.createExceptionInfo(original);
      assertEquals(CodedException.class.getName(), info.getTypeName());
      assertEquals("disk full", info.getMessage());
      assertEquals(IllegalStateException.class.getName(), info.getCause().getTypeName());

      Exception back = ExceptionMapper.createException(info);
      // The same class is rebuilt, not a generic exception type.
      assertSame(CodedException.class, back.getClass());
      CodedException coded = (CodedException) back;
      assertEquals("disk full", coded.getMessage());
      assertEquals(28, coded.getCode());
      // An exception held in a property comes back as an exception with its message.
      assertEquals("datastore ds1", coded.getDetail().getMessage());
      assertEquals("cause", coded.getCause().getMessage());
   }

   @Test
   void emptyPropertySetsBecomeNull() {
      // A plain RuntimeException has no extra properties and no cause, so all three come back null
      // rather than empty.
      ExceptionInfo info = ExceptionMapper.createExceptionInfo(new RuntimeException("plain"));
      assertNull(info.getProperties());
      assertNull(info.getFaultProperties());
      assertNull(info.getCause());
   }
}
