package ai.flux.up;

import java.net.URI;
import java.util.Locale;

/**
 * Rules for what the client talks to: the server's origin, its image route and image types.
 */
final class Policy {
    private Policy() {}

    /** The address a person types, as "https://host[:port]"; path, query and user info are dropped. */
    static String origin(String server) {
        String typed = server == null ? "" : server.trim();
        if (!typed.contains("://")) typed = "https://" + typed;
        try {
            URI uri = new URI(typed);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
                return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                        + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Некорректный адрес сервера");
    }

    static boolean chatImage(String path) {
        return path != null && path.matches("/api/chats/[0-9]+/images/[0-9]+");
    }

    static boolean imageType(String type) {
        if (type == null) return false;
        String bare = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return bare.equals("image/png") || bare.equals("image/jpeg") || bare.equals("image/webp");
    }
}
