/*
 * Stand-in for the receipt printer on the network that rego.PrintLib.PortOperation.wifiOperation
 * prints to. It listens on 127.0.0.1 (an ephemeral port, port()) and serves one connection at a
 * time. A frame is 0x1f 0x00, a command and two argument bytes (stubs' cmdMake); a packet is the
 * header 0x1f 0x00 0x11 with its length and number (low byte first), the data and the bottom
 * frame 0x1f 0x00 0x16. Any other byte is print data. These frames are answered with 66 bytes
 * computed from the printer's state:
 *   0x13 n    packets taken: 0x0f 0x01 count (low byte first); n > 0 ends the page
 *   0x14      free memory: 0x0f 0x01 bytes (low byte first)
 *   0x15      status: 0x0f 0x01 0x00 with paper, 0x0f 0x01 0x01 without
 *   0x16      after a packet: 0x0f 0x01, 1 when taken (0 for no packet, one out of order, no
 *             paper, or more data than the free memory), then the free memory; packet 1 starts
 *             a page, any other must follow the last one taken, as a resumed page does
 *   0x19      escape: leaves the page; 0x0f 0x01 and the count
 *   0x1c      paper sensor: 0x12 with paper, 0x72 without
 * Data goes to the 2000-byte memory and is printed from there at 2000 bytes a second while there
 * is paper; printed() gives the bytes printed so far.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;

public class NetPrinterStandIn implements Closeable {
    private static final int MEMORY = 2000;
    private static final long NANOS_PER_BYTE = 500_000;

    public volatile boolean paper = true;
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final ArrayDeque<Byte> memory = new ArrayDeque<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private long headClock;
    private int taken;

    public NetPrinterStandIn() throws IOException {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
                } catch (IOException e) {
                    // connection ended or server closed
                }
            }
        }, "NetPrinterStandIn");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** The bytes printed so far. */
    public synchronized byte[] printed() {
        print();
        return printed.toByteArray();
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        for (int b; (b = in.read()) != -1; ) {
            int b2 = b == 0x1f ? in.readUnsignedByte() : -1;
            if (b2 != 0) {
                store(b);
                if (b2 > 0) {
                    store(b2);
                }
                continue;
            }
            int cmd = in.readUnsignedByte(), arg = in.readUnsignedByte() + in.readUnsignedByte() * 256;
            if (cmd == 0x11 || cmd == 0x16) {
                boolean ok = false;
                if (cmd == 0x11) {
                    int number = in.readUnsignedByte() + in.readUnsignedByte() * 256;
                    byte[] data = new byte[arg], bottom = new byte[5];
                    in.readFully(data);
                    in.readFully(bottom);
                    ok = bottom[0] == 0x1f && bottom[1] == 0 && bottom[2] == 0x16 && takePacket(number, data);
                }
                int free = free();
                reply(out, 0x0f, 1, ok ? 1 : 0, free, free >> 8);
            } else if (cmd == 0x13 || cmd == 0x19) {
                int count = taken();
                reply(out, 0x0f, 1, count, count >> 8);
            } else if (cmd == 0x14) {
                int free = free();
                reply(out, 0x0f, 1, free, free >> 8);
            } else if (cmd == 0x15) {
                reply(out, 0x0f, 1, paper ? 0 : 1);
            } else if (cmd == 0x1c) {
                reply(out, paper ? 0x12 : 0x72);
            }
        }
    }

    private synchronized boolean takePacket(int number, byte[] data) {
        if (number != 1 && number != taken + 1 || !paper || data.length > free()) {
            return false;
        }
        taken = number;
        for (byte d : data) {
            memory.add(d);
        }
        return true;
    }

    /** A byte of raw print data: waits for room in memory, as the printer's flow control would. */
    private synchronized void store(int b) {
        while (free() == 0) {
            try {
                wait(1);
            } catch (InterruptedException e) {
                return;
            }
        }
        memory.add((byte) b);
    }

    private synchronized int taken() {
        return taken;
    }

    private synchronized int free() {
        print();
        return MEMORY - memory.size();
    }

    /** Moves what the head has printed since the last call from memory to paper. */
    private synchronized void print() {
        long now = System.nanoTime();
        if (memory.isEmpty() || !paper) {
            headClock = now;
        }
        for (; !memory.isEmpty() && now - headClock >= NANOS_PER_BYTE; headClock += NANOS_PER_BYTE) {
            printed.write(memory.poll());
        }
    }

    private static void reply(OutputStream out, int... head) throws IOException {
        byte[] r = new byte[66];
        for (int i = 0; i < head.length; i++) {
            r[i] = (byte) head[i];
        }
        out.write(r);
        out.flush();
    }
}
