package cc.alnerex.net;

/**
 * The one setting that points every server the app talks to at a replacement on this machine:
 * the system property "alnerex.server", as host:port (for example 127.0.0.1:8080). The API hosts
 * and their fixed IPs, the QoS, update, download, image and push URLs then go to
 * http://host:port with their paths kept, and the UDP stats go to that host and port. Unset, the
 * app's own addresses stand.
 */
public final class ServerConfig {
    public static final String PROPERTY = "alnerex.server";

    private ServerConfig() {
    }

    /** The host:port of the replacement server, or null when the setting is unset. */
    public static String get() {
        String value = System.getProperty(PROPERTY);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    /** The URL with its scheme, host and port swapped for http://host:port when set. */
    public static String url(String url) {
        String server = get();
        if (server == null || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        String rest = scheme < 0 ? url : url.substring(scheme + 3);
        int slash = rest.indexOf('/');
        return "http://" + server + (slash < 0 ? "" : rest.substring(slash));
    }

    /** The host to reach in place of the given one (a name or an IP). */
    public static String host(String host) {
        String server = get();
        if (server == null) {
            return host;
        }
        int colon = server.lastIndexOf(':');
        return colon < 0 ? server : server.substring(0, colon);
    }

    /** The port to reach in place of the given one. */
    public static int port(int port) {
        String server = get();
        int colon = server == null ? -1 : server.lastIndexOf(':');
        return colon < 0 ? port : Integer.parseInt(server.substring(colon + 1));
    }
}
