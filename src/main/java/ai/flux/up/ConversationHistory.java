/*
 * Wraps a chat list, the active chat id and that chat's messages, and grows the message list
 * backwards one page at a time. read builds the first instance from a server payload, olderRoute
 * gives the URL of the next older page or null, and prepend merges that page in front. Each
 * instance is immutable in its fields, so prepend returns a new one that shares the same chats
 * array and activeId.
 */
package ai.flux.up;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConversationHistory {
    static final int PAGE_SIZE = 24;
    static final String CHATS = "/api/chats?view=compact";
    static final String SELECT = "/api/chats/select?view=compact";
    final JSONArray chats;
    final String activeId;
    final JSONArray messages;
    private final boolean hasMore;

    private ConversationHistory(JSONArray chats, String activeId, JSONArray messages, boolean hasMore) {
        this.chats = chats;
        this.activeId = activeId;
        this.messages = messages;
        this.hasMore = hasMore;
    }

    /**
     * Prefers the separate active_history object, which carries its own has_more flag. If it is
     * absent, the code scans chats for an entry whose id equals active_chat_id and uses that
     * entry's messages with hasMore fixed to false. A missing chats or active_chat_id key, or no
     * matching chat, throws JSONException.
     */
    static ConversationHistory read(JSONObject payload) throws JSONException {
        JSONArray chats = payload.getJSONArray("chats");
        String activeId = payload.getString("active_chat_id");
        JSONObject active = payload.optJSONObject("active_history");
        if (active != null) return new ConversationHistory(chats, activeId, active.getJSONArray("messages"), active.optBoolean("has_more"));
        for (int index = 0; index < chats.length(); index += 1) {
            JSONObject item = chats.optJSONObject(index);
            if (item != null && activeId.equals(item.optString("id"))) {
                return new ConversationHistory(chats, activeId, item.getJSONArray("messages"), false);
            }
        }
        throw new JSONException("Сервер не вернул активный диалог");
    }

    /**
     * Returns null unless there is more history, the first message has a positive id and activeId
     * is an optional minus followed by digits. For example, activeId "42" with a first message id
     * of 100 gives "/api/chats/42/messages?before=100".
     */
    String olderRoute() {
        JSONObject oldest = messages.optJSONObject(0);
        long before = oldest == null ? 0 : oldest.optLong("id");
        return hasMore && before > 0 && activeId.matches("-?[0-9]+") ? "/api/chats/" + activeId + "/messages?before=" + before : null;
    }

    /**
     * Expects messages to be non-empty, because getJSONObject(0) throws otherwise. Calling it only
     * after olderRoute returned a route meets this.
     */
    ConversationHistory prepend(JSONObject page) throws JSONException {
        JSONArray older = page.getJSONArray("messages");
        long firstId = messages.getJSONObject(0).getLong("id");
        JSONArray merged = new JSONArray();
        long previous = 0;
        for (int index = 0; index < older.length(); index += 1) {
            JSONObject message = older.getJSONObject(index);
            long id = message.getLong("id");
            // previous starts at 0, so page ids must be positive, strictly increasing and all
            // below the current first id. With firstId 100, the page [90, 95] is accepted, while
            // [95, 90] and [90, 100] throw.
            if (id <= previous || id >= firstId) throw new JSONException("Сервер вернул неверную страницу истории");
            merged.put(message);
            previous = id;
        }
        for (int index = 0; index < messages.length(); index += 1) merged.put(messages.get(index));
        // An empty page forces hasMore to false, so olderRoute then returns null and paging stops.
        return new ConversationHistory(chats, activeId, merged, older.length() > 0 && page.optBoolean("has_more"));
    }
}
