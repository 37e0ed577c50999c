package ai.flux.up;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationHistoryTest {
    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text.replace('\'', '"'));
    }

    private static ConversationHistory compact(String chatId, boolean more) throws JSONException {
        return ConversationHistory.read(json("{'chats':[{'id':'" + chatId + "','title':'t'}],'active_chat_id':'" + chatId
                + "','active_history':{'messages':[{'id':100,'role':'user','text':'a'}],'has_more':" + more + "}}"));
    }

    @Test
    public void readsActiveHistoryOrTheActiveChat() throws Exception {
        assertEquals(100, compact("4", false).messages.getJSONObject(0).getLong("id"));
        ConversationHistory full = ConversationHistory.read(json(
                "{'chats':[{'id':'1','messages':[]},{'id':'2','messages':[{'id':5}]}],'active_chat_id':'2'}"));
        assertEquals(5, full.messages.getJSONObject(0).getLong("id"));
        assertNull(full.olderRoute());
        try {
            ConversationHistory.read(json("{'chats':[{'id':'1','messages':[]}],'active_chat_id':'9'}"));
            fail("missing chat read");
        } catch (JSONException expected) {
            assertEquals("Сервер не вернул активный диалог", expected.getMessage());
        }
    }

    @Test
    public void olderRouteNeedsMoreAndANumericChat() throws Exception {
        assertEquals("/api/chats/4/messages?before=100", compact("4", true).olderRoute());
        assertNull(compact("4", false).olderRoute());
        assertNull(compact("abc", true).olderRoute());
    }

    @Test
    public void prependTakesOnlyARisingOlderPage() throws Exception {
        ConversationHistory merged = compact("4", true).prepend(json("{'messages':[{'id':97},{'id':99}],'has_more':true}"));
        assertEquals(3, merged.messages.length());
        assertEquals("/api/chats/4/messages?before=97", merged.olderRoute());
        assertNull(compact("4", true).prepend(json("{'messages':[],'has_more':true}")).olderRoute());
        for (String bad : new String[] {"[{'id':98},{'id':97}]", "[{'id':99},{'id':100}]"}) {
            try {
                compact("4", true).prepend(json("{'messages':" + bad + "}"));
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }
}
