// Stand-in for the app's cloud servers: one small HTTP server on 127.0.0.1 with its state in
// memory. Each server that the app calls is an Api below, reached as /<host>/<path> once
// app.metadata.ServerOverride points the app here (use()).
package standin;

import app.metadata.ServerOverride;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer implements Closeable {
    public final VersionApi versions = new VersionApi();
    public final RoomApi rooms = new RoomApi();
    public final PeerApi peers = new PeerApi(rooms);
    public final AuthApi auth = new AuthApi();
    public final Core2Api core = new Core2Api(auth);
    public final SupportApi support = new SupportApi();
    public final AlbumApi album = new AlbumApi(auth, core);

    /** "METHOD /host/path?query" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Map<String, Api> apis = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer http;

    public StandInServer() throws IOException {
        this(0);
    }

    public StandInServer(int port) throws IOException {
        register(versions);
        register(peers);
        register(rooms);
        register(auth);
        register(core);
        register(support);
        register(album);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        http.start();
        core.setAddress(address());
        album.setAddress(address());
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Points the app's servers at this one. */
    public StandInServer use() {
        System.setProperty(ServerOverride.PROPERTY, address());
        return this;
    }

    private void register(Api api) {
        for (String host : api.hosts()) {
            apis.put(host, api);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String full = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + full + (query == null ? "" : "?" + query));
        int slash = full.indexOf('/', 1);
        String host = slash < 0 ? full.substring(1) : full.substring(1, slash);
        Api api = apis.get(host);
        Response response;
        try {
            Request request = new Request(exchange, slash < 0 ? "/" : full.substring(slash));
            response = api == null ? null : api.handle(request);
            if (response == null) {
                response = Response.error(404, "no such endpoint: " + exchange.getRequestMethod() + " " + full);
            }
        } catch (Exception e) {
            response = Response.error(500, String.valueOf(e));
        }
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        rooms.close();
        executor.shutdownNow();
        if (address().equals(System.getProperty(ServerOverride.PROPERTY))) {
            System.clearProperty(ServerOverride.PROPERTY);
        }
    }
}
