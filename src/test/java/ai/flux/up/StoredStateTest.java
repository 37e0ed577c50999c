/*
 * Exercises stored state under Robolectric. Vault saves a string in named SharedPreferences and
 * reads it back. LocalChatOptions keeps pins, coding and awaiting flags and drafts for each server
 * and user, and saves them through a Vault named local-chat-options.
 */
package ai.flux.up;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void vaultRoundTripsAndWipesATamperedValue() throws Exception {
        new Vault(context, "test").save("секрет");
        assertEquals("секрет", new Vault(context, "test").read());
        // Overwriting session with a value that cannot be read makes read return empty and clear
        // the whole file, including the unrelated other key.
        context.getSharedPreferences("test", Context.MODE_PRIVATE).edit()
                .putString("session", "AAAA:BBBB").putString("other", "x").commit();
        assertEquals("", new Vault(context, "test").read());
        assertFalse(context.getSharedPreferences("test", Context.MODE_PRIVATE).contains("other"));
    }

    @Test
    public void optionsAreKeptPerOwnerWithLimits() throws Exception {
        LocalChatOptions options = new LocalChatOptions(context);
        options.open("https://a", "anna");
        // 51 pins; after reload the test expects the oldest, c1, gone and c51 kept.
        for (int id = 1; id <= 51; id++) options.togglePin("c" + id);
        options.toggleCoding("c2");
        options.setAwaiting("c3", true);
        options.drafts.put("c2", "x".repeat(ChatDrafts.MAX_LENGTH + 5));
        // With c2 this makes 33 drafts. The test expects c2 and d1 gone after reload but the
        // rewritten d2 kept, so a rewrite counts as recent.
        for (int id = 1; id <= 31; id++) options.drafts.put("d" + id, "draft " + id);
        options.drafts.put("d2", "draft 2 again");
        options.drafts.put("d32", "draft 32");
        options.save();
        // Adds a key that LocalChatOptions does not know, to check that a later save keeps it.
        new Vault(context, "local-chat-options").save(new JSONObject(new Vault(context, "local-chat-options").read())
                .put("future", "kept").toString());

        LocalChatOptions other = new LocalChatOptions(context);
        other.open("https://a", "boris");
        // Another user on the same server sees none of anna's pins.
        assertFalse(other.pinned("c2"));

        LocalChatOptions again = new LocalChatOptions(context);
        again.open("https://a", "anna");
        assertFalse(again.pinned("c1"));
        assertTrue(again.pinned("c51"));
        assertTrue(again.coding("c2"));
        assertTrue(again.awaiting("c3"));
        assertEquals("", again.drafts.get("c2"));
        assertEquals("", again.drafts.get("d1"));
        assertEquals("draft 2 again", again.drafts.get("d2"));
        assertEquals("draft 31", again.drafts.get("d31"));
        // The draft is cleared when the sent text matches it after trimming.
        again.drafts.clearSent("d31", " draft 31 ");
        assertEquals("", again.drafts.get("d31"));
        again.save();
        assertEquals("kept", new JSONObject(new Vault(context, "local-chat-options").read()).getString("future"));

        LocalChatOptions cut = new LocalChatOptions(context);
        cut.open("https://a", "anna");
        cut.drafts.put("c9", "y".repeat(ChatDrafts.MAX_LENGTH + 5));
        assertEquals(ChatDrafts.MAX_LENGTH, cut.drafts.get("c9").length());
    }
}
