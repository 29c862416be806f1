/*
 * Sends one NetBIOS node-status query over UDP to a host and reads a 16-byte name out of the
 * reply. queryName builds the fixed 50-byte request with buildQueryPacket, sends it from a fresh
 * socket with sendPacket, waits up to the timeout in receivePacket, then cuts the name out with
 * parseName. The socket is closed whatever the outcome. Each reply is written into the buffer
 * field, which every call on the instance reuses.
 */
package com.jaltero.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class NetBiosNameQuery {

    private String host;
    /**
     * Destination UDP port; 137 is the well-known NetBIOS name service port.
     */
    private int port = 137;
    /**
     * Receive timeout in milliseconds, applied with setSoTimeout before sending.
     */
    private int timeout = 1000;
    private byte[] buffer = new byte[1024];

    public NetBiosNameQuery(String host) {
    	this.host = host;
    }

    private String parseName(byte[] nameData) {
        // getData returns the whole 1024-byte buffer, not just the received length, so this always
        // reads offsets 57 to 72 whatever the reply's size, decoded with the platform default
        // charset.
        return new String(nameData, 57, 16);
    }

    protected final DatagramPacket receivePacket(DatagramSocket socket) throws IOException {
        // The packet wraps the buffer field, and receive blocks until a datagram arrives or the
        // socket timeout throws SocketTimeoutException.
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return packet;
    }

    protected final DatagramPacket sendPacket(DatagramSocket socket, byte[] queryPacket) throws IOException {
        // The host is resolved on every send; an UnknownHostException is an IOException and
        // propagates out of queryName.
        DatagramPacket packet = new DatagramPacket(queryPacket, queryPacket.length, InetAddress.getByName(host), port);
        socket.send(packet);
        return packet;
    }

    protected byte[] buildQueryPacket() {
        // Byte 12 holds 0x20, the 32-byte name length, which matches the name bytes written at
        // offsets 13 to 44.
        byte[] packet = new byte[50];

        // Transaction ID
        packet[0] = 0x00;
        packet[1] = 0x00;
        // flags
        packet[2] = 0x00;
        packet[3] = 0x10;
        // Questions
        packet[4] = 0x00;
        packet[5] = 0x01;
        // Answer (ARR) RRs
        packet[6] = 0x00;
        packet[7] = 0x00;
        // Authority RRs
        packet[8] = 0x00;
        packet[9] = 0x00;
        // Additional RRs
        packet[10] = 0x00;
        packet[11] = 0x00;
        // name length
        packet[12] = 0x20;
        // query name "CK" followed by 30 'A'
        packet[13] = 0x43;
        packet[14] = 0x4b;
        // Fills offsets 15 to 44 inclusive, 30 bytes, so together with offsets 13 and 14 the name
        // is exactly 32 bytes long.
        for (int i=15 ; i<=44 ; i++) {
            packet[i] = 0x41;
        }
        // Name Terminator
        packet[45] = 0x00;
        // Question Type = NBSTAT (33)
        packet[46] = 0x00;
        packet[47] = 0x21;
        // Question Class = IN (1)
        packet[48] = 0x00;
        packet[49] = 0x01;

        return packet;
    }

    public final String queryName() throws IOException {
        byte[] queryPacket = buildQueryPacket();
        // A host without a NetBIOS responder never answers: after the timeout the name is null.
        DatagramSocket socket = new DatagramSocket();
        String hostName = null;
        try {
            // The timeout must be set before receiving, or receive would wait indefinitely on a
            // silent host.
            socket.setSoTimeout(timeout);
            sendPacket(socket, queryPacket);
            // A timeout is caught below and leaves hostName null; any other IOException propagates
            // after finally has closed the socket.
            hostName = parseName(receivePacket(socket).getData());
        } catch (SocketTimeoutException e) {
        } finally {
            closeSocket(socket);
        }
        return hostName;
    }

    /**
     * Any exception from close is caught and printed, so closing never throws to the caller.
     */
    public final void closeSocket(DatagramSocket socket) {
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    

}
