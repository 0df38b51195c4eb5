/*
 * Reads lines from standard input in a loop and sends each one as a single UDP datagram from a
 * fresh socket, then prints the text of the one reply datagram; a line of exactly ## ends the
 * loop.
 */
package org.jeecg.modules.system.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Scanner;

/**
 * Sends each typed line to the UDP server set by -Dudp.server.host / -Dudp.server.port
 * (this machine by default) and prints its reply.
 */
class UDPClient {

    private DatagramSocket client;

    public static void main(String[] args) {
        UDPClient client = new UDPClient();
        Scanner scanner = new Scanner(System.in);
        while (true) {
            String msg = scanner.nextLine();
            if ("##".equals(msg)) {
                break;
            }
            // The host and port properties are read again for every message, and a failed exchange
            // prints an empty line because sendAndReceive then returns an empty string.
            System.out.println(client.sendAndReceive(System.getProperty("udp.server.host", "127.0.0.1"), Integer.getInteger("udp.server.port", 10102), msg));
        }
    }

    /**
     * Opens a new socket on an ephemeral port for each call and closes it in finally, so the
     * client field holds a socket only during one exchange.
     */
    private String sendAndReceive(String ip, int port, String msg) {
        String responseMsg = "";
        try {
            client = new DatagramSocket();
            //发送的数据字节
            byte[] sendBytes = msg.getBytes();
            //服务器地址
            InetAddress address = InetAddress.getByName(ip);
            //构造数据包对象,传递发送内容地址端口
            DatagramPacket sendPacket = new DatagramPacket(sendBytes, sendBytes.length, address, port);
            //发送
            try {
                client.send(sendPacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //接收
            byte[] responseBytes = new byte[1045];
            // A reply longer than the 1045-byte buffer is cut to that length, because a datagram's
            // excess bytes are discarded on receive.
            DatagramPacket responsePacket = new DatagramPacket(responseBytes, responseBytes.length);
            try {
                client.receive(responsePacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Decodes only the received length with the platform default charset, the same charset
            // getBytes used on the send side.
            responseMsg = new String(responsePacket.getData(), 0, responsePacket.getLength());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.close();
                client = null;
            }
        }
        return responseMsg;
    }

}
