/*
 * Keeps one controller that turns socket events into cache updates and listener calls, and turns
 * screen actions into outgoing actions. Listeners drive its lifecycle: the first one snapshots the
 * cached session and messages and asks ChatSocket for an instance, which attach() registers with
 * once it arrives; later ones get the settings, session and connection state replayed. Socket
 * callbacks are posted to the main thread, where handleEvent dispatches on the event type and
 * every field changes. shownSessionId and shownMessages track what the screens list, so that a
 * different joined session can clear it.
 */
package im.crisp.client.internal.socket;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;
import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.action.ComposeAction;
import im.crisp.client.internal.action.FieldSubmitAction;
import im.crisp.client.internal.action.ListAnimationsAction;
import im.crisp.client.internal.action.ReadMessagesAction;
import im.crisp.client.internal.action.ResetSessionAction;
import im.crisp.client.internal.action.SearchArticlesAction;
import im.crisp.client.internal.action.SendMessageAction;
import im.crisp.client.internal.action.SessionDataAction;
import im.crisp.client.internal.action.SessionEventsAction;
import im.crisp.client.internal.action.SessionSegmentsAction;
import im.crisp.client.internal.action.SetUserAction;
import im.crisp.client.internal.action.UploadRequestAction;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.AnimationsListed;
import im.crisp.client.internal.data.ArticleDetailEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ChatSession;
import im.crisp.client.internal.data.ComposeReceived;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.data.FieldData;
import im.crisp.client.internal.data.MessageRead;
import im.crisp.client.internal.data.MessageReceived;
import im.crisp.client.internal.data.MessageRemoved;
import im.crisp.client.internal.data.MessageSent;
import im.crisp.client.internal.data.MessageUpdated;
import im.crisp.client.internal.data.ResetSessionRequest;
import im.crisp.client.internal.error.RetryAction;
import im.crisp.client.internal.event.IncomingEvent;
import im.crisp.client.internal.event.OutgoingAction;
import im.crisp.client.internal.message.FieldMessage;
import im.crisp.client.internal.model.ChatStatus.ChatStatusType;
import im.crisp.client.internal.model.Identity;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.upload.Attachment;
import im.crisp.client.internal.utils.MainThread;
import im.crisp.client.internal.utils.Smiley;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The hub between the chat screens, the cache and the socket.
 * <p>
 * The first {@link ChatListener} makes it obtain the {@link ChatSocket} and register as its listener. Socket events
 * become {@link DataCache} updates and listener calls; user actions become outgoing actions. Listener calls are
 * always made on the main thread.
 */
public final class ChatController implements ChatSocket.Listener {

    private static final String TAG = "CrispController";

    private static ChatController instance;

    /**
     * Only touched on the main thread.
     */
    private final ArrayList<ChatListener> listeners = new ArrayList<>();

    @Nullable
    private ChatSocket socket;

    @Nullable
    private ChatSession settings;

    /**
     * The joined session, null while not joined.
     */
    @Nullable
    private ConnectionEvent session;

    /**
     * True between onConnected and onDisconnected; a late listener gets it replayed as
     * onSocketConnected.
     */
    private boolean connected;

    /**
     * The session the screens show and the messages they list (built from the cache, then every message announced):
     * if another session joins (the server no longer knew this one, so the socket dropped it from the cache), the
     * screens remove those messages.
     */
    @Nullable
    private String shownSessionId;

    /**
     * Messages the screens were told about for the shown session, so each one can be removed if a
     * different session joins.
     */
    private final ArrayList<Message> shownMessages = new ArrayList<>();

    @NonNull
    public static ChatController getInstance() {
        if (instance == null) {
            instance = new ChatController();
        }

        return instance;
    }

