/*
 * Stand-in for the local port daemon, which can't be had here: it listens on
 * localhost:49793 and hands out the ports of a range, speaking the protocol
 * of se.elnolia.security.portc (Request, Reply, PortProtocol). A request is
 * length|type|id|payload, the length counting what follows its '|'.
 */
package portd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * The port daemon stand-in. Start it with {@link #main(String[])}, or in a
 * test with the constructor and {@link #close()}.
 */
public class PortDaemonStandIn implements Runnable {

    /** The port that PortResourceClient connects to. */
    public static final int PORT = 49793;

    // the codes of PortProtocol
    private static final int REQUEST_PORT = 100;
    private static final int REQUEST_PORT_REPLY = 101;
    private static final int REQUEST_PORT_RELEASE = 102;
    private static final int REQUEST_PORT_RELEASE_REPLY = 103;
    private static final int FATAL_ERROR = 199;
    private static final int SUCCESS = 0;
    private static final int PROTOCOL_ERROR = 1;
    private static final int NO_PORTS_AVAILABLE = 2;
    private static final int UNKNOWN_PORT = 3;
    private static final int UNALLOCATED_PORT = 4;

    private final int first;

    private final int last;

    private final Set<Integer> allocated = new HashSet<>();

    private final ServerSocket serverSocket;

    private final Thread thread;

    /**
     * Listens on localhost:49793 and serves in a thread of its own.
     * @param first the lowest port of the range
     * @param last the highest port of the range
     */
    public PortDaemonStandIn(int first, int last) throws IOException {
        this.first = first;
        this.last = last;
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("localhost"));
        thread = new Thread(this, "port daemon stand-in");
        thread.start();
    }

    /**
     * Stops listening, and waits until the last accept has returned.
     */
    public void close() throws IOException, InterruptedException {
        serverSocket.close();
        thread.join();
    }

    /**
     * Answers one request a connection until closed.
     */
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                String reply = answer(new DataInputStream(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                // each reply in one write
                out.write(reply.getBytes());
                out.flush();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized String answer(DataInputStream in) throws IOException {
        StringBuilder length = new StringBuilder();
        for (int c = in.read(); c != '|'; c = in.read()) {
            if (c < '0' || c > '9' || length.length() > 9) {
                return reply(FATAL_ERROR, 0, "" + PROTOCOL_ERROR);
            }
            length.append((char) c);
        }
        byte[] body = new byte[Integer.parseInt(length.toString())];
        in.readFully(body);
        String[] fields = new String(body).split("\\|", -1);
        try {
            int type = Integer.parseInt(fields[0]);
            int id = Integer.parseInt(fields[1]);
            if (type == REQUEST_PORT && fields.length == 3) {
                for (int port = first; port <= last; port++) {
                    if (allocated.add(port)) {
                        return reply(REQUEST_PORT_REPLY, id, port + "|" + SUCCESS);
                    }
                }
                return reply(REQUEST_PORT_REPLY, id, "-1|" + NO_PORTS_AVAILABLE);
            }
            if (type == REQUEST_PORT_RELEASE && fields.length == 3) {
                int port = Integer.parseInt(fields[2]);
                int error = (port < first || port > last) ? UNKNOWN_PORT
                    : (allocated.remove(port) ? SUCCESS : UNALLOCATED_PORT);
                return reply(REQUEST_PORT_RELEASE_REPLY, id, "" + error);
            }
        } catch (RuntimeException e) {
            // not a number, or too few fields: a protocol error
        }
        return reply(FATAL_ERROR, 0, "" + PROTOCOL_ERROR);
    }

    private static String reply(int type, int id, String fields) {
        String body = type + "|" + id + "|" + fields;
        return body.length() + "|" + body;
    }

    /**
     * Starts the stand-in.
     * @param args [first port (50000)] [last port (50009)]
     */
    public static void main(String[] args) throws IOException {
        int first = args.length > 0 ? Integer.parseInt(args[0]) : 50000;
        int last = args.length > 1 ? Integer.parseInt(args[1]) : 50009;
        new PortDaemonStandIn(first, last);
        System.out.println("Port daemon stand-in listening on localhost:" + PORT + ", ports " + first + "-" + last);
    }
}
