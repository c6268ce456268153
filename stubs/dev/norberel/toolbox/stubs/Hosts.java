package dev.norberel.toolbox.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;

/**
 * Stand-in network (not the real internet): hosts.properties maps each host name that the app names
 * to a loopback port. install() sets, once per JVM, a URL handler so that an http or https URL of a
 * mapped host is opened as plain http on 127.0.0.1 and that port; other hosts go their usual way.
 */
public final class Hosts {
    private static final Properties MAP = new Properties();
    private static URL http0, https0;

    static {
        try (InputStream in = new FileInputStream(new File("stubs/hosts.properties"))) {
            MAP.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("stubs/hosts.properties", e);
        }
    }

    private Hosts() {}

    /** The loopback port of a mapped host, or -1. */
    public static int port(String host) {
        String p = MAP.getProperty(host == null ? "" : host.toLowerCase());
        return p == null ? -1 : Integer.parseInt(p.trim());
    }

    /** The loopback address that a URL of a mapped host reaches (unchanged for other hosts). */
    public static String local(String url) {
        try {
            URL u = new URL(url);
            int port = port(u.getHost());
            return port < 0 ? url : "http://127.0.0.1:" + port + u.getFile() + (u.getRef() == null ? "" : "#" + u.getRef());
        } catch (IOException e) {
            return url;
        }
    }

    public static synchronized void install() {
        if (http0 != null) return;
        try {
            http0 = new URL("http://127.0.0.1/");
            https0 = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) || "https".equals(p) ? new Handler() : null);
        } catch (Error alreadySet) {
            // set by this class in another class loader (another Robolectric sandbox) of this JVM
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Handler extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL u) throws IOException {
            String s = local(u.toExternalForm());
            // a URL made with a context of the same protocol takes the context's (JDK's own) handler
            return new URL(s.startsWith("https:") ? https0 : http0, s).openConnection();
        }
    }
}