    // region Listeners
    public void addListener(@NonNull ChatListener listener) {
        // Adding the same listener twice is ignored, so it is never notified twice.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // Only the first listener starts things: it seeds the shown state from the cache and
        // obtains the socket; for later listeners the socket is already on its way.
        if (listeners.size() == 1) {
            DataCache cache = DataCache.peekInstance();
            ConnectionEvent cached = cache.getSession();
            // A cache without a session leaves shownSessionId null, so the first joined session
            // clears nothing.
            shownSessionId = cached != null ? cached.getId() : null;
            shownMessages.clear();
            shownMessages.addAll(cache.getMessages());
            obtainSocket();
        } else {
            // A late listener starts from the state the earlier ones already saw.
            if (settings != null) {
                listener.onSettingsUpdated(settings);
            }
            if (session != null) {
                listener.onSessionLoaded(session);
            }
            if (connected) {
                listener.onSocketConnected();
            }
        }
    }

    /**
     * remove returns false for a listener that is not registered, so a stray call never detaches
     * the controller from the socket.
     */
    public void removeListener(@NonNull ChatListener listener) {
        // The last listener leaving closes the socket; the next one reconnects it.
        if (listeners.remove(listener) && listeners.isEmpty() && socket != null) {
            socket.removeListener(this);
        }
    }

    private void obtainSocket() {
        // The callback result is moved to the main thread before attach touches the listeners and
        // the socket field.
        ChatSocket.initialize(new ChatSocket.Callback() {
            @Override
            public void onSuccess(@NonNull ChatSocket chatSocket) {
                MainThread.post(() -> attach(chatSocket));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
                Log.e(TAG, "Chat could not be initialized: " + error);
                // Each listener gets a RetryAction that calls obtainSocket again, so a failed
                // start can be retried from the screen.
                notifyListeners(listener -> listener.onError(new RetryAction(ChatController.this::obtainSocket)));
            }
        });
    }

    private void attach(@NonNull ChatSocket chatSocket) {
        // If every listener left while the socket was being obtained, it is not attached; the next
        // first listener obtains one again.
        if (listeners.isEmpty()) {
            return;
        }
        socket = chatSocket;
        // Replays the settings and any session, then connects.
        chatSocket.addListener(this);
    }

    private void notifyListeners(@NonNull Notification notification) {
        MainThread.post(() -> {
            // Iterates over a copy, so a listener that adds or removes listeners during dispatch
            // does not disturb the loop; the post also runs the calls after the current
            // main-thread work.
            for (ChatListener listener : new ArrayList<>(listeners)) {
                notification.dispatch(listener);
            }
        });
    }

    /**
     * Sends through the current socket, which queues while disconnected.
     *
     * @return {@code false} when there is no socket yet
     */
    private boolean send(@NonNull OutgoingAction action) {
        ChatSocket chatSocket = socket;
        if (chatSocket == null) {
            // Returning false lets the facade methods report that nothing was sent; the action is
            // not kept anywhere for later.
            return false;
        }
        chatSocket.send(action);

        return true;
    }
    // endregion

    // region ChatSocket.Listener
    // The socket calls from its own threads; the controller's state and the cache are updated on the main thread.
    @Override
    public void onConnected() {
        MainThread.post(() -> {
            // connected is set before the notification is posted, so a listener added in between
            // still gets onSocketConnected from the replay in addListener.
            connected = true;
            notifyListeners(ChatListener::onSocketConnected);
        });
    }

    @Override
    public void onDisconnected() {
        MainThread.post(() -> {
            connected = false;
            // A disconnect forgets the joined session; the next ConnectionEvent sets it again.
            session = null;
            notifyListeners(ChatListener::onSocketDisconnected);
        });
    }

    @Override
    public void onError(@NonNull Throwable error) {
        // Not wrapped in a post, because no field changes here and notifyListeners already moves
        // the calls to the main thread.
        notifyListeners(listener -> listener.onError(error));
    }

    @Override
    public void onAction(@NonNull IncomingEvent event) {
        MainThread.post(() -> handleEvent(event));
    }

