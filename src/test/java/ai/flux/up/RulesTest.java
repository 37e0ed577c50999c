/*
 * Plain JUnit checks, run without an Android runtime, of the input rules in Policy, PurchaseRoute
 * and AppUpdates. They cover server address normalising, the chat image path and content-type
 * filters, the /start purchase texts, and version comparison. refused passes only if the action
 * throws IllegalArgumentException.
 */
package ai.flux.up;

import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    private static void refused(Runnable action) {
        try {
            action.run();
            // fail throws AssertionError, which the catch below does not take, so an accepted
            // input fails the test.
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void originKeepsSchemeHostAndPortOnly() {
        // A bare host gets https, is trimmed and lower-cased, and keeps an explicit port. Path,
        // query and user info are dropped.
        assertEquals("https://chat.example:8443", Policy.origin("  Chat.Example:8443 "));
        assertEquals("https://chat.example", Policy.origin("HTTPS://user@chat.example/a/b?c=d"));
        for (String bad : new String[] {"http://chat.example", "", "https://", "ftp://x"}) {
            try {
                Policy.origin(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("Некорректный адрес сервера", expected.getMessage());
            }
        }
    }

    @Test
    public void imageRouteAndTypes() {
        assertTrue(Policy.chatImage("/api/chats/12/images/7"));
        assertFalse(Policy.chatImage("/api/chats/x/images/7"));
        // Dot segments are refused even after a valid prefix.
        assertFalse(Policy.chatImage("/api/chats/1/images/7/../../x"));
        // Case and any parameters after the semicolon are ignored.
        assertTrue(Policy.imageType("IMAGE/PNG; charset=binary"));
        assertTrue(Policy.imageType("image/webp"));
        assertFalse(Policy.imageType("image/svg+xml"));
        assertFalse(Policy.imageType(null));
    }

    @Test
    public void purchaseTexts() {
        assertEquals("/start buy_pro_3", PurchaseRoute.plan("pro", 3));
        assertEquals("/start buy_limits_gpt6_100", PurchaseRoute.limits("gpt6", 100));
        refused(() -> PurchaseRoute.plan("Pro_x", 1));
        refused(() -> PurchaseRoute.plan("pro", 25));
        refused(() -> PurchaseRoute.limits("tokens", 100));
        refused(() -> PurchaseRoute.limits("images", 0));
    }

    @Test
    public void newerComparesEachPartAsNumber() {
        // 10 beats 9 as a number, though as text it would sort lower.
        assertTrue(AppUpdates.newer("3.10.0", "3.9.9"));
        assertFalse(AppUpdates.newer("3.1.0", "3.1.0"));
        assertFalse(AppUpdates.newer("2.9.9", "3.0.0"));
    }
}
