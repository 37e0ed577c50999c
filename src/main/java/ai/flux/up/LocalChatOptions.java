/*
 * Keeps per-chat local flags (pinned, coding, awaiting) and drafts in memory and mirrors them into
 * a single Vault record. Only one owner, built from the account key and chat id, is loaded at a
 * time. open swaps the in-memory state when the owner changes, and save writes it back. The stored
 * record holds just one owner, so opening a different owner discards the previous in-memory state
 * unless it was saved first.
 */
package ai.flux.up;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalChatOptions {
    /**
     * Caps each id set at 50 entries, both when restoring from storage and when toggling.
     */
    private static final int LIMIT = 50;
    private final Vault vault;
    private String owner = "";
    /**
     * Holds the whole saved JSON object, so save keeps any keys besides the five it rewrites.
     */
    private JSONObject record = new JSONObject();
    final ChatDrafts drafts = new ChatDrafts();
    private final Set<String> pinned = new LinkedHashSet<>();
    private final Set<String> coding = new LinkedHashSet<>();
    private final Set<String> awaiting = new LinkedHashSet<>();

    LocalChatOptions(Context context) {
        vault = new Vault(context, "local-chat-options");
    }

    void open(String accountKey, String chatId) {
        // An empty chat id means no owner. In that case everything is cleared and nothing is read
        // or saved.
        String next = chatId.isEmpty() ? "" : accountKey + "#" + chatId;
        // Reopening the same owner keeps the in-memory state, including unsaved changes.
        if (owner.equals(next)) return;
        owner = next;
        drafts.clear();
        pinned.clear();
        coding.clear();
        awaiting.clear();
        record = new JSONObject();
        if (owner.isEmpty()) return;
        try {
            JSONObject saved = new JSONObject(vault.read());
            // The stored record belongs to one owner only. A record for a different owner is
            // ignored, leaving empty sets, rather than being merged.
            if (!owner.equals(saved.optString("owner"))) return;
            record = saved;
            drafts.restore(saved.optJSONObject("drafts"));
            restore(saved.optJSONArray("pinned"), pinned);
            restore(saved.optJSONArray("coding"), coding);
            restore(saved.optJSONArray("awaiting"), awaiting);
        } catch (Exception ignored) {}
    }

    private static void restore(JSONArray values, Set<String> target) {
        if (values == null) return;
        // Stops at 50 entries and skips empty strings. Duplicate ids collapse in the set.
        for (int index = 0; index < values.length() && target.size() < LIMIT; index += 1) {
            String id = values.optString(index);
            if (!id.isEmpty()) target.add(id);
        }
    }

    boolean pinned(String id) { return pinned.contains(id); }
    boolean coding(String id) { return coding.contains(id); }
    void togglePin(String id) { toggle(pinned, id); }
    void toggleCoding(String id) { toggle(coding, id); }
    boolean awaiting(String id) { return awaiting.contains(id); }
    /**
     * Only toggles when the current membership differs from value, so repeated calls with the same
     * value change nothing.
     */
    void setAwaiting(String id, boolean value) {
        if (id != null && awaiting.contains(id) != value) toggle(awaiting, id);
    }

    private static void toggle(Set<String> target, String id) {
        if (id == null) return;
        if (!target.remove(id)) {
            target.add(id);
            // LinkedHashSet iterates in insertion order, so going over 50 evicts the oldest id
            // that is still present.
            if (target.size() > LIMIT) target.remove(target.iterator().next());
        }
    }

    /**
     * Does nothing without an owner. Any failure from vault.save or put propagates to the caller.
     */
    void save() throws Exception {
        if (owner.isEmpty()) return;
        record.put("owner", owner);
        record.put("drafts", drafts.json());
        record.put("pinned", new JSONArray(pinned));
        record.put("coding", new JSONArray(coding));
        record.put("awaiting", new JSONArray(awaiting));
        vault.save(record.toString());
    }

    /**
     * Unlike open with an empty chat id, this also calls vault.clear.
     */
    void clear() {
        owner = "";
        record = new JSONObject();
        drafts.clear();
        pinned.clear();
        coding.clear();
        awaiting.clear();
        vault.clear();
    }
}