    private void handleEvent(@NonNull IncomingEvent event) {
        if (event instanceof ChatSession) {
            // Settings are kept so that late listeners and every session join can replay them.
            settings = (ChatSession) event;
            notifyListeners(listener -> listener.onSettingsUpdated((ChatSession) event));
        } else if (event instanceof ConnectionEvent) {
            onSessionJoined((ConnectionEvent) event);
        } else if (event instanceof ResetSessionRequest) {
            session = null;
            notifyListeners(ChatListener::onSessionReset);
        } else if (event instanceof MessageSent) {
            // Delivery is announced only when the cache returns a message for the sent one;
            // otherwise listeners hear nothing.
            Message message = DataCache.peekInstance().consumePendingMessage(((MessageSent) event).getMessage(), true);
            if (message != null) {
                notifyListeners(listener -> listener.onMessageDelivered(message));
            }
        } else if (event instanceof MessageReceived) {
            onMessageReceived(((MessageReceived) event).getMessage());
        } else if (event instanceof MessageUpdated) {
            onMessageUpdated(((MessageUpdated) event).getMessage());
        } else if (event instanceof MessageRemoved) {
            removeMessage(((MessageRemoved) event).getFingerprint());
        } else if (event instanceof MessageRead) {
            List<Long> fingerprints = ((MessageRead) event).getFingerprints();
            DataCache.peekInstance().markMessagesRead(fingerprints);
            notifyListeners(listener -> listener.onMessagesRead(fingerprints));
        } else if (event instanceof ComposeReceived) {
            ComposeReceived compose = (ComposeReceived) event;
            // When typing stops, the typing row is removed; when it starts, a row is added only if
            // none is cached, so repeated compose events keep a single row.
            if (!compose.isComposing()) {
                removeMessage(Message.TYPING_ID);
            } else if (!DataCache.peekInstance().hasMessage(Message.TYPING_ID)) {
                addReceivedMessage(Message.typing(compose.getUser()));
            }
        } else if (event instanceof ActionEvent) {
            notifyListeners(listener -> listener.onActionEvent((ActionEvent) event));
        } else if (event instanceof AnimationsListed) {
            notifyListeners(listener -> listener.onAnimationsListed((AnimationsListed) event));
        } else if (event instanceof ArticleSearched) {
            notifyListeners(listener -> listener.onArticlesSearched((ArticleSearched) event));
        } else if (event instanceof ArticleDetailEvent) {
            notifyListeners(listener -> listener.onArticleDetail((ArticleDetailEvent) event));
        }
    }

    /**
     * Caches nothing itself: ChatSocket stored the session. Listeners see it, the facade flushes what it buffered,
     * messages still pending are sent again, and the identity prompt follows the session's reply warning.
     */
    private void onSessionJoined(@NonNull ConnectionEvent joined) {
        session = joined;
        DataCache cache = DataCache.peekInstance();
        // A join whose id differs from the shown one means the listed messages belong to the old
        // session, so each is removed from the screens; a null shownSessionId skips this.
        if (shownSessionId != null && !shownSessionId.equals(joined.getId())) {
            for (Message message : new ArrayList<>(shownMessages)) {
                notifyListeners(listener -> listener.onMessageRemoved(message));
            }
            shownMessages.clear();
        }
        shownSessionId = joined.getId();
        // Any typing row from before the join is dropped.
        removeMessage(Message.TYPING_ID);
        notifyListeners(listener -> listener.onSessionLoaded(joined));
        // The session brings its own settings (uploads, compose preview), so what is styled from the settings is
        // refreshed too.
        ChatSession current = settings;
        if (current != null) {
            notifyListeners(listener -> listener.onSettingsUpdated(current));
        }
        Crisp.activate();
        // Iterates over a copy, because sendPending asks the cache to consume pending entries
        // while the loop runs.
        for (Message message : new ArrayList<>(cache.getPendingMessages())) {
            sendPending(message);
        }
        Message identity = findIdentityMessage();
        // The identity prompt is added when the session asks to warn about replies or has an
        // invalid email, and removed otherwise.
        if (joined.shouldWarnReply() || joined.isEmailInvalid()) {
            // The prompt is never added twice, and not before settings are known, because its
            // options come from the contact types.
            if (identity == null && settings != null) {
                ArrayList<FieldData.Option> options = new ArrayList<>();
                for (ChatStatusType type : settings.options.getContactTypes()) {
                    // The option flag is true only when there is a single contact type; for
                    // example, just EMAIL gives one option flagged true.
                    options.add(new FieldData.Option(type.getLabel(), settings.options.getContactTypes().size() == 1));
                }
                addReceivedMessage(Message.identity(System.currentTimeMillis(), new FieldData(options)));
            }
        } else if (identity != null) {
            removeMessage(identity.getId());
        }
    }

