/*
 * Tests the public Crisp facade the way a host app uses it, then checks what reached the server
 * through Harness.recorded. Values set before a chat connects are buffered and sent once the
 * session joins. After that they are sent directly, and configure and setTokenID are ignored. Each
 * test starts with Harness.fresh or openChat, waits with Harness.await for the server to catch up,
 * and tearDown resets the shared state after every test.
 */
package im.crisp.client;

import android.util.LruCache;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.cache.MediaController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import static im.crisp.client.Harness.app;
import static im.crisp.client.Harness.recorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The public facade as a host app calls it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {

    @After
    public void tearDown() throws Exception {
        // Shared singletons such as DataCache outlive a test, so they are reset after each one.
        Harness.reset();
    }

    @Test
    public void configureStoresWebsiteAndTokenAndAWebsiteChangeDropsTheBuffer() throws Exception {
        Harness.fresh();
        String first = Harness.newWebsite();
        String second = Harness.newWebsite();
        Crisp.configure(app(), first, "token-1");
        DataCache cache = DataCache.peekInstance();
        assertEquals(first, cache.getWebsite());
        assertEquals("token-1", cache.getToken());

        // Buffered before the website changes, so the switch to the second website must discard
        // it.
        Crisp.setSessionString("dropped", "yes");
        Crisp.configure(app(), second);
        // Calling configure without a token clears the one set earlier.
        assertNull(cache.getToken());
        Crisp.setSessionString("kept", "yes");
        // Configuring the same website again keeps the buffered "kept" value, and setTokenID then
        // replaces the token set by configure.
        Crisp.configure(app(), second, "token-2");
        Crisp.setTokenID(app(), "token-3");
        assertEquals(second, cache.getWebsite());
        assertEquals("token-3", cache.getToken());

        Harness.launch();
        Harness.await(() -> data().has("kept"));
        // Only data set after the last website change reaches the server, together with the latest
        // token.
        assertFalse(data().has("dropped"));
        assertEquals("token-3", recorded().getString("token"));

        // A connected chat suspends the facade: configure and setTokenID are ignored.
        Crisp.configure(app(), first, "token-4");
        Crisp.setTokenID(app(), "token-5");
        assertEquals(second, cache.getWebsite());
        assertEquals("token-3", cache.getToken());
    }

    @Test
    public void sessionDataIsBufferedUntilTheSessionJoinsThenSentDirectly() throws Exception {
        Harness.fresh();
        Crisp.configure(app(), Harness.newWebsite());
        Crisp.setSessionBool("vip", true);
        Crisp.setSessionInt("orders", 3);
        Crisp.setSessionString("plan", "pro");
        // setSessionSegments with true replaces earlier segments, so "dropped" is lost and "d" is
        // added after it, giving ["b","c","d"].
        Crisp.setSessionSegment("dropped");
        Crisp.setSessionSegments(Arrays.asList("b", "c"), true);
        Crisp.setSessionSegment("d");
        Crisp.pushSessionEvent(new SessionEvent("signup", SessionEvent.Color.GREEN));

        Harness.launch();
        // Waits for all three kinds of buffered data, because they can reach the server
        // separately.
        Harness.await(() -> recorded().getJSONArray("events").length() == 1 && data().has("plan")
                && recorded().getJSONArray("segments").length() == 3);
        JSONObject data = data();
        assertTrue(data.getBoolean("vip"));
        assertEquals(3, data.getInt("orders"));
        assertEquals("[\"b\",\"c\",\"d\"]", recorded().getJSONArray("segments").toString());
        JSONObject event = recorded().getJSONArray("events").getJSONObject(0);
        assertEquals("signup", event.getString("text"));
        assertEquals("green", event.getString("color"));

        // After the join, values go straight to the server: "plan" is replaced, "e" is appended to
        // make four segments, and the event list grows to two.
        Crisp.setSessionString("plan", "max");
        Crisp.setSessionSegment("e");
        Crisp.pushSessionEvents(Arrays.asList(new SessionEvent("paid", SessionEvent.Color.BLUE)));
        Harness.await(() -> "max".equals(data().getString("plan")) && recorded().getJSONArray("events").length() == 2
                && recorded().getJSONArray("segments").length() == 4);
        // Replacing segments after the join leaves only ["z"].
        Crisp.setSessionSegments(Arrays.asList("z"), true);
        Harness.await(() -> "[\"z\"]".equals(recorded().getJSONArray("segments").toString()));
    }

    @Test
    public void userDataIsValidatedThenBufferedOrSent() throws Exception {
        Harness.fresh();
        Crisp.configure(app(), Harness.newWebsite());
        // Rejected values return false and are never buffered, as the missing phone and avatar in
        // the first check show.
        assertFalse(Crisp.setUserEmail("alice@"));
        assertFalse(Crisp.setUserPhone("call me"));
        assertFalse(Crisp.setUserAvatar("ftp://example.com/a.png"));
        assertTrue(Crisp.setUserEmail("alice@example.com"));
        Crisp.setUserNickname("Alice");
        Crisp.setUserCompany(new Company("Acme", new URL("https://acme.example.com"), "Tools",
                new Company.Employment("CTO", "Engineering"), new Company.Geolocation("FR", "Nantes")));

        Harness.launch();
        Harness.await(() -> user().has("company") && user().has("nickname") && user().has("email"));
        assertEquals("alice@example.com", user().getString("email"));
        assertEquals("Alice", user().getString("nickname"));
        JSONObject company = user().getJSONObject("company");
        assertEquals("Acme", company.getString("name"));
        assertEquals("CTO", company.getJSONObject("employment").getString("title"));
        assertEquals("Nantes", company.getJSONObject("geolocation").getString("city"));

        // An invalid email after the join is rejected and leaves the one already sent in place.
        assertFalse(Crisp.setUserEmail("not-an-email"));
        assertTrue(Crisp.setUserPhone("+33 6 12 34 56 78"));
        assertTrue(Crisp.setUserAvatar("https://example.com/alice.png"));
        Harness.await(() -> user().has("phone") && user().has("avatar"));
        assertEquals("+33 6 12 34 56 78", user().getString("phone"));
        assertEquals("https://example.com/alice.png", user().getString("avatar"));
        assertEquals("alice@example.com", user().getString("email"));
    }

    @Test
    public void sessionIdentifierIsTheJoinedSessionOnlyWhileActive() throws Exception {
        Harness.fresh();
        Crisp.configure(app(), Harness.newWebsite());
        // There is no identifier before any chat has joined a session.
        assertNull(Crisp.getSessionIdentifier(app()));

        ActivityController<ChatActivity> chat = Harness.launch();
        String id = Crisp.getSessionIdentifier(app());
        assertEquals(id, recorded().getString("session_id"));
        assertEquals(id, DataCache.peekInstance().getSession().getId());

        // Closing the chat makes the identifier null, but the cache still holds the session, so
        // the identifier depends on the session being active, not only on it existing.
        chat.pause().stop().destroy();
        Harness.await(() -> Crisp.getSessionIdentifier(app()) == null);
        assertEquals(id, DataCache.peekInstance().getSession().getId());
    }

    @Test
    public void resetChatSessionClearsTheCacheOrAsksTheServer() throws Exception {
        ActivityController<ChatActivity> chat = Harness.openChat();
        String first = Harness.sessionId();
        Harness.operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"Hello\"}");
        // The operator message must also put at least one bitmap in the media cache, so the later
        // check for zero proves it was cleared.
        Harness.await(() -> DataCache.peekInstance().getMessages().size() == 1 && mediaSize() > 0);

        // Without an active session only the cache and the media are cleared.
        chat.pause().stop().destroy();
        Harness.await(() -> Crisp.getSessionIdentifier(app()) == null);
        // The chat is closed here, so reset only clears local state.
        Crisp.resetChatSession(app());
        assertNull(DataCache.peekInstance().getSession());
        assertTrue(DataCache.peekInstance().getMessages().isEmpty());
        assertEquals(0, mediaSize());

        // With an active session the server resets it, and the chat clears and closes.
        chat = Harness.launch();
        String second = Harness.sessionId();
        // A new launch after the local reset gets a new session id.
        assertNotEquals(first, second);
        EditText input = chat.get().findViewById(R.id.crisp_edittext_compose);
        input.setText("Bye");
        // Sends a visitor message through the IME send action so the session has activity before
        // the server-side reset.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Harness.await(() -> recorded().getJSONArray("messages").length() == 1);
        Crisp.resetChatSession(app());
        ChatActivity activity = chat.get();
        Harness.await(activity::isFinishing);
        // The server no longer knows the reset session.
        assertTrue(Harness.http("GET", "/operator/sessions/" + second, null).contains("unknown_session"));
        assertNull(DataCache.peekInstance().getSession());
        assertTrue(DataCache.peekInstance().getMessages().isEmpty());
    }

    private static JSONObject data() throws Exception {
        return recorded().getJSONObject("data");
    }

    private static JSONObject user() throws Exception {
        return recorded().getJSONObject("user");
    }

    /**
     * Reads MediaController's private LruCache bitmaps by reflection. With no custom sizeOf,
     * size() counts entries.
     */
    private static int mediaSize() throws Exception {
        Field field = MediaController.class.getDeclaredField("bitmaps");
        field.setAccessible(true);
        return ((LruCache<?, ?>) field.get(MediaController.getInstance())).size();
    }
}
