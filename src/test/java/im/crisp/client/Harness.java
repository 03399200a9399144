/*
 * Shared plumbing for the Robolectric tests. stub() starts a node script once per JVM, reads the
 * port it prints and publishes the base address under SettingsLoader.BASE_URL_PROPERTY. reset()
 * and fresh() clear the SDK's static singletons by reflection so each test starts clean.
 * openChat() and launch() configure the SDK, build ChatActivity and poll until a session
 * identifier exists. waitFor() and await() drive the main looper while polling, and http(),
 * recorded() and operator() reach the server's per-session operator endpoints, so those need a
 * joined session first.
 */
package im.crisp.client;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.annotation.IdRes;


import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.cache.MediaController;
import im.crisp.client.internal.connectivity.ForegroundTracker;
import im.crisp.client.internal.loader.SettingsLoader;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.socket.ChatSocket;
import im.crisp.client.internal.utils.AudioPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in server on a free loopback port, a fresh SDK per test, and the chat screen opened as a
 * host app opens it.
 */
final class Harness {

    /**
     * Base address of the running server, null until the first stub() call; it lives for the whole
     * JVM, so the server starts only once.
     */
    private static String base;

    private Harness() {
    }

    /**
     * Starts the stand-in server once per test run and points the settings address at it.
     */
    static synchronized String stub() throws Exception {
        // Only the first call spawns the process; synchronized keeps two concurrent callers from
        // starting two servers.
        if (base == null) {
            // The script's stderr goes to the test output, while its stdout is read below for the
            // port it reports.
            Process process = new ProcessBuilder("node", "stubs/server.js", "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Blocks until the script prints its first line; if the script exits first, readLine
            // returns null and the substring below throws.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            // For a first line "PORT 43127 " the prefix is cut and the rest trimmed, so the base
            // ends in ":43127".
            base = "http://127.0.0.1:" + line.substring("PORT ".length()).trim();
            // Nothing else stops the node process, so a hook kills it when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        // Runs on every call, not only the first, so each caller re-asserts the property whatever
        // happened to it since the server started.
        System.setProperty(SettingsLoader.BASE_URL_PROPERTY, base);
        return base;
    }

    /**
     * Drops what an earlier test left in the SDK's singletons.
     */
    static void reset() throws Exception {
        // A live socket from an earlier test is disconnected before its field is nulled; clearing
        // the field alone would leave that connection open.
        Object socket = get(ChatSocket.class, "instance");
        if (socket != null) {
            Method disconnect = ChatSocket.class.getDeclaredMethod("disconnectSocket");
            disconnect.setAccessible(true);
            disconnect.invoke(socket);
        }
        set(ChatSocket.class, "instance", null);
        set(ChatSocket.class, "creating", false);
        set(ChatController.class, "instance", null);
        set(DataCache.class, "instance", null);
        set(MediaController.class, "instance", null);
        set(ForegroundTracker.class, "foregroundCount", 0);
        AudioPlayer.release();
        Crisp.unsuspend();
        // resetFields is private, so it is reached by reflection; the null receiver works only
        // because it is static.
        Method resetFields = Crisp.class.getDeclaredMethod("resetFields");
        resetFields.setAccessible(true);
        resetFields.invoke(null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String newWebsite() {
        // An eight-character random suffix, e.g. "website-3f9a1c2e", so tests using it don't share
        // a website id.
        return "website-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * A fresh SDK and the stand-in server, for a test that configures the SDK itself.
     */
    static void fresh() throws Exception {
        // Singletons are cleared first, then the server and its property are ensured.
        reset();
        stub();
    }

    /**
     * Configures the SDK for a new website and opens the chat screen, then waits for the session to join.
     */
    static ActivityController<ChatActivity> openChat() throws Exception {
        return openChat(newWebsite());
    }

    static ActivityController<ChatActivity> openChat(String website) throws Exception {
        fresh();
        Crisp.configure(app(), website);
        return launch();
    }

    /**
     * Opens the chat screen as a host app does and waits for the session to join.
     */
    static ActivityController<ChatActivity> launch() throws Exception {
        // setup() takes the activity through create, start, resume and visible, as an app launch
        // would.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        // Returns only once the SDK reports a session identifier, or fails after 15 seconds, so
        // callers can use sessionId() right away.
        waitFor(() -> Crisp.getSessionIdentifier(app()) != null);
        return controller;
    }

    static String sessionId() {
        return Crisp.getSessionIdentifier(app());
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline, 15000 ms from the first round.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round first runs every due main-looper task, so callbacks posted from other
            // threads run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws AssertionError, which ends the loop.
                fail("condition not met in time");
            }
            // A short pause lets work on other threads progress between rounds.
            Thread.sleep(20);
        }
    }

    /**
     * Like BooleanSupplier, but allowed to throw checked exceptions.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Like {@link #waitFor}, for a check that may throw (e.g. on a key the server has not recorded yet): that does not
     * hold.
     */
    static void await(Check check) throws InterruptedException {
        // Any exception counts as false and is retried until the 15-second deadline.
        waitFor(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * isShown also needs every ancestor visible and attached, so a view inside a hidden container
     * counts as not shown; an absent id gives false, not an exception.
     */
    static boolean shown(ChatActivity activity, @IdRes int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * The state the stand-in server recorded for the current session.
     */
    static JSONObject recorded() throws Exception {
        // The session id is read at call time, so this follows whichever session is current.
        return new JSONObject(http("GET", "/operator/sessions/" + sessionId(), null));
    }

    /**
     * Acts as the operator on the current session.
     */
    static JSONObject operator(String method, String path, String body) throws Exception {
        // path is appended after the session id, e.g. "/state" gives
        // "/operator/sessions/<id>/state".
        return new JSONObject(http(method, "/operator/sessions/" + sessionId() + path, body));
    }

    static String http(String method, String path, String body) throws Exception {
        // Goes through stub() for the base, which also starts the server if no test has yet.
        HttpURLConnection connection = (HttpURLConnection) new URL(stub() + path).openConnection();
        connection.setRequestMethod(method);
        // A null body sends no request body and no content type, as for a GET.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Codes from 400 up are read from the error stream, because getInputStream throws for
        // them; an error reply's body is returned like any other.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // body; an empty body yields "".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    static JSONArray array(JSONObject object, String key) throws Exception {
        return object.getJSONArray(key);
    }

    /**
     * Reads a field by name whatever its access; the null receiver means only static fields work.
     */
    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field by name; primitive fields take boxed values such as false or 0.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