    private void onMessageReceived(@NonNull Message message) {
        removeMessage(Message.TYPING_ID);
        // A message not yet read arrives flagged unread, which markMessageAsRead later checks.
        message.setUnread(!message.isRead());
        addReceivedMessage(message);
    }

    private void addReceivedMessage(@NonNull Message message) {
        // Only a message the cache accepts is tracked in shownMessages and announced.
        if (DataCache.peekInstance().addMessage(message)) {
            shownMessages.add(message);
            notifyListeners(listener -> listener.onMessageReceived(message));
        }
    }

    private void onMessageUpdated(@NonNull Message message) {
        DataCache cache = DataCache.peekInstance();
        Message current = cache.getMessage(message.getId());
        if (current != null) {
            // Grouping is the list's own state, not the server's.
            message.setNewGroup(current.isNewGroup());
            message.setShowAvatar(current.isShowAvatar());
            // Listeners hear of the update only if the cache replaced the message; a message that
            // is not cached is ignored above.
            if (cache.replaceMessage(message, true)) {
                updateMessage(message);
            }
        }
    }

    private void removeMessage(long id) {
        DataCache cache = DataCache.peekInstance();
        Message message = cache.getMessage(id);
        // The message is fetched before deletion so listeners still get its content; unknown ids
        // are ignored.
        if (message != null && cache.deleteMessage(id)) {
            notifyListeners(listener -> listener.onMessageRemoved(message));
        }
    }

    @Nullable
    private Message findIdentityMessage() {
        // Returns the first IDENTITY message, scanning a copy of the cached list.
        for (Message message : new ArrayList<>(DataCache.peekInstance().getMessages())) {
            if (message.getType() == Message.Type.IDENTITY) {
                return message;
            }
        }

        return null;
    }
    // endregion

    // region Messages
    public void sendMessage(@NonNull Message message) {
        // A message the cache rejects is reported through onMessageError and is never sent.
        if (!DataCache.peekInstance().addMessage(message)) {
            notifyListeners(ChatListener::onMessageError);
            return;
        }
        shownMessages.add(message);
        notifyListeners(listener -> listener.onMessageSent(message));
        // Sending comes after onMessageSent is posted, so screens list the message even when there
        // is no socket yet and it stays pending.
        sendPending(message);
    }

    private void sendPending(@NonNull Message message) {
        // The pending entry is consumed only once the action is handed to a socket; without one
        // the message stays pending and onSessionJoined sends it again.
        if (send(new SendMessageAction(message))) {
            DataCache.peekInstance().consumePendingMessage(message, false);
        }
    }

    /**
     * Announces a message whose cached copy changed.
     */
    public void updateMessage(@NonNull Message message) {
        notifyListeners(listener -> listener.onMessageUpdated(message));
    }

    public void markMessageAsRead(@NonNull Message message) {
        // Only an operator's unread, non-pending message is acknowledged, so repeated calls send a
        // single read action.
        if (!message.isFromOperator() || message.isPending() || !message.isUnread()) {
            return;
        }
        message.setUnread(false);
        message.setRead(true);
        // The read action and onMessageAcknowledged follow only a successful cache replace.
        if (DataCache.peekInstance().replaceMessage(message, true)) {
            send(new ReadMessagesAction(Collections.singletonList(message.getId())));
            notifyListeners(listener -> listener.onMessageAcknowledged(message));
        }
    }

