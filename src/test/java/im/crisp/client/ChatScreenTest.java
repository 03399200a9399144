/*
 * Robolectric tests that open the chat screen and check what it shows: closing when the SDK is not
 * configured, message history restored from the cache, the offline banner, and colours from the
 * website theme. Each test opens chats through Harness and polls with waitFor until asynchronous
 * work has updated the UI. Tests also change shared state on the server through Harness.operator
 * and then check the effect. settingsLoading reads a static flag of ChatSocket so a test can wait
 * until one settings load ends before starting another.
 */
package im.crisp.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.dialogs.ChatDialog;
import im.crisp.client.internal.socket.ChatSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * "busy-team" in stubs/data/websites.json: its colour, and the 12%-darker shade at 18% opacity the separators use.
     */
    private static final int GREEN = 0xFF2F9E44;
    private static final int GREEN_600_18 = 0x2E298B3C;

    @Test
    public void openingTheChatClosesWhenUnconfiguredAndOtherwiseShowsTheThemedChat() throws Exception {
        // Starts from an empty configuration, so launching the activity has no website to load.
        Harness.fresh();
        ActivityController<ChatActivity> unconfigured = Robolectric.buildActivity(ChatActivity.class).setup();
        assertTrue(unconfigured.get().isFinishing());
        // The error is looked for in the log under the tag CRISP, not taken from an exception.
        assertTrue(ShadowLog.getLogsForTag("CRISP").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("not been configured")));
        // Its failed settings load must be over before the next chat starts one.
        Harness.waitFor(() -> !settingsLoading());
        unconfigured.pause().stop().destroy();

        // A first visit leaves an operator message in the cache.
        ActivityController<ChatActivity> first = Harness.openChat("busy-team");
        Harness.operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"Welcome back\"}");
        Harness.waitFor(() -> DataCache.peekInstance().getMessages().size() == 1);
        first.pause().stop().destroy();
        // Forgets earlier dialogs, so the lookup below only finds the ones the relaunched chat
        // showed.
        ShadowDialog.reset();

        // The relaunch gets no website argument here. The message count below shows the cached
        // history of the first visit is used.
        ChatActivity activity = Harness.launch().get();
        Harness.waitFor(() -> Harness.shown(activity, R.id.crisp_edittext_compose));
        Dialog loading = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.crisp_dialog_chat_progress) != null).findFirst().orElse(null);
        // The progress dialog must have been shown and then dismissed once the compose box
        // appeared.
        assertTrue(loading != null && !loading.isShowing());
        RecyclerView messages = activity.findViewById(R.id.crisp_fragment_messages);
        assertEquals(1, messages.getAdapter().getItemCount());
        View header = ((ViewGroup) activity.findViewById(R.id.crisp_fragment_header_placeholder)).getChildAt(0);
        assertTrue(header.isShown());
        // The header background is a plain ColorDrawable in the website colour. The cast fails if
        // another drawable type is used.
        assertEquals(GREEN, ((ColorDrawable) header.getBackground()).getColor());
    }

    @Test
    public void theOfflineBannerFollowsTheNetworkAndTheSocket() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        Harness.waitFor(() -> Harness.shown(activity, R.id.crisp_edittext_compose));
        ConnectivityManager manager =
                (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // The first network callback registered on the shadow ConnectivityManager is taken as the
        // chat's own; the test relies on it being the one the screen listens to.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        assertFalse(Harness.shown(activity, R.id.crisp_banner_offline));

        // Losing the network alone shows the banner, and getting it back hides it again.
        callback.onLost(network);
        Harness.waitFor(() -> Harness.shown(activity, R.id.crisp_banner_offline));
        callback.onAvailable(network);
        Harness.waitFor(() -> !Harness.shown(activity, R.id.crisp_banner_offline));

        // A server-side disconnect shows the banner through the socket, not the network.
        Harness.operator("POST", "/disconnect", null);
        Harness.waitFor(() -> Harness.shown(activity, R.id.crisp_banner_offline));
        // The network alone does not hide it while the socket is down.
        callback.onAvailable(network);
        // Runs pending main-thread work so the assertion sees the final state, since there is no
        // condition to poll for.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Harness.shown(activity, R.id.crisp_banner_offline));
    }

    @Test
    public void theWebsiteColourThemesTheScreenAndNightModeRecreatesIt() throws Exception {
        ActivityController<ChatActivity> chat = Harness.openChat("busy-team");
        ChatActivity activity = chat.get();
        Harness.waitFor(() -> Harness.shown(activity, R.id.crisp_edittext_compose));
        for (int id : new int[]{R.id.crisp_separator_banner_offline, R.id.crisp_separator_banner_dead,
                R.id.crisp_separator_compose}) {
            // All three separators must use the same derived colour.
            assertEquals(GREEN_600_18, ((ColorDrawable) activity.findViewById(id).getBackground()).getColor());
        }
        // The smiley, attachment and send buttons each get the website colour in a different tint
        // slot: button tint, image tint and background tint.
        assertEquals(GREEN, CompoundButtonCompat.getButtonTintList(
                activity.findViewById(R.id.crisp_button_smiley_add)).getDefaultColor());
        assertEquals(GREEN, ImageViewCompat.getImageTintList(
                activity.findViewById(R.id.crisp_button_attachment_add)).getDefaultColor());
        assertEquals(GREEN, ViewCompat.getBackgroundTintList(
                activity.findViewById(R.id.crisp_button_send_noattachment)).getDefaultColor());

        // The settings are announced again with every join; the stub re-emits session:joined. Same mode: kept.
        Harness.operator("POST", "/state", "{\"email_invalid\":true}");
        Harness.waitFor(() -> Harness.shown(activity, R.id.crisp_alert));
        // The state push showed the alert in the same activity, so no recreation happened without
        // a mode change.
        assertTrue(chat.get() == activity && !activity.isFinishing());
        // Switching to night mode and triggering another join is expected to replace the activity.
        RuntimeEnvironment.setQualifiers("+night");
        Harness.operator("POST", "/state", "{}");
        Harness.waitFor(() -> chat.get() != activity);
        assertTrue(activity.isDestroyed());
        ChatActivity recreated = chat.get();
        Harness.waitFor(() -> Harness.shown(recreated, R.id.crisp_edittext_compose));
        // A ChatDialog fragment must not be restored into the recreated activity.
        assertTrue(recreated.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ChatDialog));
    }

    /**
     * Reads the private static flag creating by reflection; getBoolean(null) only works because
     * the field is static. If the field is renamed, this throws AssertionError and fails the test.
     */
    private static boolean settingsLoading() {
        try {
            Field creating = ChatSocket.class.getDeclaredField("creating");
            creating.setAccessible(true);
            return creating.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
