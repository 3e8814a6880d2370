package se.elnolia.security.sls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.elnolia.security.login.LoginException;
import se.elnolia.security.login.LoginServices;
import se.elnolia.security.login.LoginServicesFactory;
import se.elnolia.security.login.login.SlsSupport;
import sls.SlsStandIn;

/**
 * Reading a node's SLS addresses and CORBA security through the node stand-in,
 * Python's http.server serving a folder.
 */
class NodeTest {

    private Process node;

    @TempDir
    File folder;

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String startNode(File files, int port) throws Exception {
        node = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
                                  "--directory", files.getPath()).redirectErrorStream(true)
            .redirectOutput(new File(folder, "node.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return "localhost:" + port;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("The node stand-in did not start");
    }

    @AfterEach
    void stopNode() {
        if (node != null) {
            node.destroy();
        }
    }

    private void write(String path, String content) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    @Test
    void loginTakesTheSlsUrlsFromTheNode() throws Exception {
        SlsStandIn sls = SlsSupport.startSls();
        System.clearProperty("se.elnolia.security.ssu.slsurls");
        System.setProperty("se.elnolia.security.ssu.credsdir", folder.getPath());
        System.setProperty("se.elnolia.security.ssu.autologin", "true");
        System.setProperty("se.elnolia.security.ssu.slsusername", "alice");
        System.setProperty("se.elnolia.security.ssu.slspassword", "secret");
        write("configuration/sls_address.cfg", SlsSupport.url(sls));
        String host = startNode(folder, freePort());
        LoginServices services = LoginServicesFactory.getLoginServices();

        services.login(host);
        assertEquals("alice", services.getLoggedInUser());
        services.logout();
        assertThrows(LoginException.class, () -> services.login("localhost:" + freePort()));
        sls.stop();
    }

    @Test
    void nodeIsSecureOnlyWhenCorbaSecurityIsOn() throws Exception {
        String secure = startNode(new File("stubs/node"), freePort());
        assertTrue(LoginServicesFactory.getLoginServices().isNodeSecure(secure));
        node.destroy();
        node.waitFor();
        assertFalse(LoginServicesFactory.getLoginServices().isNodeSecure(secure));

        String host = startNode(folder, freePort());
        write("cello/corbasecurity", "CorbaSecurity=OFF\n");
        assertFalse(LoginServicesFactory.getLoginServices().isNodeSecure(host));
        write("cello/corbasecurity", "Corba=ON\n");
        assertFalse(LoginServicesFactory.getLoginServices().isNodeSecure(host));
    }

    @Test
    void queryIsSentAndTheBodyComesWhole() throws Exception {
        // the JDK's server sends a body of no given length in chunks to an HTTP/1.1 request
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(String.valueOf(exchange.getRequestURI().getQuery()).getBytes());
            }
        });
        server.start();
        try {
            HttpClient client = new HttpClient("http://localhost:" + server.getAddress().getPort() + "/cfg?node=a");
            assertEquals("node=a", new String(client.getInputStream().readAllBytes()));
            client.close();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void mainPrintsTheResponse() throws Exception {
        startNode(new File("stubs/node"), 8080);
        Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                                          HttpClient.class.getName()).redirectErrorStream(true).start();
        String output = new String(main.getInputStream().readAllBytes());
        assertEquals(0, main.waitFor());
        assertTrue(output.contains("Response code: 200\nReason Phrase: OK\n"), output);
        Matcher lengths = Pattern.compile("Content length: (\\d+)\nRead (\\d+) additional bytes").matcher(output);
        assertTrue(lengths.find(), output);
        assertEquals(lengths.group(1), lengths.group(2));
    }
}
