/*
 * Robolectric tests of the chat header and the helpdesk search dialog, run against the fixed
 * "busy-team" website in the server's data so that counts and titles are known in advance. One
 * test checks the header's operator and channel lists and what each channel row starts. Another
 * walks search, the article view, the browser hand-off and the bottom bar. Each test opens the
 * chat through Harness.openChat, which resets the SDK, and polls with Harness.waitFor until rows
 * are laid out before reading them by adapter position.
 */
package im.crisp.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.helpdesk2.HelpdeskSearchDialog;
import im.crisp.client.internal.socket.ChatController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeaderHelpdeskTest {

    /**
     * "busy-team" in stubs/data/websites.json: five operators, a helpdesk and a phone channel.
     */
    private static final String WEBSITE = "busy-team";

    @Test
    public void theHeaderShowsThreeAvatarsThenTheCountAndOpensChannels() throws Exception {
        ChatActivity activity = Harness.openChat(WEBSITE).get();
        RecyclerView operators = activity.findViewById(R.id.crisp_header_operators);
        RecyclerView channels = activity.findViewById(R.id.crisp_header_channels);
        // Rows exist only after the adapters are filled and laid out, so the test waits on child
        // counts before reading any row.
        Harness.waitFor(() -> operators.isShown() && operators.getChildCount() == 4 && channels.getChildCount() == 2);
        for (int i = 0; i < 3; i++) {
            assertTrue(row(operators, i).findViewById(R.id.crisp_image_operator).isShown());
        }
        TextView more = row(operators, 3).findViewById(R.id.crisp_text_more);
        assertTrue(more.isShown());
        // The count row shows the total of five with a plus, not the two operators beyond the
        // avatars.
        assertEquals("5+", more.getText().toString());

        // Row 1 is the phone channel: the click starts a dial intent carrying the number, read
        // back from the activity starts Robolectric recorded.
        row(channels, 1).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550199", dial.getData().getSchemeSpecificPart());
        // Row 0 is the helpdesk channel, which adds the search dialog as a fragment of the
        // activity.
        row(channels, 0).performClick();
        Harness.waitFor(() -> helpdesk(activity) != null);
    }

    @Test
    public void theHelpdeskSearchFindsOpensAndHandsOnArticles() throws Exception {
        // Built from stub() so the expected URLs share the running server's base.
        String helpdeskUrl = Harness.stub() + "/helpdesk/" + WEBSITE;
        ChatActivity activity = Harness.openChat(WEBSITE).get();
        RecyclerView channels = activity.findViewById(R.id.crisp_header_channels);
        Harness.waitFor(() -> channels.isShown() && channels.getChildCount() == 2);
        row(channels, 0).performClick();
        // Waits for the dialog's view as well as the fragment, because its child views exist only
        // once that view is created.
        Harness.waitFor(() -> helpdesk(activity) != null && helpdesk(activity).getView() != null);
        View dialog = helpdesk(activity).requireView();
        RecyclerView results = dialog.findViewById(R.id.crisp_helpdesk_search_results);
        EditText field = dialog.findViewById(R.id.crisp_helpdesk_search_field);
        TextView suggest = dialog.findViewById(R.id.crisp_helpdesk_search_suggest);
        View noResult = dialog.findViewById(R.id.crisp_helpdesk_search_noresult);
        // Opening lists every article.
        Harness.waitFor(() -> results.getAdapter().getItemCount() == 4);

        // A query with no match shows the no-result view in place of the list.
        field.setText("quantum");
        Harness.waitFor(() -> noResult.isShown() && !results.isShown());
        field.setText("password");
        // "password" matches two articles, and the suggestion line shows the title that row 0 also
        // holds.
        Harness.waitFor(() -> results.isShown() && results.getAdapter().getItemCount() == 2
                && "Reset your password".contentEquals(suggest.getText()));
        assertFalse(noResult.isShown());

        // Rows are bound asynchronously, so position 0 may have no view holder until a later pass.
        Harness.waitFor(() -> results.findViewHolderForAdapterPosition(0) != null);
        TextView article = (TextView) row(results, 0);
        assertEquals("Reset your password", article.getText().toString());
        // Opening an article swaps the results for the article bar and a WebView loaded at the
        // article's URL, the helpdesk base plus "/en/article/reset-password".
        article.performClick();
        String articleUrl = helpdeskUrl + "/en/article/reset-password";
        WebView web = dialog.findViewById(R.id.crisp_helpdesk_article_content);
        assertTrue(dialog.findViewById(R.id.crisp_helpdesk_article_bar).isShown() && web.isShown());
        assertFalse(results.isShown());
        assertEquals(articleUrl, shadowOf(web).getLastLoadedUrl());

        installBrowser();
        dialog.findViewById(R.id.crisp_helpdesk_article_open).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(articleUrl, browse.getDataString());

        // Back restores the search bar and the same result list, and hides the article views
        // again.
        dialog.findViewById(R.id.crisp_helpdesk_article_back).performClick();
        assertTrue(dialog.findViewById(R.id.crisp_helpdesk_search_bar).isShown() && results.isShown());
        assertFalse(dialog.findViewById(R.id.crisp_helpdesk_article_bar).isShown() || web.isShown());

        // The bottom bar opens the helpdesk root, not the current article.
        dialog.findViewById(R.id.crisp_helpdesk_bottombar).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(helpdeskUrl, open.getDataString());
    }

    @Test
    public void theBottomBarOpensNothingWithoutAHelpdesk() throws Exception {
        ChatActivity activity = Harness.openChat("orange-shop").get();
        // Opened through the controller rather than through a header row.
        ChatController.getInstance().showHelpdesk();
        Harness.waitFor(() -> helpdesk(activity) != null && helpdesk(activity).getView() != null);
        helpdesk(activity).requireView().findViewById(R.id.crisp_helpdesk_bottombar).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static View row(RecyclerView list, int position) {
        // Throws NullPointerException if that position has no view holder yet, so callers wait for
        // the rows first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static HelpdeskSearchDialog helpdesk(ChatActivity activity) {
        // Returns the first HelpdeskSearchDialog among the activity's top-level fragments, or null
        // while none is added.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HelpdeskSearchDialog) {
                return (HelpdeskSearchDialog) fragment;
            }
        }
        return null;
    }

    /**
     * The dialog hands an article over only when some app can view it.
     */
    private static void installBrowser() {
        ShadowPackageManager packages = shadowOf(Harness.app().getPackageManager());
        // Registered only in Robolectric's package manager, so no real app has to be installed.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        // VIEW with the default category on http data is what an implicit browse intent resolves
        // against.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, filter);
    }
}
