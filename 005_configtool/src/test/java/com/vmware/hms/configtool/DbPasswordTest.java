package com.vmware.hms.configtool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration file holds the database password base64-encoded, and every reader of the tool
 * must connect with the plain password, decoded exactly once. The password used here is itself
 * base64 text ("SGVsbG8h", the encoding of "Hello!"), so decoding it twice would give a different
 * one. The database is a listener that speaks just enough of the PostgreSQL protocol to ask for the
 * password in clear text and keep it (the test clusters trust every local login, so a real server
 * would accept any password).
 */
public class DbPasswordTest {

   private static final String PASSWORD = "SGVsbG8h";

   @TempDir
   Path dir;

   private ServerSocket server;
   private final CompletableFuture<String> received = new CompletableFuture<>();
   private Path config;

   @BeforeEach
   public void setUp() throws Exception {
      server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      final Thread t = new Thread(this::serve, "password-catcher");
      t.setDaemon(true);
      t.start();
      config = ConfigToolTestSupport.writeConfig(dir,
            "jdbc:postgresql://127.0.0.1:" + server.getLocalPort() + "/hms", "hms", PASSWORD);
   }

   @AfterEach
   public void tearDown() throws Exception {
      server.close();
   }

   /** Keeps the first password a client sends, and refuses every login. */
   private void serve() {
      while (!server.isClosed()) {
         try (Socket s = server.accept()) {
            s.setSoTimeout(10000);
            final DataInputStream in = new DataInputStream(s.getInputStream());
            final DataOutputStream out = new DataOutputStream(s.getOutputStream());
            int length = in.readInt();
            int code = in.readInt();
            // SSL or GSS encryption request: "N" (not supported), then the startup message follows
            while (code == 80877103 || code == 80877104) {
               out.write('N');
               out.flush();
               length = in.readInt();
               code = in.readInt();
            }
            in.readFully(new byte[length - 8]);
            // AuthenticationCleartextPassword
            out.write('R');
            out.writeInt(8);
            out.writeInt(3);
            out.flush();
            in.readByte();
            final byte[] body = new byte[in.readInt() - 4];
            in.readFully(body);
            received.complete(new String(body, 0, body.length - 1, StandardCharsets.UTF_8));
            final byte[] error = "SFATAL\0C28P01\0Mpassword authentication failed\0\0".getBytes(StandardCharsets.UTF_8);
            out.write('E');
            out.writeInt(4 + error.length);
            out.write(error);
            out.flush();
         } catch (IOException e) {
            // closed, or a client that gave up: wait for the next one
         }
      }
   }

   private void tool(String... args) throws Exception {
      final Map<String, String> props = new LinkedHashMap<>();
      // one attempt per connection, so the refused login ends the command soon
      props.put("c3p0.acquireRetryAttempts", "1");
      final String[] all = new String[args.length + 2];
      System.arraycopy(args, 0, all, 0, args.length);
      all[args.length] = "-configfile";
      all[args.length + 1] = config.toString();
      ConfigToolTestSupport.runApp(dir, props, all);
   }

   @Test
   public void configConnectsWithThePasswordDecodedOnce() throws Exception {
      tool("-cmd", "config", "-localvcuuid", "7c6d2e38-6ad4-4f43-9d5b-0a3c5e1f2b11");

      assertEquals(PASSWORD, received.get(1, TimeUnit.SECONDS));
   }

   @Test
   public void createConnectsWithThePasswordDecodedOnce() throws Exception {
      tool("-cmd", "create");

      assertEquals(PASSWORD, received.get(1, TimeUnit.SECONDS));
   }
}
