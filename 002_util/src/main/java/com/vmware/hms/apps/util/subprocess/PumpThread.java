/*
 * Copies one stream of a child process into a buffer on its own thread until the stream ends. A
 * failure while copying is kept and thrown again by rethrow, which first waits for the copy to end.
 */
package com.vmware.hms.apps.util.subprocess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PumpThread extends Thread {
   private final InputStream in;
   private final OutputStream out;
   private volatile IOException failure;

   public PumpThread(InputStream in, OutputStream out) {
      this.in = in;
      this.out = out;
      setDaemon(true);
   }

   @Override
   public void run() {
      byte[] buf = new byte[8192];
      try {
         int n;
         while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
         }
      } catch (IOException e) {
         failure = e;
      }
   }

   public void rethrow() throws IOException, InterruptedException {
      join();
      if (failure != null) {
         throw failure;
      }
   }
}
