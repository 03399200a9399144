/*
 * Hosts the chat screen. On creation it checks that a website has been cached, and closes itself
 * if not; otherwise it prepares SDK state, lays out an edge-to-edge window whose container is
 * padded around the system bars and keyboard, and adds the chat fragment once. Later lifecycle
 * callbacks register with the foreground tracker between onStart and onStop, register with the
 * activity registry after each resume, and release the audio player on destroy.
 */
package im.crisp.client;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.cache.MediaController;
import im.crisp.client.internal.fragments.ChatFragment;
import im.crisp.client.internal.connectivity.ForegroundTracker;
import im.crisp.client.internal.socket.ChatSocket;
import im.crisp.client.internal.utils.ActivityRegistry;
import im.crisp.client.internal.utils.Theme;

public final class ChatActivity extends AppCompatActivity {

    /**
     * Returns true when a website identifier is cached; when it is null, it logs, finishes the
     * activity and returns false.
     */
    private boolean checkConfigured() {
        DataCache cache = DataCache.getInstance(this.getApplicationContext());
        String website = cache.getWebsite();
        // finish() only schedules the close and does not return from onCreate, so onCreate stops
        // itself on a false result.
        if (website == null) {
            Log.e("CRISP", "Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(String websiteID) first!");
            this.finish();
            return false;
        }
        return true;
    }

    /**
     * Inserts the {@link ChatFragment} into its placeholder container.
     */
    private void addChatFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment chatFragment = new ChatFragment();

        transaction.add(R.id.crisp_fragment_chat_placeholder, chatFragment);
        transaction.commit();
    }

    // Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!this.checkConfigured()) { // Close the activity if the SDK is not yet configured
            // super.onCreate must still run on this early exit, because Android throws if an
            // activity's onCreate returns without calling it.
            super.onCreate(savedInstanceState);
            return;
        }
        Crisp.setAppContext(this); // Pass app context to the SDK
        MediaController.getInstance(this.getApplicationContext()); // Initialize MediaController
        ChatSocket.reinitialize(true); // Reinitialize ChatSocket
        // Turning off decor fitting lets content draw behind the system bars, which is why the
        // insets listener below pads the container itself.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        super.onCreate(savedInstanceState);
        this.setTheme(Theme.getStyle()); // Set the chat theme

        setContentView(R.layout.crisp_activity_chat);

        FrameLayout layout = this.findViewById(R.id.crisp_content_chat);
        ViewCompat.setOnApplyWindowInsetsListener(layout, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            boolean isImeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

            // The top is never padded. The bottom uses the keyboard inset while the keyboard is
            // shown and the system bar inset otherwise; for example, a system bottom of 48 and a
            // keyboard of 800 give 800 with the keyboard open and 48 with it closed.
            view.setPadding(systemInsets.left, 0, systemInsets.right, isImeVisible ? imeInsets.bottom : systemInsets.bottom);

            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });

        // Add the <code>ChatFragment</code> only on first creation
        if (savedInstanceState == null) {
            this.addChatFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ForegroundTracker.register(this.getApplicationContext());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        ActivityRegistry.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        ForegroundTracker.unregister(this.getApplicationContext());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // This also runs when checkConfigured closed the activity early, so the audio player is
        // released in that case too.
        Crisp.destroy();
        super.onDestroy();
    }

}
