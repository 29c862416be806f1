package com.jaltero.samba;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * For tests: Debian's smbd on 127.0.0.1:445 (the port the app's scans and smb:// URLs use; tests run as root)
 * with a private config, a share "share" over a folder and one user, samba-dcerpcd for the share list (smbd
 * would start it with the system's config), and a NetBIOS name answerer on 127.0.0.1:137 standing in for
 * nmbd, which serves no loopback-only host.
 */
public final class Smbd {
    private final Process smbd;
    private final Process rpc;
    private final DatagramSocket nbstat;

    public Smbd(File share, final String name, String user, String password) throws Exception {
        // first, so that a port in use fails before any server starts
        nbstat = new DatagramSocket(new InetSocketAddress("127.0.0.1", 137));
        File dir = Files.createTempDirectory("smbd").toFile();
        String conf = new File(dir, "smb.conf").getPath();
        Files.write(new File(conf).toPath(), String.format("[global]\nnetbios name = %2$s\ninterfaces = 127.0.0.1\n"
                + "bind interfaces only = yes\nsmb ports = 445\ndisable netbios = yes\nrestrict anonymous = 2\n"
                + "rpc start on demand helpers = no\nload printers = no\ndisable spoolss = yes\nlog file = %1$s/log\n"
                + "private dir = %1$s\nstate directory = %1$s\nlock directory = %1$s\npid directory = %1$s\n"
                + "cache directory = %1$s\nncalrpc dir = %1$s/rpc\n[share]\npath = %3$s\nread only = no\n"
                + "force user = root\n", dir, name, share).getBytes());
        Process pdbedit = start("pdbedit", "-s", conf, "-a", "-u", user, "-t");
        OutputStream in = pdbedit.getOutputStream();
        in.write((password + "\n" + password + "\n").getBytes());
        in.close();
        pdbedit.waitFor();
        smbd = start("smbd", "-F", "-s", conf);
        rpc = start("/usr/libexec/samba/samba-dcerpcd", "--libexec-rpcds", "-F", "-s", conf);
        Thread answerer = new Thread(() -> {
            byte[] buf = new byte[576];
            try {
                while (true) {
                    DatagramPacket query = new DatagramPacket(buf, buf.length);
                    nbstat.receive(query);
                    // the query's header and name, then one answer: the name list of the node status reply
                    byte[] reply = Arrays.copyOf(Arrays.copyOf(buf, 50), 57 + 18 + 46);
                    reply[2] = (byte) 0x84;
                    reply[3] = reply[5] = 0;
                    reply[7] = reply[56] = 1;
                    reply[55] = 18 + 46 + 1;
                    System.arraycopy(String.format("%-15s ", name).getBytes(), 0, reply, 57, 16);
                    nbstat.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                }
            } catch (IOException closed) {
            }
        });
        answerer.setDaemon(true);
        answerer.start();
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", 445).close();
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    private static Process start(String... command) throws IOException {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    public void stop() throws InterruptedException {
        nbstat.close();
        smbd.destroy();
        rpc.destroy();
        smbd.waitFor();
        rpc.waitFor();
    }
}
