/* Stand-in host program (see HostStandIn): the VC's reverse-proxy HTTP port. It answers only HTTP
 * CONNECT to the VC's SDK tunnel ("sdkTunnel:8089"), which it joins to the program's own HTTPS port,
 * and TLS connections, which it passes to that port as they are (the server reaches its local VC at
 * the port the appliance's setup reads from the VC); any other request is refused. */
package com.vmware.vim.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TunnelProxy {
   private static final Logger log = LoggerFactory.getLogger(TunnelProxy.class);
   static final String SDK_TUNNEL = "sdkTunnel:8089";

   private final ServerSocket server;
   private final String host;
   private final IntSupplier httpsPort;

   TunnelProxy(String host, IntSupplier httpsPort) throws IOException {
      this.host = host;
      this.httpsPort = httpsPort;
      this.server = new ServerSocket(0, 50, InetAddress.getByName(host));
      Thread t = new Thread(this::accept, "standin-tunnel-proxy");
      t.setDaemon(true);
      t.start();
   }

   int getPort() {
      return server.getLocalPort();
   }

   void close() throws IOException {
      server.close();
   }

   private void accept() {
      while (!server.isClosed()) {
         try {
            Socket s = server.accept();
            Thread t = new Thread(() -> serve(s), "standin-tunnel");
            t.setDaemon(true);
            t.start();
         } catch (IOException e) {
            if (!server.isClosed()) {
               log.warn("Tunnel proxy accept failed", e);
            }
         }
      }
   }

   private void serve(Socket client) {
      try (Socket c = client) {
         PushbackInputStream in = new PushbackInputStream(c.getInputStream());
         OutputStream out = c.getOutputStream();
         int head = in.read();
         in.unread(head);
         if (head == 0x16) { // a TLS handshake
            join(c, in, null);
            return;
         }
         String request = readHead(in);
         String[] first = request.split("\r\n", 2)[0].split(" ");
         if (first.length < 2 || !"CONNECT".equalsIgnoreCase(first[0]) || !SDK_TUNNEL.equalsIgnoreCase(first[1])) {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
         }
         join(c, in, "HTTP/1.1 200 Connection established\r\n\r\n");
      } catch (Exception e) {
         log.debug("Tunnel ended: {}", e.toString());
      }
   }

   /** Joins the client (reading from in) to the HTTPS port, after answering it reply (if any). */
   private void join(Socket c, InputStream in, String reply) throws IOException, InterruptedException {
      try (Socket target = new Socket(host, httpsPort.getAsInt())) {
         if (reply != null) {
            c.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
         }
         InputStream fromTarget = target.getInputStream();
         Thread back = new Thread(() -> pipe(fromTarget, c), "standin-tunnel-back");
         back.setDaemon(true);
         back.start();
         pipe(in, target);
         back.join(1000);
      }
   }

   private static void pipe(InputStream in, Socket to) {
      byte[] buf = new byte[8192];
      try {
         OutputStream out = to.getOutputStream();
         int n;
         while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            out.flush();
         }
         to.shutdownOutput();
      } catch (IOException e) {
         // one side closed
      }
   }

   /** The request line and headers, up to the empty line. */
   private static String readHead(InputStream in) throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int state = 0;
      int c;
      while (state < 4 && (c = in.read()) >= 0) {
         b.write(c);
         state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1
               : (c == '\r' ? 1 : 0);
      }
      return new String(b.toByteArray(), StandardCharsets.US_ASCII);
   }
}