    public void sendComposing(@Nullable String excerpt, boolean composing) {
        send(new ComposeAction(excerpt, composing));
    }

    public boolean requestUpload(@NonNull Attachment attachment) {
        // The socket is checked first so the cache does not start an upload that could not be
        // requested.
        return socket != null && DataCache.peekInstance().startUpload(attachment)
                && send(new UploadRequestAction(attachment));
    }

    /**
     * Writes a listed message's changed content (a field, the identity prompt) back to the cache.
     */
    private void saveMessage(long id) {
        Message message = DataCache.peekInstance().getMessage(id);
        // An id missing from the cache is ignored.
        if (message != null) {
            DataCache.peekInstance().replaceMessage(message, true);
        }
    }

    public void saveField(long id, @NonNull FieldMessage field, boolean submit) {
        saveMessage(id);
        if (submit) {
            submitField(id, field);
        }
    }

    public void submitField(long id, @NonNull FieldMessage field) {
        // Saves first so the cached message matches the value that is sent.
        saveField(id, field, false);
        send(new FieldSubmitAction(id, field.getId(), field.getSavedValue()));
    }
    // endregion

    // region Identity
    public void updateIdentity(long id, @NonNull FieldData identity, boolean submit) {
        saveMessage(id);
        if (submit) {
            // Any type other than PHONE is submitted as an email.
            if (identity.getType() == ChatStatusType.PHONE) {
                submitPhone(identity.getValue());
            } else {
                submitEmail(identity.getValue());
            }
        }
    }

    /**
     * Keeps the identity prompt's chosen type, so the prompt reopens on the same step.
     */
    public void setFieldType(@NonNull Identity.Field.Type type) {
        Message message = findIdentityMessage();
        if (message == null) {
            return;
        }
        ((FieldData) message.getContent()).choose(type == Identity.Field.Type.EMAIL ? ChatStatusType.EMAIL
                : type == Identity.Field.Type.PHONE ? ChatStatusType.PHONE : null);
        // Types other than EMAIL or PHONE pass null to choose before the message is written back.
        DataCache.peekInstance().replaceMessage(message, true);
    }

    public void submitEmail(@NonNull String email) {
        send(SetUserAction.email(email));
    }

    public void submitPhone(@NonNull String phone) {
        send(SetUserAction.phone(phone));
    }

    public void showEmailForm() {
        showContactForm(ChatStatusType.EMAIL);
    }

    public void showContactForm(@NonNull ChatStatusType type) {
        notifyListeners(listener -> listener.onChatStatusChanged(type));
    }
    // endregion

    // region Media selection, gallery and helpdesk
    public void toggleSmileyPicker(boolean opened) {
        // The smiley picker and media selection both report through onMediaSelectionToggled.
        notifyListeners(listener -> listener.onMediaSelectionToggled(opened));
    }

    public void setMediaSelectionVisible(boolean visible) {
        notifyListeners(listener -> listener.onMediaSelectionToggled(visible));
    }

    public void sendSmiley(@NonNull Smiley smiley) {
        notifyListeners(listener -> listener.onSmileySelected(smiley));
    }

    public void searchAnimations(@NonNull String query) {
        send(new ListAnimationsAction(query));
    }

    public void sendAnimation(@NonNull AnimationContent animation) {
        // Listeners hear of the selection before the message is built; if fromContent gives null,
        // no message is sent.
        notifyListeners(listener -> listener.onAnimationSelected(animation));
        Message message = Message.fromContent(animation);
        if (message != null) {
            sendMessage(message);
        }
    }

    public void showGallery(@NonNull FileContent image) {
        notifyListeners(listener -> listener.onGalleryRequested(image));
    }

    public void dismissGallery() {
        notifyListeners(ChatListener::onGalleryDismissed);
    }

    public void showHelpdesk() {
        notifyListeners(ChatListener::onHelpdeskRequested);
    }

    public void searchArticles(@NonNull String query) {
        send(new SearchArticlesAction(query));
    }
    // endregion

