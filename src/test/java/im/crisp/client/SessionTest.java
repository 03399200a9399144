/*
 * Drives the chat screen under Robolectric through failed connections, purges, restarts and
 * reconnections, and checks each outcome against what the server recorded through Harness and
 * against the DataCache singleton. Each test chooses where the settings loader fetches from by
 * setting a system property. That target is a closed port, a local HttpServer serving edited
 * settings, or the stubbed server. The test then opens ChatActivity and polls for the expected
 * state with Harness.await. Private ChatSocket members are reached by reflection on its static
 * instance to force disconnects, reconnects and heartbeats. The teardown stops any local server,
 * then resets and restubs Harness, so each test starts from stubbed settings.
 */
package im.crisp.client;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.dialogs.ConfirmDialog;
import im.crisp.client.internal.loader.SettingsLoader;
import im.crisp.client.internal.socket.ChatSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.TimerTask;

import static im.crisp.client.Harness.app;
import static im.crisp.client.Harness.recorded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The chat session's life: connection failures, purges, restarts, keep-alive and queueing.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Set only by the socket error test and null otherwise, which is why tearDown checks it before
     * stopping.
     */
    private HttpServer settingsServer;

    @After
    public void tearDown() throws Exception {
        if (settingsServer != null) {
            // A delay of zero stops the server without waiting for open exchanges, so its port is
            // released at once.
            settingsServer.stop(0);
        }
        Harness.reset();
        Harness.stub();
    }

    @Test
    public void unreachableSettingsShowTheConfirmDialogAndRetryJoins() throws Exception {
        Harness.fresh();
        Crisp.configure(app(), Harness.newWebsite());
        // Nothing listens on a port taken from a just-closed ServerSocket, so the settings request
        // fails and the confirm dialog appears instead of the chat.
        System.setProperty(SettingsLoader.BASE_URL_PROPERTY, "http://127.0.0.1:" + unusedPort());
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ConfirmDialog dialog = awaitConfirmDialog(activity);
        // It takes the loading dialog's place
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof DialogFragment).count());

        // Restores reachable settings before the retry, so the join the retry triggers can
        // succeed.
        Harness.stub();
        dialog.requireView().findViewById(R.id.crisp_dialog_confirm_retry).performClick();
        // Success needs both a session id and a visible compose field, and the session_id the
        // server recorded must then match that id.
        Harness.await(() -> Harness.sessionId() != null && Harness.shown(activity, R.id.crisp_edittext_compose));
        assertEquals(Harness.sessionId(), recorded().getString("session_id"));
        assertFalse(activity.isFinishing());
        // No dialog of any kind may remain, neither the confirm dialog nor the loading one it
        // replaced.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof DialogFragment);
        }
    }

    @Test
    public void aSocketConnectErrorRetriesTheSocketAndCancelClosesTheChat() throws Exception {
        Harness.fresh();
        String website = Harness.newWebsite();
        JSONObject settings = new JSONObject(Harness.http("GET", "/settings/" + website, null));
        // Real settings are fetched and only socket_url is pointed at a closed port, so settings
        // load but the socket cannot connect.
        settings.put("socket_url", "http://127.0.0.1:" + unusedPort() + "/socket.io/" + website);
        byte[] body = settings.toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back from getAddress() to build
        // the base URL.
        settingsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        settingsServer.createContext("/settings/", exchange -> {
            // The content length is the exact byte count of the UTF-8 body, so the response is not
            // chunked.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        settingsServer.start();
        System.setProperty(SettingsLoader.BASE_URL_PROPERTY, "http://127.0.0.1:" + settingsServer.getAddress().getPort());
        Crisp.configure(app(), website);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();

        ConfirmDialog first = awaitConfirmDialog(activity);
        first.requireView().findViewById(R.id.crisp_dialog_confirm_retry).performClick();
        // A retry that fails again shows a new dialog instance, so the wait checks identity and
        // not just presence.
        Harness.await(() -> confirmDialog(activity) != null && confirmDialog(activity) != first);
        ConfirmDialog second = confirmDialog(activity);
        assertNotSame(first, second);
        // Cancel on the socket error closes the activity rather than leaving it open without a
        // connection.
        second.requireView().findViewById(R.id.crisp_dialog_confirm_cancel).performClick();
        Harness.await(activity::isFinishing);
    }

    @Test
    public void anOperatorPurgeClearsTheSessionAndClosesTheChat() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        String id = Harness.sessionId();
        Harness.operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"Hello\"}");
        // Waits for one cached message so the purge has something to clear.
        Harness.await(() -> DataCache.peekInstance().getMessages().size() == 1);

        Harness.operator("POST", "/purge", null);
        Harness.await(activity::isFinishing);
        assertNull(DataCache.peekInstance().getSession());
        assertTrue(DataCache.peekInstance().getMessages().isEmpty());
        // The server forgets the session too, answering unknown_session for its id.
        assertTrue(Harness.http("GET", "/operator/sessions/" + id, null).contains("unknown_session"));
    }

    @Test
    public void messagesSessionSettingsAndOperatorSurviveARestartAndPendingMessagesAreSent() throws Exception {
        String website = Harness.newWebsite();
        ActivityController<ChatActivity> chat = Harness.openChat(website);
        String id = Harness.sessionId();
        send(chat.get(), "Hi there");
        Harness.operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"Hello\"}");
        // Two messages, the visitor's and the operator's, must reach the server and be listed.
        Harness.await(() -> recorded().getJSONArray("messages").length() == 2 && itemCount(chat.get()) >= 2);

        // With the socket disconnected, the next send lands in the pending queue instead of going
        // to the server.
        invokeOnSocket("disconnectSocket");
        Harness.await(() -> !ChatSocket.isConnected());
        send(chat.get(), "Sent offline");
        Harness.await(() -> DataCache.peekInstance().getPendingMessages().size() == 1);
        // The restarted chat must list exactly this many items, the offline message included.
        int shown = itemCount(chat.get());

        chat.pause().stop().destroy();
        // After the reset, getInstance(app()) is expected to rebuild the cache from stored data:
        // website, session id, operator nickname and the one pending message.
        Harness.reset();
        DataCache cache = DataCache.getInstance(app());
        assertEquals(website, cache.getSettings().getWebsite());
        assertEquals(id, cache.getSession().getId());
        assertEquals("Alice", cache.getOperator().getNickname());
        assertEquals(1, cache.getPendingMessages().size());

        // The endpoint is gone: the chat starts from the cached settings.
        System.setProperty(SettingsLoader.BASE_URL_PROPERTY, "http://127.0.0.1:" + unusedPort());
        ChatActivity activity = Harness.launch().get();
        assertEquals(id, Harness.sessionId());
        assertEquals(shown, itemCount(activity));
        // After the rejoin, the pending message goes out and leaves the queue, so the server holds
        // 2 + 1 = 3 messages.
        Harness.await(() -> recorded().getJSONArray("messages").toString().contains("Sent offline")
                && DataCache.peekInstance().getPendingMessages().isEmpty());
        assertEquals(3, recorded().getJSONArray("messages").length());
    }

    @Test
    public void heartbeatsReachTheServerAndActionsSentWhileDisconnectedGoOutAfterTheJoin() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        ((TimerTask) socketField("heartbeatTask")).run();
        // The heartbeat task is run directly rather than waiting for its timer, and the server
        // should count exactly one beat.
        Harness.await(() -> recorded().getInt("heartbeats") == 1);

        invokeOnSocket("disconnectSocket");
        Harness.await(() -> !ChatSocket.isConnected());
        EditText input = activity.findViewById(R.id.crisp_edittext_compose);
        input.setText("draft");
        // Both edits happen while disconnected. The composing action must still reach the server
        // after the reconnect, with an excerpt of "draft", without the trailing space.
        input.append(" ");

        invokeOnSocket("connectSocket");
        Harness.await(() -> "draft".equals(recorded().getJSONObject("composing").getString("excerpt")));
        assertTrue(ChatSocket.isConnected());
    }

    @Test
    public void aCachedSessionTheServerNoLongerKnowsIsReplacedByANewOne() throws Exception {
        ActivityController<ChatActivity> chat = Harness.openChat();
        String old = Harness.sessionId();
        Harness.operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"Hello\"}");
        Harness.await(() -> DataCache.peekInstance().getMessages().size() == 1);
        chat.pause().stop().destroy();
        // Waits until Crisp stops reporting a session after destroy, and only then purges that
        // session on the server.
        Harness.await(() -> Crisp.getSessionIdentifier(app()) == null);
        Harness.http("POST", "/operator/sessions/" + old + "/purge", null);

        ChatActivity activity = Harness.launch().get();
        // The relaunch finds the cached id unknown, joins a new session, and drops the cached
        // messages, so the list ends empty.
        assertNotEquals(old, Harness.sessionId());
        assertEquals(Harness.sessionId(), recorded().getString("session_id"));
        assertEquals(Harness.sessionId(), DataCache.peekInstance().getSession().getId());
        assertTrue(DataCache.peekInstance().getMessages().isEmpty());
        Harness.await(() -> itemCount(activity) == 0);

        // The same on a reconnection of the open chat: what it listed goes.
        String second = Harness.sessionId();
        send(activity, "Hi");
        Harness.await(() -> recorded().getJSONArray("messages").length() == 1);
        invokeOnSocket("disconnectSocket");
        Harness.await(() -> !ChatSocket.isConnected());
        Harness.http("POST", "/operator/sessions/" + second + "/purge", null);
        invokeOnSocket("connectSocket");
        // A reconnect of the open chat must also switch to a new session id and empty the list.
        Harness.await(() -> Harness.sessionId() != null && !second.equals(Harness.sessionId()) && itemCount(activity) == 0);
        assertTrue(DataCache.peekInstance().getMessages().isEmpty());
    }

    // region Helpers
    private static int unusedPort() throws Exception {
        // Binding port 0 and closing the socket leaves a free port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static ConfirmDialog confirmDialog(ChatActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only an added dialog with a created view counts, so one that is dismissed or not yet
            // inflated is skipped. Returns null when none qualifies.
            if (fragment instanceof ConfirmDialog && fragment.isAdded() && fragment.getView() != null) {
                return (ConfirmDialog) fragment;
            }
        }
        return null;
    }

    private static ConfirmDialog awaitConfirmDialog(ChatActivity activity) throws InterruptedException {
        // Polls until a dialog qualifies, then looks it up again to return it.
        Harness.await(() -> confirmDialog(activity) != null);
        return confirmDialog(activity);
    }

    private static void send(ChatActivity activity, String text) {
        EditText input = activity.findViewById(R.id.crisp_edittext_compose);
        input.setText(text);
        // Fires the send action as the keyboard's send key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private static int itemCount(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.crisp_fragment_messages);
        // Counts adapter items rather than child views, so messages scrolled off screen still
        // count.
        return list.getAdapter().getItemCount();
    }

    private static Object socketField(String name) throws Exception {
        // Reads the static instance field first, then the named field on that object, and throws
        // if either name is not declared.
        Field instance = ChatSocket.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field field = ChatSocket.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance.get(null));
    }

    private static void invokeOnSocket(String name) throws Exception {
        Field instance = ChatSocket.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // No parameter types are given, so only no-argument methods can be invoked this way.
        Method method = ChatSocket.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(instance.get(null));
    }
    // endregion
}
