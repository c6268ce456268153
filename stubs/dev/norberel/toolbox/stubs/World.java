package dev.norberel.toolbox.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The stand-in world (not the real internet): start() installs the host map (Hosts) and starts every
 * stand-in server of stubs/ on its loopback port; world.properties holds their settings.
 */
public final class World {
    private static final Properties SET = new Properties();
    // keys of System properties, the one place that all class loaders of this JVM share
    private static final String OWNER = "stubs.world.owner", SERVERS = "stubs.world.servers";
    private static final List<HttpServer> servers = new ArrayList<>();

    static {
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/world.properties"), StandardCharsets.UTF_8)) {
            SET.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("stubs/world.properties", e);
        }
    }

    private World() {}

    /**
     * Starts the stand-ins once. Robolectric loads stubs/ anew in each sandbox (class loader): a call
     * from another sandbox stops the servers of the one before and starts its own, so that the servers
     * that answer always share the state that the calling test sees; each sandbox keeps its state.
     */
    public static void start() {
        Properties sys = System.getProperties();
        synchronized (sys) {
            if (sys.get(OWNER) == World.class) return;
            Object before = sys.get(SERVERS);
            if (before != null) for (Object s : (List<?>) before) ((HttpServer) s).stop(0);
            servers.clear();
            Hosts.install();
            AppServer.start();
            Site.start();
            OuterSites.start();
            YktServer.start();
            sys.put(OWNER, World.class);
            sys.put(SERVERS, servers);
        }
    }

    /** Stops the servers that start() serves: the network is gone until the next start(), which keeps their state. */
    public static void stop() {
        Properties sys = System.getProperties();
        synchronized (sys) {
            for (HttpServer s : servers) s.stop(0);
            servers.clear();
            sys.remove(OWNER);
            sys.remove(SERVERS);
        }
    }

    /** A setting of world.properties, or null. */
    public static String setting(String key) {
        return SET.getProperty(key);
    }

    /** Serves every path of host (its port from hosts.properties) with h; a port held by another process is left to it. */
    public static void serve(String host, HttpHandler h) {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Hosts.port(host)), 0);
            s.createContext("/", h);
            s.start();
            servers.add(s);
        } catch (BindException e) {
            System.err.println("stubs: port " + Hosts.port(host) + " of " + host + " is taken, its server there answers");
        } catch (IOException e) {
            throw new IllegalStateException(host, e);
        }
    }

    /** The request body as text. */
    public static String text(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sends a whole reply with its Content-Length. */
    public static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
