/*
 * Reports whether a response header map sets cookies. Set-Cookie and Set-Cookie2 names match
 * case-insensitively, and a null map counts as no change.
 */
package ai.flux.up;

import java.util.List;
import java.util.Map;

final class SessionHeaders {
    private SessionHeaders() {}

    static boolean changesCookies(Map<String, List<String>> headers) {
        if (headers == null) return false;
        for (String name : headers.keySet()) {
            if ("Set-Cookie".equalsIgnoreCase(name) || "Set-Cookie2".equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
