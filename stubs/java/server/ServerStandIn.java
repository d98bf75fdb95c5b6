// Stand-in for the app's servers (they command other machines and can't be had here): the version
// file, the router and the relay that passes messages between the phone and the desktop app. A
// person plays the desktop side: each line typed on standard input goes to the phone as one
// message, and each message from the phone is printed.
package server;

import com.io.crash.nineoutoften.Message;
import com.io.crash.nineoutoften.NetworkHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {
    public static final int HTTPS_PORT = 443, LOCAL_ROUTER_PORT = 8888, RELAY_PORT = 27890;
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|b:([-0-9,]+)|(-?\\d+)|(\\S+)");

    /** The latest app version the version file names; null serves no version file. */
    public volatile String latestVersion;
    private final Set<String> desktopIds;
    private final List<String> received = new ArrayList<>();
    private Socket phone;

    public ServerStandIn(String latestVersion, String... desktopIds) {
        this.latestVersion = latestVersion;
        this.desktopIds = new HashSet<>(Arrays.asList(desktopIds));
    }

    /** Usage: ServerStandIn LATEST_VERSION DESKTOP_ID [DESKTOP_ID ...] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ServerStandIn LATEST_VERSION DESKTOP_ID [DESKTOP_ID ...]");
            System.exit(2);
        }
        ServerStandIn standIn = new ServerStandIn(args[0], Arrays.copyOfRange(args, 1, args.length));
        standIn.start(System.getProperty("standin.keystore", "stubs/server.p12"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) standIn.sendLine(line);
        }
    }

    /** Serves the version file and router over https and plain http, and the relay, on loopback. */
    public void start(String keyStorePath) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/android/Updates.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String version = latestVersion;
                if (version == null) answer(exchange, 404, "{}");
                else answer(exchange, 200, "{\"version\": \"" + version + "\"}");
            }
        });
        https.createContext("/router/", new RouterHandler());
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, LOCAL_ROUTER_PORT), 0);
        http.createContext("/", new RouterHandler());
        http.start();

        final ServerSocket relay = new ServerSocket();
        relay.setReuseAddress(true);
        relay.bind(new InetSocketAddress(loopback, RELAY_PORT));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = relay.accept();
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        log("stand-in: version file, router and relay on " + loopback.getHostAddress());
    }

    private class RouterHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String query = exchange.getRequestURI().getQuery();
            Matcher pvn = Pattern.compile("(?:^|&)PVN=(\\d+)").matcher(query == null ? "" : query);
            if (pvn.find() && Integer.parseInt(pvn.group(1)) == NetworkHandler.MESSAGE_PROTOCOL_VERSION) {
                answer(exchange, 200, "{\"status\":1,\"hostname\":\"localhost\",\"port\":" + RELAY_PORT + "}");
            } else {
                answer(exchange, 200, "{\"status\":0,\"message\":\"The server speaks protocol version "
                        + NetworkHandler.MESSAGE_PROTOCOL_VERSION + "; please update the app.\"}");
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Verifies a phone, then prints each message it sends until it goes. */
    private void serve(Socket socket) {
        try {
            Message verify = Message.parseMessage(socket.getInputStream());
            String id = (String) verify.getArg(1);
            synchronized (this) {
                if (phone != null) phone.close();
                phone = socket;
            }
            record("verify " + describe(verify));
            if (desktopIds.contains(id)) {
                send(new Message(0, 1, "Connected to the server."));
                send(new Message(1));
            } else {
                send(new Message(0, 0, "No desktop app with the ID " + id + " is connected."));
            }
            while (true) {
                record(describe(Message.parseMessage(socket.getInputStream())));
            }
        } catch (Exception e) {
            log("phone: gone (" + e.getClass().getSimpleName() + ")");
        }
    }

    private void record(String line) {
        synchronized (received) {
            received.add(line);
            received.notifyAll();
        }
        log("phone: " + line);
    }

    /**
     * Sends one typed line to the phone: whole numbers as ints, "quoted text" as strings and a
     * list marked b: (b:3,12) as bytes; the first value is the message type.
     */
    public void sendLine(String line) throws IOException {
        Message m = new Message();
        Matcher token = TOKEN.matcher(line);
        while (token.find()) {
            if (token.group(1) != null) m.writeString(token.group(1));
            else if (token.group(2) != null) {
                String[] parts = token.group(2).split(",");
                byte[] bytes = new byte[parts.length];
                for (int i = 0; i < parts.length; i++) bytes[i] = (byte) Integer.parseInt(parts[i]);
                m.writeBytes(bytes);
            } else if (token.group(3) != null) m.writeInt(Integer.parseInt(token.group(3)));
            else throw new IOException("not a value: " + token.group(4) + " (use 12, \"text\" or b:1,2)");
        }
        if (m.getArgsLen() == 0 || !(m.getArg(0) instanceof Integer)) throw new IOException("a message starts with its type");
        send(m);
    }

    public synchronized void send(Message m) throws IOException {
        if (phone == null) throw new IOException("no phone is connected");
        OutputStream out = phone.getOutputStream();
        out.write(m.toBytes());
        out.flush();
    }

    /** Waits up to timeoutMillis for the next message (or verify) the phone sends, decoded; null if none came. */
    public String nextReceived(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (received.isEmpty() && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return received.isEmpty() ? null : received.remove(0);
        }
    }

    public static String describe(Message m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getArgsLen(); i++) {
            Object arg = m.getArg(i);
            if (sb.length() > 0) sb.append(' ');
            if (arg instanceof String) sb.append('"').append(arg).append('"');
            else if (arg instanceof byte[]) {
                StringBuilder bytes = new StringBuilder();
                for (byte b : (byte[]) arg) bytes.append(bytes.length() > 0 ? "," : "b:").append(b);
                sb.append(bytes);
            } else sb.append(arg);
        }
        return sb.toString();
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