    // region Session and user data (public facade)
    public void resetSession(@NonNull ResetSessionRequest request) {
        send(new ResetSessionAction());
    }

    public void setSessionBool(@NonNull String key, boolean value) {
        send(new SessionDataAction(Collections.singletonMap(key, value)));
    }

    public void setSessionInt(@NonNull String key, int value) {
        send(new SessionDataAction(Collections.singletonMap(key, value)));
    }

    public void setSessionString(@NonNull String key, @NonNull String value) {
        send(new SessionDataAction(Collections.singletonMap(key, value)));
    }

    public boolean setSessionAttributes(@NonNull HashMap<String, Boolean> booleans,
                                        @NonNull HashMap<String, Integer> integers,
                                        @NonNull HashMap<String, String> strings) {
        // Merged in the order booleans, integers, strings, so a key present in several maps takes
        // the later map's value; for example, a key in both booleans and strings ends up a string.
        HashMap<String, Object> data = new HashMap<>(booleans);
        data.putAll(integers);
        data.putAll(strings);

        return send(new SessionDataAction(data));
    }

    public boolean setSessionSegments(@NonNull List<String> segments, boolean purge) {
        // The list is copied into a new ArrayList, so later changes by the caller do not alter the
        // queued action.
        return send(new SessionSegmentsAction(new ArrayList<>(segments), purge));
    }

    public void pushSessionEvents(@NonNull List<SessionEvent> events) {
        send(new SessionEventsAction(new ArrayList<>(events)));
    }

    public boolean setUserAvatar(@NonNull URL avatar) {
        return send(SetUserAction.avatar(avatar));
    }

    public boolean setUserCompany(@NonNull Company company) {
        return send(SetUserAction.company(company));
    }

    public boolean setUserEmail(@NonNull String email) {
        return send(SetUserAction.email(email));
    }

    public boolean setUserNickname(@NonNull String nickname) {
        return send(SetUserAction.nickname(nickname));
    }

    public boolean setUserPhone(@NonNull String phone) {
        return send(SetUserAction.phone(phone));
    }
    // endregion

    private interface Notification {
        /**
         * One listener call, run by notifyListeners for each listener in turn.
         */
        void dispatch(@NonNull ChatListener listener);
    }

    /**
     * What the chat screens hear from the controller, always on the main thread.
     */
    public interface ChatListener {

        void onSocketConnected();

        void onSocketDisconnected();

        /**
         * The server purged the session.
         */
        void onSessionReset();

        /**
         * The helpdesk search was requested.
         */
        void onHelpdeskRequested();

        void onGalleryDismissed();

        /**
         * A message could not be sent.
         */
        void onMessageError();

        void onSessionLoaded(@NonNull ConnectionEvent session);

        void onSettingsUpdated(@NonNull ChatSession settings);

        void onSmileySelected(Smiley smiley);

        void onAnimationSelected(AnimationContent animation);

        void onGalleryRequested(@NonNull FileContent image);

        void onMediaSelectionToggled(boolean visible);

        /**
         * A contact form (the identity row) of that type was requested.
         */
        void onChatStatusChanged(ChatStatusType type);

        void onActionEvent(@NonNull ActionEvent event);

        void onArticlesSearched(@NonNull ArticleSearched event);

        void onArticleDetail(@NonNull ArticleDetailEvent event);

        void onAnimationsListed(@NonNull AnimationsListed event);

        void onError(@NonNull Throwable error);

        /**
         * The operator read these messages of the user.
         */
        void onMessagesRead(@NonNull List<Long> fingerprints);

        void onMessageSent(@NonNull Message message);

        void onMessageReceived(@NonNull Message message);

        void onMessageUpdated(@NonNull Message message);

        /**
         * The server confirmed a message of the user.
         */
        void onMessageDelivered(@NonNull Message message);

        void onMessageRemoved(@NonNull Message message);

        /**
         * The user read a message of the operator.
         */
        void onMessageAcknowledged(@NonNull Message message);
    }
}
