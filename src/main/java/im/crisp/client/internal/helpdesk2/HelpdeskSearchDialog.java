/*
 * Lets the user search helpdesk articles and read one inside an embedded WebView, all within one
 * dialog. Each edit of the search field cancels any pending search and schedules a new one on a
 * background Timer. ChatController then answers through searchListener, which updates the result
 * list, the empty-result view and the suggestion title on the UI thread. Tapping a result builds
 * the article URL and swaps the search bar and results for the article bar and WebView, and the
 * back button swaps them back. The query and any open article URL survive recreation through the
 * saved-instance bundle.
 */
package im.crisp.client.internal.helpdesk2;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ChatStatus;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.channel.ChannelItem;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.AnimationsListed;
import im.crisp.client.internal.data.ArticleDetailEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.helpdesk.HelpdeskArticleAdapter;
import im.crisp.client.internal.helpdesk.HelpdeskArticleViewHolder;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.Smiley;
import im.crisp.client.internal.utils.DensityUtils;
import im.crisp.client.internal.utils.RoundedBackgroundDrawable;
import im.crisp.client.internal.utils.StringUtils;
import im.crisp.client.internal.utils.Theme;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is handed to its own adapter as the row click listener in onAttach, so taps on a
 * search result arrive in onArticleClick.
 */
