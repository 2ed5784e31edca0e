/*
 * Sends text messages as single UDP datagrams to a listener on the loopback interface at a fixed
 * port. Each instance owns one socket, opened at construction and reused by every send call.
 */
package com.vmware.hms.gateway.telegraf;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Contains the logic for communicating with the Telegraf Agent on the same machine.
 */
public class TelegrafGateway {

   /**
    * The UDP port Telegraf is listening on.
    */
   public static final int TELEGRAF_UDP_PORT = 4343;

   private final DatagramSocket telegrafSocket;
   private final InetAddress telegrafAddress = InetAddress.getLoopbackAddress(); // 127.0.0.1

   public TelegrafGateway() {
      try {
         // The no-argument constructor binds to any free local port. A bind failure is rethrown
         // unchecked, so construction itself fails.
         telegrafSocket = new DatagramSocket();
      } catch (SocketException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Sends the message to the Telegraf local communication server.
    * @param message to send.
    *
    * @throws IOException if there is a problem with the UDP socket.
    */
   public void send(String message) throws IOException {
      // With UTF-8 encoding the datagram length counts bytes, not characters. UDP gives no
      // delivery confirmation, so a lost packet raises no error here.
      byte[] buffer = message.getBytes(StandardCharsets.UTF_8);
      DatagramPacket packet =
            new DatagramPacket(buffer, buffer.length, telegrafAddress, TELEGRAF_UDP_PORT);
      telegrafSocket.send(packet);
   }
}
