/*
 * Renders the joined chat screen into a PNG and writes a text list of its visible strings, so a
 * run can be checked without a device. The single test opens the chat through Harness and waits
 * for the compose field. It then draws the decor view into a bitmap and walks the same view tree
 * depth-first to collect its text.
 */
package im.crisp.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start: opens the chat screen as a host app would, against the stand-in server, and writes what it shows to
 * target/start/screen.png and target/start/screen.txt. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartChat {

    @Test
    public void start() throws Exception {
        ChatActivity activity = Harness.openChat().get();
        // Capturing only after the compose field shows keeps the screenshot from catching an
        // earlier state.
        Harness.waitFor(() -> Harness.shown(activity, R.id.crisp_edittext_compose));
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view. Under the configured qualifiers, 360 by 640
        // dp at xhdpi's factor of 2, that is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Files.write(new File(dir, "screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("Chat session " + Harness.sessionId() + " joined; screen written to " + dir.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown also checks ancestors, so a hidden view and its whole subtree are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field contributes its hint instead, so the empty compose box still appears
            // in the text.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so text is listed in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
