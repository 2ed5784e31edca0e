/* Stand-in for the helper library's error stream that feeds a logger: a PrintStream that collects
 * what is written to it and logs every completed line at error level. */
package com.vmware.jvsl.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

public class LoggingErrorStream extends PrintStream {

   public LoggingErrorStream(final Logger log) {
      super(new LineLogger(log), true);
   }

   private static final class LineLogger extends OutputStream {
      private final Logger log;
      private final ByteArrayOutputStream line = new ByteArrayOutputStream();

      LineLogger(Logger log) {
         this.log = log;
      }

      @Override
      public synchronized void write(int b) {
         if (b == '\n') {
            flushLine();
         } else if (b != '\r') {
            line.write(b);
         }
      }

      @Override
      public synchronized void flush() {
         // A partial line stays buffered until its end arrives.
      }

      @Override
      public synchronized void close() {
         flushLine();
      }

      private void flushLine() {
         if (line.size() > 0) {
            log.error(new String(line.toByteArray(), StandardCharsets.UTF_8));
            line.reset();
         }
      }
   }
}
