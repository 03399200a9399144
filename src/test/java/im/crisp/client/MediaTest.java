/*
 * Robolectric tests of the media panel, with its smiley grid and GIF search, and of attaching
 * files, from the attachment sheet through the picker result to the upload and the sent message.
 * Picker results are injected with receiveResult on the chooser intent the sheet started. Outcomes
 * are read both from the screen (snackbars, list rows, the panel) and from the server's record of
 * messages and uploads. The error test runs its cases in order on one session, because the final
 * quota case depends on how many upload requests the earlier cases made.
 */
package im.crisp.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.upload.UploadTask;
import im.crisp.client.internal.utils.ImageFrame;
import im.crisp.client.internal.utils.Smiley;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import static im.crisp.client.Harness.recorded;
import static im.crisp.client.Harness.shown;
import static im.crisp.client.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smiley and GIF pickers of the media panel, and attaching a file.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * 10 MiB (10485760 bytes), the size these tests treat as the server's upload limit;
     * UPLOAD_LIMIT + 1 is one byte over it.
     */
    private static final int UPLOAD_LIMIT = 10 * 1024 * 1024;

    @Test
    public void smileyGoesIntoTheInputAndThePanelCloses() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        CompoundButton smileyButton = activity.findViewById(R.id.crisp_button_smiley_add);
        EditText input = activity.findViewById(R.id.crisp_edittext_compose);

        // Opening shows the panel's backdrop; the wait is on row 1 of the smiley grid, which
        // exists only once the grid is bound.
        smileyButton.performClick();
        waitFor(() -> shown(activity, R.id.crisp_background_media_selection) && child(activity, R.id.crisp_recycler_smileys, 1) != null);
        child(activity, R.id.crisp_recycler_smileys, 1).findViewById(R.id.crisp_image_smiley).performClick();
        waitFor(() -> !shown(activity, R.id.crisp_background_media_selection));
        // The chosen smiley's text goes in with one trailing space, so an empty input becomes that
        // text followed by a space.
        assertEquals(Smiley.getList().get(1).toText() + " ", input.getText().toString());
        assertFalse(smileyButton.isChecked());

        // Reopened, the panel closes again on a tap of its backdrop, and the button follows
        smileyButton.performClick();
        // While the panel is open the toggle button stays checked.
        waitFor(() -> shown(activity, R.id.crisp_background_media_selection));
        assertTrue(smileyButton.isChecked());
        activity.findViewById(R.id.crisp_background_media_selection).performClick();
        waitFor(() -> !shown(activity, R.id.crisp_background_media_selection));
        assertFalse(smileyButton.isChecked());

        // The smileys' view made again shows the grid again
        smileyButton.performClick();
        waitFor(() -> child(activity, R.id.crisp_recycler_smileys, 1) != null);
        // The smileys fragment sits two managers down: the chat fragment's child manager holds the
        // media panel, whose own child manager holds the smileys.
        FragmentManager panel = activity.getSupportFragmentManager().findFragmentById(R.id.crisp_fragment_chat_placeholder)
                .getChildFragmentManager().findFragmentById(R.id.crisp_fragment_media_selection_placeholder)
                .getChildFragmentManager();
        Fragment smileys = panel.findFragmentById(R.id.crisp_fragment_smileys_placeholder);
        // commitNow applies each change at once, so the grid's view is torn down and rebuilt
        // before the wait below.
        panel.beginTransaction().detach(smileys).commitNow();
        panel.beginTransaction().attach(smileys).commitNow();
        waitFor(() -> child(activity, R.id.crisp_recycler_smileys, 1) != null);
    }

    @Test
    public void pickedGifIsSearchedSentAndAnimated() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        activity.findViewById(R.id.crisp_button_smiley_add).performClick();
        waitFor(() -> shown(activity, R.id.crisp_checkbox_gifs));
        activity.findViewById(R.id.crisp_checkbox_gifs).performClick();
        RecyclerView grid = activity.findViewById(R.id.crisp_gifs_grid);
        // Before any query the grid holds three GIFs, and the search for "love" narrows it to one.
        waitFor(() -> grid.isShown() && grid.getAdapter().getItemCount() == 3);

        EditText search = activity.findViewById(R.id.crisp_gifs_search);
        search.setText("love");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && child(activity, R.id.crisp_gifs_grid, 0) != null);
        child(activity, R.id.crisp_gifs_grid, 0).findViewById(R.id.crisp_image_gif).performClick();

        // Picking a GIF closes the panel and sends an "animation" message whose content URL ends
        // with the picked file's path.
        waitFor(() -> !shown(activity, R.id.crisp_background_media_selection) && sent("animation") != null);
        assertTrue(sent("animation").getJSONObject("content").getString("url").endsWith("/gifs/heart.gif"));
        // The list plays it: frame after frame is drawn into the row
        RecyclerView list = activity.findViewById(R.id.crisp_fragment_messages);
        // Distinct ImageFrame drawables collected across polls; three different ones show the row
        // animating rather than holding one still frame.
        Set<Object> frames = new HashSet<>();
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView image = list.getChildAt(i).findViewById(R.id.crisp_image_message);
                if (image != null && image.getDrawable() instanceof ImageFrame) {
                    frames.add(image.getDrawable());
                }
            }
            return frames.size() >= 3;
        });
    }

    @Test
    public void pickedFileIsUploadedThenSent() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        File file = tempFile("notes.txt", "meeting notes");

        // The sheet starts a chooser whose EXTRA_INTENT carries the real GET_CONTENT request for
        // any type.
        Intent picker = pick(activity, R.id.crisp_sheet_attachment_file);
        Intent chosen = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, chosen.getAction());
        assertEquals("*/*", chosen.getType());
        // The result hands over a file URI to a temp file, and the upload starts with no further
        // UI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Task by task, so the progress shown while the upload runs is seen before it goes
        View progress = activity.findViewById(R.id.crisp_progress_attachment);
        // While the progress shows, the add button is hidden.
        stepUntil(() -> progress.isShown() && !shown(activity, R.id.crisp_button_attachment_add));
        waitFor(() -> !progress.isShown() && sent("file") != null);

        JSONObject content = sent("file").getJSONObject("content");
        assertEquals(file.getName(), content.getString("name"));
        String url = content.getString("url");
        // The URL is absolute on the server; removing the base leaves the path, and fetching it
        // returns the uploaded bytes unchanged.
        assertEquals("meeting notes", Harness.http("GET", url.substring(Harness.stub().length()), null));
        // The cached message is looked up by the fingerprint the server recorded, and must carry
        // the same URL.
        Message cached = DataCache.peekInstance().getMessage(sent("file").getLong("fingerprint"));
        assertEquals(url, ((FileContent) cached.getContent()).getUrl().toString());
        // The message row shows the file's name.
        waitFor(() -> hasText(activity.findViewById(R.id.crisp_fragment_messages), R.id.crisp_text_message, "notes.txt"));
    }

    @Test
    public void attachmentErrorsShowTheirSnackbar() throws Exception {
        ActivityController<ChatActivity> chat = Harness.openChat();
        ChatActivity activity = chat.get();

        // Access: the photo picker answers OK without a file
        Intent photo = pick(activity, R.id.crisp_sheet_attachment_photo);
        assertEquals("image/*", ((Intent) photo.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // RESULT_OK with a null intent gives no URI, which is reported as an access error.
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, null);
        waitFor(() -> snackbar(activity, R.string.crisp_attachment_snackbar_error_access));

        // Upload: the file grows past the server's limit after it was picked, so the upload fails
        File growing = tempFile("growing.txt", "short");
        shadowOf(activity).receiveResult(pick(activity, R.id.crisp_sheet_attachment_file), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(growing)));
        // setLength extends the five-byte file to 10485761 bytes, one over the limit, after the
        // pick result was delivered.
        resize(growing, UPLOAD_LIMIT + 1);
        waitFor(() -> snackbar(activity, R.string.crisp_chat_chat_form_attach_alert_error));

        // Cancel: the chat stops while its upload waits for the upload thread
        CountDownLatch busy = new CountDownLatch(1);
        // UploadTask's private static executor is taken by reflection and handed a task that
        // blocks on the latch, holding the upload thread busy.
        Field uploads = UploadTask.class.getDeclaredField("EXECUTOR");
        uploads.setAccessible(true);
        ((ExecutorService) uploads.get(null)).execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        shadowOf(activity).receiveResult(pick(activity, R.id.crisp_sheet_attachment_file), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(tempFile("late.txt", "late"))));
        // The upload URL is cached when the upload task is made
        waitFor(() -> DataCache.peekInstance().getUpload() != null && DataCache.peekInstance().getUpload().getUrl() != null);
        // The chat stops while its upload waits behind the blocked task; releasing the latch and
        // resuming then leads to the cancelled snackbar.
        chat.pause().stop();
        busy.countDown();
        chat.start().resume();
        waitFor(() -> snackbar(activity, R.string.crisp_attachment_snackbar_error_cancelled));

        // Size: over the server's limit, three times; the fifth request of the session uses up the quota
        File large = tempFile("large.bin", "");
        // An empty file, then setLength to one byte over the limit.
        resize(large, UPLOAD_LIMIT + 1);
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).receiveResult(pick(activity, R.id.crisp_sheet_attachment_file), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(large)));
            // The cached upload returns to null after each refusal, so each round waits for that
            // before checking the snackbar.
            waitFor(() -> DataCache.peekInstance().getUpload() == null);
            assertTrue(snackbar(activity, R.string.crisp_chat_chat_form_attach_alert_size));
        }
        // The growing and late files made two upload requests and the three large ones three more,
        // for five; the access case made none.
        assertEquals(5, recordedUploads());

        shadowOf(activity).receiveResult(pick(activity, R.id.crisp_sheet_attachment_file), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(tempFile("small.txt", "small"))));
        // A sixth, small file is refused for quota without a new request, so the count stays at
        // five and no file message is sent.
        waitFor(() -> snackbar(activity, R.string.crisp_chat_chat_form_attach_alert_quota));
        assertEquals(5, recordedUploads());
        assertNull(sent("file"));
    }

    // region Helpers

    /**
     * Opens the attachment sheet, taps one of its rows and returns the picker intent it started.
     */
    private static Intent pick(ChatActivity activity, int row) throws Exception {
        activity.findViewById(R.id.crisp_button_attachment_add).performClick();
        waitFor(() -> {
            Dialog sheet = ShadowDialog.getLatestDialog();
            return sheet != null && sheet.isShowing() && sheet.findViewById(row) != null;
        });
        // The newest dialog is taken to be the sheet, since the wait above found the wanted row in
        // it.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.findViewById(R.id.crisp_sheet_attachment_photo).isShown());
        assertTrue(sheet.findViewById(R.id.crisp_sheet_attachment_file).isShown());
        sheet.findViewById(row).performClick();
        waitFor(() -> !sheet.isShowing());
        // getNextStartedActivityForResult consumes the recorded start, so each call to pick sees
        // only its own chooser intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        return intent;
    }

    private static File tempFile(String name, String text) throws Exception {
        // Each file gets its own temp directory, so the given name is the name that is uploaded
        // and shown.
        File dir = Files.createTempDirectory("crisp").toFile();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        file.deleteOnExit();
        dir.deleteOnExit();
        return file;
    }

    private static void resize(File file, long length) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength grows or truncates the file to exactly length bytes; the contents of any
            // added bytes are not defined.
            raf.setLength(length);
        }
    }

    /**
     * Runs the main looper one due task at a time until the condition holds, for at most 15 seconds.
     */
    private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            // A zero next-task time is treated as an empty queue; a task runs only once its time
            // has come, otherwise the thread sleeps briefly so other threads can post work.
            if (looper.getNextScheduledTaskTime().toMillis() != 0
                    && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) {
                looper.runOneTask();
            } else {
                Thread.sleep(5);
            }
        }
    }

    /**
     * The message of that type the server recorded from the visitor, or null.
     */
    private static JSONObject sent(String type) {
        try {
            JSONArray messages = recorded().getJSONArray("messages");
            // The scan runs from the newest end, so the latest matching message is returned.
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject message = messages.getJSONObject(i);
                // Only messages from "user", the visitor, count, so operator messages of the same
                // type are skipped.
                if (message.getString("from").equals("user") && message.getString("type").equals(type)) {
                    return message;
                }
            }
            return null;
        } catch (Exception e) {
            // Wrapped as AssertionError so lambdas can call this; a failure to read the record
            // fails the test rather than being retried.
            throw new AssertionError(e);
        }
    }

    private static int recordedUploads() throws Exception {
        return recorded().getJSONArray("uploads").length();
    }

    private static View child(Activity activity, int recyclerId, int position) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        // Null while the list is absent or the position is not laid out, so the result can sit
        // directly in a waitFor condition.
        RecyclerView.ViewHolder holder = recycler != null ? recycler.findViewHolderForAdapterPosition(position) : null;
        return holder != null ? holder.itemView : null;
    }

    /**
     * Whether a snackbar with that text is on screen.
     */
    private static boolean snackbar(Activity activity, int text) {
        // The search starts at the window's decor view, so the snackbar is found wherever it sits
        // in the activity's window.
        return hasText(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text,
                activity.getString(text));
    }

    /**
     * Whether a text view with that id and text is on screen in the view's tree.
     */
    private static boolean hasText(View view, int id, String text) {
        // Depth-first, and it stops at the first visible view with that id and text.
        if (view instanceof TextView && view.getId() == id && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), id, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // endregion
}