public final class HelpdeskSearchDialog extends DialogFragment implements HelpdeskArticleViewHolder.ArticleClickListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String SEARCH_QUERY_KEY = "searchQuery";
    private static final String ARTICLE_URL_KEY = "articleURL";
    /**
     * Loaded into the WebView when leaving an article, and stored as currentArticleUrl so link
     * checks in shouldOverrideUrlLoading compare against it.
     */
    private static final String BLANK_PAGE_URL = "about:blank";

    /**
     * Debounce delay: each keystroke cancels the pending task and reschedules, so a search is sent
     * only after 200 ms without a further change. Typing "abc" with 100 ms between keys sends a
     * single search for "abc".
     */
    private static final int SEARCH_DELAY_MS = 200;

    /**
     * Runs tasks on its own background thread, which is why the search task posts showLoader back
     * to the UI thread. A cancelled Timer rejects new tasks, so scheduleSearch must not run after
     * onDestroy.
     */
    private final Timer searchTimer = new Timer();

    /** The search bar */
    private LinearLayout searchBar;
    /** The close button */
    private AppCompatImageButton closeButton;
    /** The search icon */
    private AppCompatImageView searchIcon;
    /** The search loader icon */
    private AppCompatImageView searchLoader;
    /** The search loader animator when performing search */
    private ObjectAnimator loaderAnimator;
    /** The search field */
    private AppCompatEditText searchField;
    /** The suggested article title */
    private AppCompatTextView searchSuggest;

    /** The bar shown while an article is opened */
    private FrameLayout articleBar;
    /** The back button from an article to the search view */
    private AppCompatImageButton articleBackButton;
    /** The "open in browser" button */
    private AppCompatImageButton articleOpenButton;

    /** The search result view */
    private RecyclerView searchResults;
    /** The `RecyclerView.Adapter` for <b>searchResults</b> */
    private HelpdeskArticleAdapter searchAdapter;
    /** The search view when there is no result matching a query */
    private AppCompatTextView noResultView;

    /** The view containing article specific views such as webview */
    private FrameLayout articleContainer;
    /** The webview displaying the article */
    private WebView articleWebView;
    /** The progress bar when loading an article */
    private ProgressBar articleProgress;

    /** The bottom bar */
    private LinearLayout bottomBar;
    /** The bottom bar icon */
    private AppCompatImageView bottomBarIcon;
    /** The bottom bar text */
    private AppCompatTextView bottomBarText;

    /** The URL of the currently opened article */
    private String currentArticleUrl;

    /** The task to be scheduled to search with a slight delay */
    private TimerTask searchTask;

    /**
     * Only onArticlesSearched and onArticleDetail act; every other callback is left empty. Each
     * acting callback switches to the UI thread before touching views.
     */
    private final ChatController.ChatListener searchListener = new ChatController.ChatListener() {

        @Override
        public void onArticlesSearched(@NonNull ArticleSearched event) {
            Activity activity = getActivity();
            // A detached fragment has no activity, so the event is dropped.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                List<ArticleSearched.Article> articles = event.getArticles();
                // An empty result hides the list and shows the no-result view. The adapter is not
                // updated in this branch, so it keeps the previous articles, hidden.
                if (articles.isEmpty()) {
                    searchResults.setVisibility(View.GONE);
                    noResultView.setVisibility(View.VISIBLE);
                } else {
                    noResultView.setVisibility(View.GONE);
                    searchResults.setVisibility(View.VISIBLE);
                    searchAdapter.setArticles(articles);
                }
                // Hide the loader
                hideLoader();
            });
        }

        @Override
        public void onArticleDetail(@NonNull ArticleDetailEvent event) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Show the suggested article title
                searchSuggest.setText(event.getTitle());
                // Hide the loader
                hideLoader();
            });
        }

        // The remaining callbacks are required by the listener interface but intentionally do
        // nothing here.
        @Override
        public void onHelpdeskRequested() {
        }

        @Override
        public void onMessageError() {
        }

        @Override
        public void onSocketConnected() {
        }

        @Override
        public void onSocketDisconnected() {
        }

        @Override
        public void onGalleryRequested(@NonNull FileContent file) {
        }

        @Override
        public void onError(@NonNull Throwable error) {
        }

        @Override
        public void onChatStatusChanged(ChatStatus.ChatStatusType status) {
        }

        @Override
        public void onMessageSent(@NonNull Message message) {
        }

        @Override
        public void onMessageDelivered(@NonNull Message message) {
        }

        @Override
        public void onMessageAcknowledged(@NonNull Message message) {
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> fingerprints) {
        }

        @Override
        public void onMessageUpdated(@NonNull Message message) {
        }

        @Override
        public void onMessageReceived(@NonNull Message message) {
        }

        @Override
        public void onMessageRemoved(@NonNull Message message) {
        }

        @Override
        public void onActionEvent(@NonNull ActionEvent actionEvent) {
        }

        @Override
        public void onAnimationsListed(@NonNull AnimationsListed animations) {
        }

        @Override
        public void onSessionLoaded(@NonNull ConnectionEvent connectionEvent) {
        }

        @Override
        public void onSettingsUpdated(@NonNull ChatSession chatSession) {
        }

        @Override
        public void onAnimationSelected(AnimationContent event) {
        }

        @Override
        public void onSessionReset() {
        }

        @Override
        public void onMediaSelectionToggled(boolean visible) {
        }

        @Override
        public void onSmileySelected(Smiley smiley) {
        }

        @Override
        public void onGalleryDismissed() {
        }
    };

    /**
     * Takes no arguments; any state comes from the saved-instance bundle instead.
     */
    public static HelpdeskSearchDialog newInstance() {
        return new HelpdeskSearchDialog();
    }

    /** Apply theme to the UI */
    private void applyTheme() {
        // The regular theme color drives the loader circle, the open button, the bottom bar text
        // and icon, and the article progress spinner.
        int themeColor = Theme.ThemeColor.getThemeColor().getRegular();
        int backButtonColor = getResources().getColor(R.color.crisp_helpdesksearch_backbutton_background);
        RoundedBackgroundDrawable backButtonBackground = new RoundedBackgroundDrawable(backButtonColor, DensityUtils.dpToPx(2));
        RoundedBackgroundDrawable loaderBackground = new RoundedBackgroundDrawable(themeColor, DensityUtils.dpToPx(26));
        RoundedBackgroundDrawable openBackground = new RoundedBackgroundDrawable(themeColor, DensityUtils.dpToPx(2));
        searchLoader.setBackgroundDrawable(loaderBackground);
        articleOpenButton.setBackgroundDrawable(openBackground);
        articleBackButton.setBackgroundDrawable(backButtonBackground);
        // The same drawable instance is used as the background of both the back button and the
        // close button.
        closeButton.setBackgroundDrawable(backButtonBackground);
        bottomBarText.setTextColor(themeColor);
        // A single empty state set matches every view state, so the icon is tinted themeColor
        // whether pressed, focused or idle.
        ImageViewCompat.setImageTintList(bottomBarIcon,
                new ColorStateList(new int[][] { new int[0] }, new int[] { themeColor }));
        // SRC_IN keeps the spinner's own alpha shape and replaces only its color.
        articleProgress.getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(v -> dismiss());
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, including the setText call made when restoring a saved
                // query, so restoration also triggers a search.
                scheduleSearch(s.toString());
            }
        });
        searchField.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // The keyboard's search key reschedules the current text; returning false leaves the
            // action unconsumed, so default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Editable editable = searchField.getText();
                // Start a new search
                scheduleSearch(editable != null ? editable.toString() : "");
            }
            return false;
        });
        bottomBar.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            ChatSession session = DataCache.peekInstance().getSettings();
            // Does nothing if the dialog is detached, no settings are cached yet or no channel is
            // available.
            if (activity == null || session == null) return;
            // Opens the chat channel from the bottom bar, using the same channel lookup that
            // onArticleClick uses to build article URLs.
            ChannelItem channel = session.channels.fetchChannel(true);
            if (channel != null) channel.open(activity);
        });
        articleBackButton.setOnClickListener(v -> showSearch());
        articleWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Show progress bar
                articleProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hide progress bar
                articleProgress.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links leaving the current article are opened in the browser
                if (StringUtils.normalizeUrl(url).equals(currentArticleUrl)) {
                    return false;
                } else {
                    openInBrowser(url);
                    return true;
                }
            }
        });
    }

    /**
     * Only one search task is pending at a time. When it runs, it posts showLoader to the UI
     * thread and calls searchArticles from the timer thread; the answer comes back through
     * searchListener, which hides the loader. An empty query still searches (this is how the first
     * listing appears) and clears the suggestion at once rather than after the delay.
     */
    private void scheduleSearch(@NonNull final String query) {
        if (searchTask != null) {
            // Cancelling an already-run task is harmless; cancelling a pending one drops the
            // outdated query.
            searchTask.cancel();
            searchTask = null;
        }
        searchTask = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(HelpdeskSearchDialog.this::showLoader);
                }
                ChatController.getInstance().searchArticles(query);
            }
        };
        searchTimer.schedule(searchTask, SEARCH_DELAY_MS);
        // Clear searchSuggest when the search field is empty
        if (query.isEmpty()) {
            searchSuggest.setText(null);
        }
    }

    private void showLoader() {
        searchIcon.setVisibility(View.GONE);
        searchLoader.setVisibility(View.VISIBLE);
        // hideLoader pauses rather than ends the animator, so later searches resume the spin from
        // where it stopped, and only the first call starts it.
        if (loaderAnimator.isPaused()) {
            loaderAnimator.resume();
        } else {
            loaderAnimator.start();
        }
    }

    private void hideLoader() {
        searchLoader.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        // Pausing keeps the current rotation angle, which the next resume continues from.
        loaderAnimator.pause();
    }

    /**
     * Restores the search layout and empties the WebView. Loading the blank page and then clearing
     * history leaves no earlier article for the WebView to go back to.
     */
    private void showSearch() {
        articleBar.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        articleContainer.setVisibility(View.GONE);
        // Resetting this before loading the blank page lets that load pass the check in
        // shouldOverrideUrlLoading.
        currentArticleUrl = BLANK_PAGE_URL;
        articleWebView.loadUrl(BLANK_PAGE_URL);
        articleWebView.clearHistory();
        searchResults.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the search layout, records the URL for link checks, and loads the article.
     */
    private void openArticle(String articleUrl) {
        searchBar.setVisibility(View.GONE);
        articleBar.setVisibility(View.VISIBLE);
        searchResults.setVisibility(View.GONE);
        articleContainer.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        currentArticleUrl = articleUrl;
        articleWebView.loadUrl(articleUrl);
        // The open button is re-bound on every call, so it always opens the article currently
        // shown.
        articleOpenButton.setOnClickListener(v -> openInBrowser(articleUrl));
    }

    private void openInBrowser(String articleUrl) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(articleUrl));
        // Starting only when some activity resolves the intent avoids ActivityNotFoundException;
        // when none resolves, nothing happens.
        if (openBrowserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(openBrowserIntent);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Created at attach time, so it exists before onCreateView hands it to the RecyclerView.
        searchAdapter = new HelpdeskArticleAdapter(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme comes from Theme, so the dialog follows the configured appearance.
        setStyle(DialogFragment.STYLE_NORMAL, Theme.getDialogStyle());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, final Bundle savedInstanceState) {
        // Window features must be requested before any content is added, which is why this runs
        // first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.crisp_fragment_dialog_helpdesk, container, false);
        searchBar = view.findViewById(R.id.crisp_helpdesk_search_bar);
        closeButton = view.findViewById(R.id.crisp_helpdesk_search_close);
        searchIcon = view.findViewById(R.id.crisp_helpdesk_search_icon);
        searchLoader = view.findViewById(R.id.crisp_helpdesk_search_loader);
        searchField = view.findViewById(R.id.crisp_helpdesk_search_field);
        searchSuggest = view.findViewById(R.id.crisp_helpdesk_search_suggest);
        articleBar = view.findViewById(R.id.crisp_helpdesk_article_bar);
        articleBackButton = view.findViewById(R.id.crisp_helpdesk_article_back);
        articleOpenButton = view.findViewById(R.id.crisp_helpdesk_article_open);
        searchResults = view.findViewById(R.id.crisp_helpdesk_search_results);
        searchResults.setAdapter(searchAdapter);
        noResultView = view.findViewById(R.id.crisp_helpdesk_search_noresult);
        articleContainer = view.findViewById(R.id.crisp_helpdesk_article);
        articleWebView = view.findViewById(R.id.crisp_helpdesk_article_content);
        // JavaScript is enabled so article pages can run their scripts inside the WebView.
        articleWebView.getSettings().setJavaScriptEnabled(true);
        articleProgress = view.findViewById(R.id.crisp_helpdesk_article_progress);
        bottomBar = view.findViewById(R.id.crisp_helpdesk_bottombar);
        bottomBarIcon = view.findViewById(R.id.crisp_helpdesk_bottombar_icon);
        bottomBarText = view.findViewById(R.id.crisp_helpdesk_bottombar_text);
        // Capitalizes the label text taken from the layout.
        bottomBarText.setText(StringUtils.capitalize(bottomBarText.getText().toString()));
        // One full turn per second with linear timing and infinite repeats gives a constant spin.
        loaderAnimator = ObjectAnimator.ofFloat(searchLoader, View.ROTATION, 0, 360).setDuration(1000L);
        loaderAnimator.setInterpolator(new LinearInterpolator());
        loaderAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // Views must be looked up before theming and binding, since both dereference these fields.
        // Binding also comes before restoration, so the restored setText reaches the text watcher.
        applyTheme();
        bindListeners();
        // A restored query goes through setText and thus the watcher; a missing query falls back
        // to an empty search. A saved article URL then reopens that article over the search view.
        if (savedInstanceState != null) {
            String searchQuery = savedInstanceState.getString(SEARCH_QUERY_KEY);
            if (searchQuery != null) {
                searchField.setText(searchQuery);
            } else {
                scheduleSearch("");
            }
            String articleUrl = savedInstanceState.getString(ARTICLE_URL_KEY);
            if (articleUrl != null) {
                openArticle(articleUrl);
            }
        } else {
            // Search with empty query when starting for the first time
            scheduleSearch("");
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Handle article view: save the opened article URL
        outState.putString(ARTICLE_URL_KEY, articleContainer.getVisibility() == View.VISIBLE ? articleWebView.getUrl() : null);
        // Handle search view: save the search query
        Editable editable = searchField.getText();
        // The stored query is never null when written here, so restoration takes the setText
        // branch rather than the empty-search fallback.
        outState.putString(SEARCH_QUERY_KEY, editable != null ? editable.toString() : "");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Search results are only delivered while the dialog is started. A task that fires after
        // onStop still sends the search, but its answer is not received here.
        ChatController.getInstance().addListener(searchListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ChatController.getInstance().removeListener(searchListener);
    }

    @Override
    public void onDestroy() {
        // Queued searches die with the dialog, and so does the timer's thread.
        searchTimer.cancel();
        super.onDestroy();
    }

    /**
     * Builds the URL as channel URI, locale and slug. With locale "en" and slug "setup" it becomes
     * "<channel URI>/en/article/setup". The method returns silently when there are no cached
     * settings, no channel or no channel URI.
     */
    @Override
    public void onArticleClick(ArticleSearched.Article article) {
        ChatSession session = DataCache.peekInstance().getSettings();
        if (session == null) return;
        ChannelItem channel = session.channels.fetchChannel(true);
        if (channel == null) return;
        Uri channelUri = channel.getUri();
        if (channelUri != null) {
            String articleUrl = channelUri.toString() + '/' + article.getLocale() + "/article/" + article.getSlug();
            openArticle(articleUrl);
        }
    }
}
