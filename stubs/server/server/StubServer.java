/*
 * Stand-in of the app's server, which can't be had here: the organizer's expo list, the location
 * data server (update checks, customs items and data packs), accounts (logins, sessions, zones),
 * participants, leads, messaging, the news feeds and the login probe. It serves on
 * http://localhost:8090/ (the app's servhost and secservhost strings) and builds every reply from
 * the sample data in stubs/server/data (see Store and Packs). The feed and probe hosts that the app
 * names in its code reach it when the JVM uses it as its HTTP proxy (-Dhttp.proxyHost=localhost
 * -Dhttp.proxyPort=8090): a request for another host then arrives with its full URL.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=server.StubServer
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int PORT = 8090;
    private static StubServer running;

    public final Store store;
    public final Packs packs;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private StubServer(File data, int port) throws IOException {
        store = new Store(data);
        packs = new Packs(new File(data, "locations"));
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "stub-server-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server once per JVM, on the sample data of stubs/server/data. */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer(new File(System.getProperty("stub.data", "stubs/server/data")), PORT);
            } catch (IOException e) {
                throw new IllegalStateException("stub server could not start", e);
            }
        }
        return running;
    }

    /** Shuts the server down, as when it goes off-line; start() brings it back with fresh state. */
    public static synchronized void stop() {
        if (running != null) {
            try {
                running.socket.close();
            } catch (IOException e) {
                // already closed
            }
            running = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server on http://localhost:" + PORT + "/");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request and its parts. */
    static class Request {
        String method;
        String host;
        String path;
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        Map<String, String> cookies = new HashMap<>();

        String param(String name) {
            return params.get(name);
        }
    }

    /** One reply; headers may repeat (Set-Cookie). */
    static class Response {
        int status = 200;
        String type;
        byte[] body;
        List<String[]> headers = new ArrayList<>();

        Response(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        static Response json(Object json) {
            return new Response("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response status(int status, String text) {
            Response r = new Response("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            r.status = status;
            return r;
        }

        Response header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    private void serve(Socket s) {
        try (Socket client = s) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            Request req = read(in);
            Response res;
            try {
                res = route(req);
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = Response.status(500, String.valueOf(e));
            }
            write(client.getOutputStream(), res);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static Request read(InputStream in) throws IOException {
        Request req = new Request();
        String[] first = line(in).split(" ");
        if (first.length < 2) throw new IOException("bad request");
        req.method = first[0];
        String target = first[1];
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            req.host = target.substring(7, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            int c = h.indexOf(':');
            if (c > 0) req.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
        }
        if (req.host == null) req.host = req.headers.getOrDefault("host", "localhost");
        int q = target.indexOf('?');
        req.path = target.substring(1, q < 0 ? target.length() : q);
        if (q >= 0) parseForm(target.substring(q + 1), req.params);
        int length = Integer.parseInt(req.headers.getOrDefault("content-length", "0"));
        byte[] body = in.readNBytes(length);
        if (length > 0) parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        String cookie = req.headers.get("cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                int e = c.indexOf('=');
                if (e > 0) req.cookies.put(c.substring(0, e).trim(), c.substring(e + 1).trim());
            }
        }
        return req;
    }

    static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) {
                into.put(URLDecoder.decode(pair.substring(0, e), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void write(OutputStream out, Response res) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 " + res.status + (res.status == 200 ? " OK" : " Error") + "\r\n");
        h.append("Content-Type: ").append(res.type).append("\r\n");
        h.append("Content-Length: ").append(res.body.length).append("\r\n");
        h.append("Connection: close\r\n");
        for (String[] header : res.headers) {
            h.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        out.write(res.body);
        out.flush();
    }

    private Response route(Request req) {
        String[] p = req.path.split("/");
        if (req.host.startsWith("events.example") && p.length == 5 && p[0].equals("location") && p[2].equals("feeds")) {
            return new Response("application/rss+xml; charset=utf-8", store.rss(p[1], req.param("language")).getBytes(StandardCharsets.UTF_8));
        }
        if (req.host.startsWith("login.example") && req.path.equals("user_mgt/login")) {
            return store.probe(req);
        }
        switch (p[0]) {
            case "expos":
                if (p.length == 5 && p[2].equals("orgexpolist")) return Response.json(store.expoList(p[3], p[4]));
                break;
            case "pubfiles":
                if (p.length == 2) return store.pubfile(p[1]);
                break;
            case "update":
                return packs.route(p, req);
            case "auth":
            case "reg":
            case "leadgenapi":
            case "boxapi":
            case "tracked":
            case "reg_messaging":
                return store.route(p, req);
        }
        return Response.status(404, "no such call: " + req.path);
    }
}
