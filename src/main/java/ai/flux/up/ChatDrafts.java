/*
 * Holds unsent text per chat, at most 30 chats of 32,000 characters each, and converts it to and
 * from a JSONObject for saving.
 */
package ai.flux.up;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

final class ChatDrafts {
    static final int MAX_LENGTH = 32_000;
    private static final int MAX_CHATS = 30;
    private final LinkedHashMap<String, String> values =
            new LinkedHashMap<>();

    void put(String chat, String text) {
        if (chat == null) {
            return;
        }
        if (text == null || text.isEmpty()) {
            values.remove(chat);
            return;
        }
        // Removing before putting moves the chat to the end of insertion order, so eviction drops
        // the draft written least recently.
        values.remove(chat);
        values.put(chat, text.length() > MAX_LENGTH
                ? text.substring(0, MAX_LENGTH) : text);
        while (values.size() > MAX_CHATS) {
            values.remove(values.keySet().iterator().next());
        }
    }

    String get(String chat) {
        String value = values.get(chat);
        return value == null ? "" : value;
    }

    void clearSent(String chat, String sentText) {
        // Trimmed comparison keeps the draft if it was edited after sending; sentText must not be
        // null.
        if (get(chat).trim().equals(sentText.trim())) {
            values.remove(chat);
        }
    }

    JSONObject json() {
        return new JSONObject(values);
    }

    /**
     * Goes through put, so length and count caps also apply to saved data.
     */
    void restore(JSONObject saved) {
        clear();
        if (saved == null) {
            return;
        }
        Iterator<String> keys = saved.keys();
        while (keys.hasNext()) {
            String chat = keys.next();
            put(chat, saved.optString(chat, ""));
        }
    }

    void clear() {
        values.clear();
    }
}
