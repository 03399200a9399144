/*
 * Robolectric tests of the identity prompt, which the chat shows as a row in the message list, of
 * the alert banner and of the banner for a dead session. Each test sets flags on the server
 * through operator("POST", "/state", ...), such as email_invalid, warn_reply or a dead status. It
 * then polls the screen with waitFor and reads back what the server stored with recorded(). The
 * helpers find the prompt by scanning the message list's laid-out children, so they see null while
 * its row is not bound or is off screen.
 */
package im.crisp.client;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.data.SessionStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import static im.crisp.client.Harness.operator;
import static im.crisp.client.Harness.recorded;
import static im.crisp.client.Harness.shown;
import static im.crisp.client.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The identity prompt, the alert banner and the dead banner.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    @Test
    public void identityPromptSubmitsTheChosenContact() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        EditText input = activity.findViewById(R.id.crisp_edittext_compose);
        // The prompt shows up only after the visitor has sent a message, so one is sent before
        // waiting for the choice.
        input.setText("hello");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> option(activity, "Phone") != null && option(activity, "Email") != null);

        option(activity, "Email").performClick();
        waitFor(() -> asking(activity, R.string.crisp_chat_chat_message_text_identity_ask_email));
        EditText field = identityRow(activity).findViewById(R.id.crisp_text_field_ask_identity_message);
        field.setText("not-an-email");
        identityRow(activity).findViewById(R.id.crisp_button_field_ask_identity_message).performClick();
        // Back from the entry step returns to the choice step; the entry step is hidden, not
        // removed, as the next assertion checks.
        identityRow(activity).findViewById(R.id.crisp_back_button_ask_identity_message).performClick();
        waitFor(() -> identityRow(activity).findViewById(R.id.crisp_pick_identity_message).isShown());
        assertFalse(identityRow(activity).findViewById(R.id.crisp_ask_identity_message).isShown());

        option(activity, "Phone").performClick();
        waitFor(() -> asking(activity, R.string.crisp_chat_chat_message_text_identity_ask_phone));
        // field was looked up before back and is reused here, so the phone form works in the same
        // EditText as the email form.
        field.setText("+33 6 12 34 56 78");
        // The keyboard's DONE action submits as the button does.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // user() re-reads the server's record on every poll; the phone is stored as typed, spaces
        // included.
        waitFor(() -> user().optString("phone").equals("+33 6 12 34 56 78"));
        // The invalid email, sent before the phone if at all, never reached the server
        assertFalse(user().has("email"));
        // With a contact known the server stops warning, and the prompt goes
        waitFor(() -> identityRow(activity) == null);
    }

    @Test
    public void invalidEmailBannerOpensTheEmailForm() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        // Setting email_invalid makes the alert and a prompt row appear together.
        operator("POST", "/state", "{\"email_invalid\": true}");
        waitFor(() -> alert(activity, R.string.crisp_chat_chat_alerts_email_invalid) && identityRow(activity) != null);

        // Tapping the alert takes the prompt straight to its email entry step.
        activity.findViewById(R.id.crisp_alert).performClick();
        waitFor(() -> asking(activity, R.string.crisp_chat_chat_message_text_identity_ask_email));

        // Clearing the flag hides the alert and removes the prompt row.
        operator("POST", "/state", "{\"email_invalid\": false}");
        waitFor(() -> !shown(activity, R.id.crisp_alert) && identityRow(activity) == null);

        // A later prompt, in the row the last one left, starts again from the choice
        operator("POST", "/state", "{\"warn_reply\": true}");
        waitFor(() -> option(activity, "Email") != null);
    }

    @Test
    public void replyWarningFollowsTheWebsiteContactOptions() throws Exception {
        // Index i pairs a website with the warning text and entry form expected for it: a new
        // website gives the default email wording, "orange-shop" the forced email one, and
        // "busy-team" the phone one.
        String[] websites = {Harness.newWebsite(), "orange-shop", "busy-team"};
        int[] texts = {R.string.crisp_chat_chat_alerts_warn_reply_email_default,
                R.string.crisp_chat_chat_alerts_warn_reply_email_force,
                R.string.crisp_chat_chat_alerts_warn_reply_phone_default};
        int[] forms = {R.string.crisp_chat_chat_message_text_identity_ask_email,
                R.string.crisp_chat_chat_message_text_identity_ask_email,
                R.string.crisp_chat_chat_message_text_identity_ask_phone};
        for (int i = 0; i < websites.length; i++) {
            // openChat resets the SDK for each website, so every round starts a new session.
            ActivityController<ChatActivity> chat = Harness.openChat(websites[i]);
            ChatActivity activity = chat.get();
            operator("POST", "/state", "{\"warn_reply\": true}");
            int text = texts[i];
            // text and form are copied into locals because a lambda can capture only effectively
            // final variables, not the changing loop index.
            waitFor(() -> alert(activity, text) && identityRow(activity) != null);
            activity.findViewById(R.id.crisp_alert).performClick();
            int form = forms[i];
            waitFor(() -> asking(activity, form));
            // The activity is torn down before the next round, so only one chat screen is alive at
            // a time.
            chat.pause().stop().destroy();
        }
    }

    @Test
    public void deadBannerShowsAfterThreeMinutesAndOpensTheContactChannel() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        // Dead for two minutes only: no banner yet
        operator("POST", "/state", status(120000));
        // Waits until the cached session status is DEAD, so the two-minute status has been applied
        // before the banner's absence is checked.
        waitFor(() -> {
            ConnectionEvent session = DataCache.peekInstance().getSession();
            return session != null && session.getStatus().getType() == SessionStatus.Type.DEAD;
        });
        // One more idle runs any work posted by the status change before the negative check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(activity, R.id.crisp_banner_status_dead));

        // 200000 ms puts the status past three minutes (180000 ms), which the two-minute case
        // stayed under.
        operator("POST", "/state", status(200000));
        waitFor(() -> shown(activity, R.id.crisp_banner_status_dead));
        activity.findViewById(R.id.crisp_banner_status_dead).performClick();
        // Tapping the dead banner starts a SENDTO intent with a mailto address for the website's
        // contact.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        assertEquals("support@example.com", intent.getData().getSchemeSpecificPart());
    }

    // region Helpers

    private static String status(long deadForMillis) {
        // The date is epoch milliseconds, e.g. now minus 120000 for a status that turned dead two
        // minutes ago, written unquoted into hand-built JSON.
        return "{\"status\": {\"type\": \"dead\", \"date\": " + (new Date().getTime() - deadForMillis) + "}}";
    }

    private static JSONObject user() {
        try {
            // Failures become AssertionError so lambdas can call this; inside waitFor that error
            // ends the test instead of being retried.
            return recorded().getJSONObject("user");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The identity prompt's row on screen, or null.
     */
    private static View identityRow(ChatActivity activity) {
        // Only laid-out children are scanned, so a row out of view counts as absent.
        RecyclerView list = activity.findViewById(R.id.crisp_fragment_messages);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.crisp_pick_identity_message) != null) {
                return row;
            }
        }
        return null;
    }

    /**
     * The prompt's choice button with that label, when the choice is on screen.
     */
    private static View option(ChatActivity activity, String label) {
        View row = identityRow(activity);
        // Null unless the choice step is visible, so a prompt in its entry step offers no options.
        if (row == null || !row.findViewById(R.id.crisp_pick_identity_message).isShown()) {
            return null;
        }
        RecyclerView picker = row.findViewById(R.id.crisp_picker_pick_identity_message);
        for (int i = 0; i < picker.getChildCount(); i++) {
            View button = picker.getChildAt(i);
            // contentEquals compares characters, whether the label is a plain String or a styled
            // CharSequence.
            if (label.contentEquals(((TextView) button).getText())) {
                return button;
            }
        }
        return null;
    }

    /**
     * Whether the prompt shows its entry step with that title.
     */
    private static boolean asking(ChatActivity activity, int title) {
        View row = identityRow(activity);
        // Both the entry step's visibility and its title are checked; the title alone tells the
        // email form from the phone form.
        return row != null && row.findViewById(R.id.crisp_ask_identity_message).isShown()
                && activity.getString(title).contentEquals(
                ((TextView) row.findViewById(R.id.crisp_title_ask_identity_message)).getText());
    }

    private static boolean alert(ChatActivity activity, int text) {
        TextView alert = activity.findViewById(R.id.crisp_alert);
        // The text is compared with the resolved string resource, so the check follows the
        // resource's current wording.
        return alert.isShown() && activity.getString(text).contentEquals(alert.getText());
    }

    // endregion
}
