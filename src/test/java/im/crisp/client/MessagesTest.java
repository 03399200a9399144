/*
 * Robolectric tests drive the chat activity on a 360x800 dp screen against a stub server reached
 * through Harness. The stub's operator posts messages, typing state, edits, deletions and read
 * receipts. Each test then checks three things: the rows of the message RecyclerView, the
 * DataCache singleton, and what the stub recorded. The helpers at the end find a message's adapter
 * position by its fingerprint, scroll to it and force a measure and layout so its ViewHolder
 * exists. They also poll through Harness.waitFor until asynchronous delivery settles. Call row
 * before touching a message's views, because a row that was never laid out has no holder.
 */
package im.crisp.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.fragments.GalleryFragment;
import im.crisp.client.internal.message.FieldMessage;
import im.crisp.client.internal.model.Message;

import io.noties.markwon.core.spans.StrongEmphasisSpan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message list: sending text, the operator's messages of every type, and what each row does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MessagesTest {

    @Test
    public void sendsTextWithTheButtonAndTheKeyboard() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        EditText input = activity.findViewById(R.id.crisp_edittext_compose);

        // Appending one character at a time fires the text watchers per keystroke. The stub's
        // recorded excerpt is "Hello" without the trailing space, so the preview is trimmed before
        // it is sent.
        type(input, "Hello ");
        Harness.waitFor(() -> composing("start", "Hello"));
        // With text in the compose box, clicking the button with this id sends the text.
        activity.findViewById(R.id.crisp_button_send_attachment).performClick();
        Message first = awaitDelivered(activity, "Hello");
        // A delivered send empties the compose box.
        assertEquals("", input.getText().toString());

        input.setText("Second one");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        awaitDelivered(activity, "Second one");
        // The second message is appended after the first, so the first keeps position 0.
        assertEquals(0, position(activity, first.getId()));

        // Whitespace-only text never becomes a message. The click surfaces the retry error text
        // somewhere in the window, and the cache still holds exactly the two delivered,
        // non-pending messages.
        input.setText("   ");
        activity.findViewById(R.id.crisp_button_send_attachment).performClick();
        String retry = activity.getString(R.string.crisp_chat_chat_message_error_retry);
        Harness.waitFor(() -> findText(activity.getWindow().getDecorView(), retry) != null);
        assertEquals(2, DataCache.peekInstance().getMessages().stream().filter(m -> !m.isPending()).count());
    }

    @Test
    public void showsOperatorMessagesTypingUpdatesRemovalsAndReadReceipts() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        long first = say("text", "**Hi** there");
        long second = say("text", "How can I help?");
        View firstRow = row(activity, first);
        View secondRow = row(activity, second);
        // Both messages come from the same operator and form one run. Only the last row of the run
        // shows its avatar; the earlier one is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, firstRow.findViewById(R.id.crisp_message_avatar).getVisibility());
        assertEquals(View.VISIBLE, secondRow.findViewById(R.id.crisp_message_avatar).getVisibility());
        Spanned shown = (Spanned) ((TextView) firstRow.findViewById(R.id.crisp_text_message)).getText();
        // The asterisks are consumed by the markdown renderer: "**Hi** there" shows as "Hi there",
        // with the bold span over characters 0 to 2.
        assertEquals("Hi there", shown.toString());
        StrongEmphasisSpan bold = shown.getSpans(0, shown.length(), StrongEmphasisSpan.class)[0];
        assertEquals(0, shown.getSpanStart(bold));
        assertEquals(2, shown.getSpanEnd(bold));
        // Once shown, both operator messages are reported read, and the stub records their
        // fingerprints.
        Harness.waitFor(() -> readOnServer(first) && readOnServer(second));

        // typing:true adds a synthetic row whose item id is Message.TYPING_ID and whose layout
        // holds the typing dots; typing:false takes it out of the list again.
        Harness.operator("POST", "/typing", "{\"typing\":true}");
        assertNotNull(row(activity, Message.TYPING_ID).findViewById(R.id.crisp_compose_dot_1));
        Harness.operator("POST", "/typing", "{\"typing\":false}");
        Harness.waitFor(() -> position(activity, Message.TYPING_ID) == -1);

        // An edit replaces the content in place, so the row keeps position 1 instead of moving to
        // the end.
        Harness.operator("POST", "/messages/" + second, "{\"content\":\"Updated\"}");
        Harness.waitFor(() -> "Updated".equals(text(row(activity, second), R.id.crisp_text_message)));
        assertEquals(1, position(activity, second));
        // A deletion removes the row and also the cached message.
        Harness.operator("DELETE", "/messages/" + first, null);
        Harness.waitFor(() -> position(activity, first) == -1);
        assertFalse(DataCache.peekInstance().hasMessage(first));

        Message mine = sendOwn(activity, "Thanks");
        // The visitor's own message shows no read mark until the operator posts /read; the mark
        // and the cached isRead flag then both turn on.
        assertFalse(readShown(activity, mine.getId()));
        Harness.operator("POST", "/read", null);
        Harness.waitFor(() -> readShown(activity, mine.getId()));
        assertTrue(DataCache.peekInstance().getMessage(mine.getId()).isRead());
    }

    @Test
    public void opensFilesAndShowsImagesInTheGallery() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        String url = Harness.stub() + "/gifs/wave.gif";
        // Both messages point at the same URL; only the declared type decides between a download
        // row and an image row.
        long file = say("file", new JSONObject().put("name", "report.pdf").put("type", "application/pdf")
                .put("url", url));
        long image = say("file", new JSONObject().put("name", "wave.gif").put("type", "image/gif").put("url", url));

        View fileRow = row(activity, file);
        assertEquals("report.pdf", text(fileRow, R.id.crisp_text_message));
        // The download button starts an ACTION_VIEW intent on the file URL, captured by the shadow
        // application instead of a real app.
        fileRow.findViewById(R.id.crisp_download_message).performClick();
        Intent opened = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(url), opened.getData());

        // Tapping the image content opens GalleryFragment in its container, titled with the file
        // name. Its close button removes the fragment, so gallery returns null again.
        row(activity, image).findViewById(R.id.crisp_message_content).performClick();
        Harness.waitFor(() -> gallery(activity) instanceof GalleryFragment);
        View galleryView = gallery(activity).requireView();
        assertEquals("wave.gif", text(galleryView, R.id.crisp_gallery_title));
        galleryView.findViewById(R.id.crisp_gallery_close).performClick();
        Harness.waitFor(() -> gallery(activity) == null);
    }

    @Test
    public void playsAndStopsAudioMessages() throws Exception {
        // Animations off, as on a test device: Robolectric runs the progress bar's spring animation within one
        // looper turn and moves the clock by seconds, which would end the clip early.
        Settings.Global.putFloat(Harness.app().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        ChatActivity activity = Harness.openChat().get();
        String url = Harness.stub() + "/files/voice.m4a";
        // ShadowMediaPlayer needs media info registered for the data source, here a 3000 ms clip
        // with no preparation delay, or preparing the player fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        long audio = say("audio", new JSONObject().put("url", url).put("type", "audio/mp4").put("duration", 3));
        View row = row(activity, audio);
        CheckBox control = row.findViewById(R.id.crisp_audio_control);
        TextView time = row.findViewById(R.id.crisp_audio_time);
        ProgressBar progress = row.findViewById(R.id.crisp_audio_progress);
        // Before playback the label shows the whole 3 s duration as 0:03.
        assertEquals("0:03", time.getText().toString());

        control.performClick();
        // 1100 ms of looper time into the clip, the label reads 0:01 and the progress bar has
        // moved.
        advance(1100);
        assertTrue(control.isChecked());
        assertEquals("0:01", time.getText().toString());
        assertTrue(progress.getProgress() > 0);
        // A second click stops playback and resets both the label to the full 0:03 and the
        // progress bar to 0.
        control.performClick();
        assertFalse(control.isChecked());
        assertEquals("0:03", time.getText().toString());
        assertEquals(0, progress.getProgress());

        control.performClick();
        // 3500 ms runs past the 3000 ms clip, so it completes on its own. The row resets exactly
        // as after a manual stop and stays enabled for another play.
        advance(3500);
        assertFalse(control.isChecked());
        assertTrue(control.isEnabled());
        assertEquals("0:03", time.getText().toString());
        assertEquals(0, progress.getProgress());
    }

    @Test
    public void showsLinkPreviewsThatOpenTheirLink() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        String image = Harness.stub() + "/avatars/op-alice.png";
        // The preview type "video" selects the video icon and adds a play badge over the preview
        // image.
        long message = say("text", "Watch this", new JSONObject().put("url", "https://example.com/video")
                .put("title", "A video").put("image", image).put("type", "video"));
        View row = row(activity, message);
        assertEquals("A video", text(row, R.id.crisp_text_title_preview_message));
        ImageView icon = row.findViewById(R.id.crisp_icon_title_preview_message);
        assertTrue(icon.isShown());
        assertEquals(R.drawable.crisp_icon_preview_video, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(row.findViewById(R.id.crisp_image_preview_message).isShown());
        assertTrue(row.findViewById(R.id.crisp_play_image_preview_message).isShown());

        // Clicking the preview title opens the preview's URL, not anything from the message text.
        row.findViewById(R.id.crisp_title_preview_message).performClick();
        Intent opened = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/video"), opened.getData());
    }

    @Test
    public void savesAndSubmitsFieldMessages() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        long field = say("field", new JSONObject().put("id", "order").put("text", "Your order number?")
                .put("explain", "e.g. 1234").put("value", ""));
        View row = row(activity, field);
        EditText input = row.findViewById(R.id.crisp_text_field_message);
        // Each edit is written into the cached FieldMessage's value at once, before the field is
        // submitted.
        input.setText("1234");
        assertEquals("1234", ((FieldMessage) DataCache.peekInstance().getMessage(field).getContent()).getValue());

        // Submitting shows the check mark, disables the input and hides the submit button.
        row.findViewById(R.id.crisp_button_field_message).performClick();
        assertTrue(row.findViewById(R.id.crisp_check_field_message).isShown());
        assertFalse(input.isEnabled());
        assertFalse(row.findViewById(R.id.crisp_button_field_message).isShown());
        // After the stub records the value, storedField reloads the cache from disk. Both the
        // value and the saved value must survive that reload.
        Harness.waitFor(() -> "1234".equals(recordedField(field)));
        FieldMessage stored = storedField(field);
        assertEquals("1234", stored.getValue());
        assertEquals("1234", stored.getSavedValue());
    }

    @Test
    public void composingPreviewIsNormalizedAndWithdrawnWhenCleared() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        EditText input = activity.findViewById(R.id.crisp_edittext_compose);
        // The excerpt is normalised before it is sent: outer spaces are trimmed and the inner run
        // is collapsed, so "  hi   there  " becomes "hi there". Clearing the box sends a stop with
        // an empty excerpt.
        type(input, "  hi   there  ");
        Harness.waitFor(() -> composing("start", "hi there"));
        input.setText("");
        Harness.waitFor(() -> composing("stop", ""));
    }

    @Test
    public void avatarsAndReadReceiptsFollowTheSenders() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        long before = say("text", "One");
        Message first = sendOwn(activity, "Mine");
        long second = say("text", "Two");
        long third = say("text", "Three");
        // The visitor's own message ends the first operator run, so "One" shows its avatar. "Two"
        // is followed by "Three" from the same operator, so only "Three" does. An edit to "Two"
        // must not change that.
        assertEquals(View.VISIBLE, avatar(activity, before));
        assertEquals(View.INVISIBLE, avatar(activity, second));
        assertEquals(View.VISIBLE, avatar(activity, third));
        Harness.operator("POST", "/messages/" + second, "{\"content\":\"Two!\"}");
        Harness.waitFor(() -> "Two!".equals(text(row(activity, second), R.id.crisp_text_message)));
        assertEquals(View.INVISIBLE, avatar(activity, second));

        // The read mark is shown only on the newest own message. The earlier one stays unmarked
        // after /read, and a newer unread message takes the mark away from the last one.
        Message last = sendOwn(activity, "Mine again");
        Harness.operator("POST", "/read", null);
        Harness.waitFor(() -> readShown(activity, last.getId()));
        assertFalse(readShown(activity, first.getId()));
        Message newer = sendOwn(activity, "And more");
        Harness.waitFor(() -> !readShown(activity, last.getId()));
        assertFalse(readShown(activity, newer.getId()));
    }

    @Test
    public void typingRowStaysLastAndGoesWhenTheOperatorAnswers() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        sendOwn(activity, "Hello");
        // Two typing:true events in a row must not add a second typing row. row waits until the
        // first one is listed.
        Harness.operator("POST", "/typing", "{\"typing\":true}");
        Harness.operator("POST", "/typing", "{\"typing\":true}");
        row(activity, Message.TYPING_ID);
        Message mine = sendOwn(activity, "Anyone?");
        int count = list(activity).getAdapter().getItemCount();
        // The typing row stays last even when the visitor sends after it, and the new message
        // lands just before it.
        assertEquals(count - 1, position(activity, Message.TYPING_ID));
        assertEquals(count - 2, position(activity, mine.getId()));
        long answer = say("text", "Yes");
        // An operator message ends the typing state: the typing row goes and the answer takes the
        // last position. The synthetic row is never put into the cache.
        Harness.waitFor(() -> position(activity, Message.TYPING_ID) == -1);
        assertEquals(count - 1, position(activity, answer));
        assertFalse(DataCache.peekInstance().hasMessage(Message.TYPING_ID));
    }

    @Test
    public void oneAudioPlaysAtATimeAndAFailingOneResets() throws Exception {
        Settings.Global.putFloat(Harness.app().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        ChatActivity activity = Harness.openChat().get();
        CheckBox[] controls = new CheckBox[3];
        for (int i = 0; i < 3; i++) {
            String url = Harness.stub() + "/files/voice" + i + ".m4a";
            // The first two sources play 3000 ms clips. The third is set to throw an IOException
            // when the player opens it.
            if (i < 2) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
            } else {
                ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreadable"));
            }
            long audio = say("audio", new JSONObject().put("url", url).put("type", "audio/mp4").put("duration", 3));
            controls[i] = row(activity, audio).findViewById(R.id.crisp_audio_control);
        }
        controls[0].performClick();
        advance(100);
        // Starting a second clip stops the first, so only one control is ever checked.
        controls[1].performClick();
        advance(100);
        assertFalse(controls[0].isChecked());
        assertTrue(controls[1].isChecked());
        controls[2].performClick();
        advance(100);
        // The failing clip also stops the one that was playing, then falls back to unchecked. It
        // stays enabled so it can be tried again.
        assertFalse(controls[1].isChecked());
        assertFalse(controls[2].isChecked());
        assertTrue(controls[2].isEnabled());
    }

    @Test
    public void fieldKeepsWhatIsTypedWhenItsRowIsShownAgain() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        long field = say("field", new JSONObject().put("id", "order").put("text", "Your order number?")
                .put("explain", "e.g. 1234").put("value", ""));
        EditText input = row(activity, field).findViewById(R.id.crisp_text_field_message);
        input.setText("12");
        // The number of text watchers is taken before any rebind, to compare after it.
        int watchers = shadowOf(input).getWatchers().size();
        long next = say("text", "Take your time");
        row(activity, next);
        // Laying out the list again after a new message still shows the typed "12", which is also
        // the cached value.
        assertEquals("12", text(row(activity, field), R.id.crisp_text_field_message));
        assertEquals("12", ((FieldMessage) DataCache.peekInstance().getMessage(field).getContent()).getValue());
        // Bound again, the field still saves each keystroke once
        list(activity).getAdapter().notifyItemChanged(position(activity, field));
        // advance(0) runs the pending main-looper work so the change is rebound. The same EditText
        // is reused, and an unchanged watcher count shows the rebind added no second watcher.
        advance(0);
        assertEquals(input, row(activity, field).findViewById(R.id.crisp_text_field_message));
        assertEquals(watchers, shadowOf(input).getWatchers().size());
    }

    @Test
    public void previewWithoutImageShowsNoBadgeAndARemovedPreviewGoes() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        long message = say("text", "See", new JSONObject().put("url", "https://example.com/page").put("type", "link"));
        View row = row(activity, message);
        // Without a title the preview falls back to its URL. The "link" type shows the link icon
        // and neither an image nor a play badge.
        assertEquals("https://example.com/page",
                text(row, R.id.crisp_text_title_preview_message));
        assertEquals(R.drawable.crisp_icon_preview_link,
                shadowOf(((ImageView) row.findViewById(R.id.crisp_icon_title_preview_message)).getDrawable())
                        .getCreatedFromResId());
        assertFalse(row.findViewById(R.id.crisp_image_preview_message).isShown());
        assertFalse(row.findViewById(R.id.crisp_play_image_preview_message).isShown());
        // Posting a null preview through an edit removes the preview title from the row.
        Harness.operator("POST", "/messages/" + message, "{\"preview\":null}");
        Harness.waitFor(() -> !row(activity, message).findViewById(R.id.crisp_title_preview_message).isShown());
    }

    // region Helpers

    private static long say(String type, Object content) throws Exception {
        // Same as the three-argument form, with no preview.
        return say(type, content, null);
    }

    /**
     * The stub's operator sends a message; returns its fingerprint.
     */
    private static long say(String type, Object content, JSONObject preview) throws Exception {
        // The body carries the type, the content (a string or a JSON object) and an optional
        // preview. The stub's reply carries the assigned fingerprint, which the tests use as the
        // adapter item id and the cache key.
        JSONObject body = new JSONObject().put("type", type).put("content", content);
        if (preview != null) {
            body.put("preview", preview);
        }
        return Harness.operator("POST", "/messages", body.toString()).getLong("fingerprint");
    }

    /**
     * Sends through the keyboard's send action and returns only once the stub has confirmed the
     * message.
     */
    private static Message sendOwn(ChatActivity activity, String text) throws Exception {
        EditText input = activity.findViewById(R.id.crisp_edittext_compose);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        return awaitDelivered(activity, text);
    }

    /**
     * Returns the avatar's visibility constant, so VISIBLE and INVISIBLE can be told apart.
     */
    private static int avatar(ChatActivity activity, long id) {
        return row(activity, id).findViewById(R.id.crisp_message_avatar).getVisibility();
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so the mark counts only if it is
     * really on screen.
     */
    private static boolean readShown(ChatActivity activity, long id) {
        return row(activity, id).findViewById(R.id.crisp_message_status_read).isShown();
    }

    /**
     * Unlike setText, which replaces everything in one change, each appended character reaches the
     * watchers as a separate edit.
     */
    private static void type(EditText input, String text) {
        for (char c : text.toCharArray()) {
            input.append(String.valueOf(c));
        }
    }

    private static RecyclerView list(ChatActivity activity) {
        return activity.findViewById(R.id.crisp_fragment_messages);
    }

    /**
     * Linear scan over the adapter's stable ids. Returns -1 when the id is absent, for example
     * after a deletion or once the typing row is withdrawn.
     */
    private static int position(ChatActivity activity, long id) {
        RecyclerView.Adapter<?> adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The row of a message, once it is listed, scrolled into view and laid out.
     */
    private static View row(ChatActivity activity, long id) {
        // The InterruptedException becomes an AssertionError, so row can be called inside waitFor
        // lambdas that declare no checked exceptions.
        try {
            Harness.waitFor(() -> position(activity, id) != -1);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        RecyclerView list = list(activity);
        // Scrolling and then measuring and laying out at the current size makes RecyclerView
        // create and bind the holder right away, without waiting for a frame. Returns null if
        // there is still no holder.
        list.scrollToPosition(position(activity, id));
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForItemId(id);
        return holder != null ? holder.itemView : null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the stub confirmed the user's message with that text, then checks it is listed and cached.
     */
    private static Message awaitDelivered(ChatActivity activity, String text) throws Exception {
        // A one-element array lets the lambda hand its result out. The loop keeps the last
        // matching text in cache order, and the wait ends only once that message is no longer
        // pending.
        Message[] found = new Message[1];
        Harness.waitFor(() -> {
            for (Message m : DataCache.peekInstance().getMessages()) {
                if (m.getContent() instanceof TextContent && text.equals(((TextContent) m.getContent()).getText())) {
                    found[0] = m;
                }
            }
            return found[0] != null && !DataCache.peekInstance().isPending(found[0].getId());
        });
        // Being confirmed is not enough: the message must also be listed and recorded by the stub
        // under the same fingerprint.
        assertTrue(position(activity, found[0].getId()) != -1);
        assertTrue(recordedMessage(found[0].getId()));
        return found[0];
    }

    /**
     * Scans the stub's recorded "messages" for a fingerprint. JSON errors become assertion
     * failures rather than false.
     */
    private static boolean recordedMessage(long id) {
        try {
            JSONArray messages = Harness.recorded().getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).getLong("fingerprint") == id) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The stub records read receipts as a flat array of fingerprints.
     */
    private static boolean readOnServer(long id) {
        try {
            JSONArray read = Harness.recorded().getJSONArray("read");
            for (int i = 0; i < read.length(); i++) {
                if (read.getLong(i) == id) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The stub keeps a single "composing" object. Until one is sent it is absent, which yields
     * false rather than an error.
     */
    private static boolean composing(String type, String excerpt) {
        try {
            JSONObject composing = Harness.recorded().optJSONObject("composing");
            return composing != null && type.equals(composing.getString("type"))
                    && excerpt.equals(composing.getString("excerpt"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Recorded fields are keyed by the message id as a string. Returns null while the field is
     * unrecorded or has no value.
     */
    private static String recordedField(long id) {
        try {
            JSONObject field = Harness.recorded().getJSONObject("fields").optJSONObject(String.valueOf(id));
            return field != null ? field.optString("value", null) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The field as stored on disk: the SDK's singletons are dropped and the cache is read again.
     */
    private static FieldMessage storedField(long id) throws Exception {
        // After Harness.reset the activity's cache instance is stale, so this is only called as
        // the last step of a test.
        Harness.reset();
        return (FieldMessage) DataCache.getInstance(Harness.app()).getMessage(id).getContent();
    }

    /**
     * null when no fragment sits in the gallery container.
     */
    private static Fragment gallery(ChatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.crisp_fragment_gallery);
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text. Returns the first
     * match in child order, or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * idleFor moves the main looper's clock and runs everything due by then, which drives media
     * playback, progress and completion.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // endregion
}
