/*
 * Keeps one flat list of chat messages for a RecyclerView and maps each message to a row type and
 * view holder. The change methods keep the list in date order with the typing row at the end, and
 * notify exact positions. They also track the visitor's last sent message so the read receipt can
 * follow it. Binding sets side, spacing, avatar and status before the content. The recycle, attach
 * and detach callbacks stop or restart the media and animations that rows own.
 */
package im.crisp.client.internal.viewholder;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import im.crisp.client.R;
import im.crisp.client.internal.cache.MediaController;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.FieldData;
import im.crisp.client.internal.message.AudioMessage;
import im.crisp.client.internal.message.FieldMessage;
import im.crisp.client.internal.model.ChatStatus.ChatStatusType;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.socket.ChatController;
import im.crisp.client.internal.utils.AudioPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * The chat's message list, in date order, with the typing bubble always last. Each kind of message
 * gets its own row: text (with its link preview), file, image, animation, audio, form field,
 * identity prompt and typing.
 * <p>
 * A row is placed on the visitor's or the operator's side, spaced by message group, shows the
 * operator avatar on the last message of a run, and, on the visitor's messages, the delivery error
 * or (on the last one) the read receipt. Called on the main thread.
 */
public final class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values only tell the row kinds apart within this adapter. TYPE_IMAGE has no message
     * type of its own and is chosen from FILE content.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_FILE = 1;
    private static final int TYPE_IMAGE = 2;
    private static final int TYPE_ANIMATION = 3;
    private static final int TYPE_AUDIO = 4;
    private static final int TYPE_FIELD = 5;
    private static final int TYPE_IDENTITY = 6;
    private static final int TYPE_TYPING = 7;

    /**
     * This is the only store of rows, and a row's position is its index here. Every change below
     * must be followed by the matching notify call at that index.
     */
    private final ArrayList<Message> messages = new ArrayList<>();

    /**
     * @param messagesByDate The cached messages, grouped by day.
     */
    public MessagesAdapter(@NonNull TreeMap<Date, ArrayList<Message>> messagesByDate) {
        // TreeMap iterates its keys in ascending order, so days are added oldest first. Within a
        // day, messages keep the order of the cached list.
        for (ArrayList<Message> day : messagesByDate.values()) {
            this.messages.addAll(day);
        }
        // Row ids come from message ids, so each listed message needs a distinct id for
        // RecyclerView to track rows.
        setHasStableIds(true);
    }

    // region Changes

    /**
     * Inserts a message at its place by date (a message already listed is updated instead).
     */
    public void addMessage(@NonNull Message message) {
        // A known id is replaced in place and is not moved, even if its date changed.
        int existing = indexOf(message.getId());
        if (existing != -1) {
            this.messages.set(existing, message);
            notifyItemChanged(existing);
            return;
        }
        // The visitor's last message is captured before the list changes, so refreshLastOwn can
        // tell whether it moved.
        Long previousLastOwn = lastOwnId();
        int index = this.messages.size();
        // A typing message always goes to the end. Any other message walks back past typing rows
        // and rows dated after it. With [10:00, 10:05, typing], a 10:03 message is inserted at
        // index 1. A message with an equal date goes after the existing one.
        if (message.getType() != Message.Type.TYPING) {
            while (index > 0) {
                Message previous = this.messages.get(index - 1);
                if (previous.getType() != Message.Type.TYPING && !previous.getDate().after(message.getDate())) {
                    break;
                }
                index--;
            }
        }
        this.messages.add(index, message);
        notifyItemInserted(index);
        refreshLastOwn(previousLastOwn);
    }

    /**
     * Shows the new version of a listed message.
     */
    public void updateMessage(@NonNull Message message) {
        int index = indexOf(message.getId());
        if (index != -1) {
            this.messages.set(index, message);
            notifyItemChanged(index);
        }
    }

    public void removeMessage(@NonNull Message message) {
        int index = indexOf(message.getId());
        if (index != -1) {
            Long previousLastOwn = lastOwnId();
            this.messages.remove(index);
            notifyItemRemoved(index);
            refreshLastOwn(previousLastOwn);
        }
    }

    /**
     * The server confirmed the message: its delivery error, if any, goes.
     */
    public void markMessageDelivered(@NonNull Message message) {
        // The failed flag is cleared on the given object. A message that is not listed yet is
        // inserted rather than dropped.
        message.setFailed(false);
        if (indexOf(message.getId()) != -1) {
            updateMessage(message);
        } else {
            addMessage(message);
        }
    }

    /**
     * Shows a listed message again with its new read state.
     */
    public void acknowledgeMessage(@NonNull Message message) {
        updateMessage(message);
    }

    /**
     * The operator read these messages of the visitor.
     *
     * @param ids The fingerprints of the messages read.
     */
    public void markMessagesRead(@NonNull List<Long> ids) {
        // Null ids and ids not in the list are skipped. The read flag is set on the listed
        // instance, which may be a different object from the one the caller holds.
        for (Long id : ids) {
            int index = id != null ? indexOf(id) : -1;
            if (index != -1) {
                this.messages.get(index).setRead(true);
                notifyItemChanged(index);
            }
        }
    }

    /**
     * @return The position of the identity prompt, or {@link RecyclerView#NO_POSITION} when there
     *         is none.
     */
    public int getChatStatusPosition() {
        // This returns the first identity prompt only.
        for (int i = 0; i < this.messages.size(); i++) {
            if (this.messages.get(i).getType() == Message.Type.IDENTITY) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Switches the identity prompt to a contact type: the option with that type's label becomes the
     * only default, so the rebound row asks for that contact at once.
     */
    public void setChatStatus(@NonNull ChatStatusType type) {
        int position = getChatStatusPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Serializable content = this.messages.get(position).getContent();
        // Content that is not FieldData leaves the row unchanged.
        if (content instanceof FieldData) {
            ((FieldData) content).choose(type);
            notifyItemChanged(position);
        }
    }

    // endregion

    // region Adapter

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    @Override
    public long getItemId(int position) {
        // This is the same id that indexOf matches, which keeps stable ids and list lookups in
        // step.
        return this.messages.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = this.messages.get(position);
        Serializable content = message.getContent();
        // A message without a type is shown as text, before the switch, which would throw on null.
        if (message.getType() == null) {
            return TYPE_TEXT;
        }
        switch (message.getType()) {
            case FILE:
                // A FILE message becomes an image row only when its content is a FileContent that
                // reports an image. Otherwise it gets the file row.
                return content instanceof FileContent && ((FileContent) content).isImage() ? TYPE_IMAGE : TYPE_FILE;
            case ANIMATION:
                return TYPE_ANIMATION;
            case AUDIO:
                return TYPE_AUDIO;
            case FIELD:
                return TYPE_FIELD;
            case IDENTITY:
                return TYPE_IDENTITY;
            case TYPING:
                return TYPE_TYPING;
            case TEXT:
            default:
                return TYPE_TEXT;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_FILE:
                return new FileMessageViewHolder(inflate(parent, R.layout.crisp_row_message_file));
            case TYPE_IMAGE:
                return new ImageMessageViewHolder(inflate(parent, R.layout.crisp_row_message_image));
            case TYPE_ANIMATION:
                return new ImageViewHolder(inflate(parent, R.layout.crisp_row_message_animation));
            case TYPE_AUDIO:
                return new AudioViewHolder(inflate(parent, R.layout.crisp_row_message_audio));
            case TYPE_FIELD:
                return new FieldViewHolder(inflate(parent, R.layout.crisp_row_message_field));
            case TYPE_IDENTITY:
                return new IdentityMessageViewHolder(inflate(parent, R.layout.crisp_row_message_identity));
            case TYPE_TYPING:
                return new TypingViewHolder(inflate(parent, R.layout.crisp_row_message_typing));
            case TYPE_TEXT:
            default:
                return new TextMessageViewHolder(inflate(parent, R.layout.crisp_row_message_text));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Message message = this.messages.get(position);
        // Every holder made by onCreateViewHolder must extend MessageViewHolder, or this cast
        // throws.
        MessageViewHolder row = (MessageViewHolder) holder;
        boolean fromOperator = message.isFromOperator();

        // The side first: the rows colour themselves by side
        row.setMine(!fromOperator);
        // Group spacing and the avatar slot are set on every bind, because a reused row may still
        // carry another message's layout.
        row.setTopSpacing(message.isNewGroup());
        row.updateAvatar(message.isShowAvatar());
        // The avatar picture is only loaded for operator messages flagged to show it. Visitor rows
        // only get their avatar slot updated.
        if (fromOperator && message.isShowAvatar()) {
            row.loadAvatar(Operator.fromUser(message.getUser()));
        }
        // Status is bound before the content.
        bindStatus(row, message, position);
        bindContent(row, message);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ImageViewHolder) {
            // Cancelling the pending image load stops a late picture from landing on the row once
            // it is reused.
            MediaController.getInstance().cancel((ImageViewHolder) holder);
        } else if (holder instanceof AudioViewHolder) {
            // A row scrolled away stops its audio, so the player never updates a reused row
            Object uri = holder.itemView.getTag(R.id.crisp_media_tag_audio);
            // The tag is set in bindContent, and a row never bound to audio has no Uri tag and is
            // skipped.
            if (uri instanceof Uri) {
                AudioPlayer.getInstance(holder.itemView.getContext()).stop((Uri) uri);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Animations run only while the row is attached to the window, and are stopped again in
        // onViewDetachedFromWindow.
        if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).startAnimation();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).stopAnimation();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Rows are updated in place: a cross-fade would swap the holder and drop a field's focus
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    // endregion

    // region Binding

    @NonNull
    private static View inflate(@NonNull ViewGroup parent, @LayoutRes int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    /**
     * Visitor messages show their delivery error or, on the last one once read, the read receipt.
     * Operator messages and local prompts show no status.
     */
    private void bindStatus(@NonNull MessageViewHolder row, @NonNull Message message, int position) {
        // Pending messages and operator messages show no status.
        if (message.isFromOperator() || message.isPending()) {
            row.setStatus(false, false);
        } else if (message.isRead() && isLastOwn(position)) {
            row.applyStatus(true, true, false, false);
        } else {
            row.setStatus(message.isFailed(), message.isSent());
        }
    }

    private void bindContent(@NonNull MessageViewHolder row, @NonNull Message message) {
        Serializable content = message.getContent();
        if (row instanceof TextMessageViewHolder) {
            TextMessageViewHolder text = (TextMessageViewHolder) row;
            text.bind(message.getPreview());
            // Content that is not TextContent renders as an empty string, so the row never shows
            // stale text.
            text.renderMarkdown(content instanceof TextContent ? ((TextContent) content).getText() : "");
        } else if (row instanceof FileMessageViewHolder && content instanceof FileContent) {
            ((FileMessageViewHolder) row).bind((FileContent) content);
        } else if (row instanceof ImageMessageViewHolder && content instanceof FileContent) {
            FileContent file = (FileContent) content;
            // Without a URL, no load is started.
            if (file.getUrl() != null) {
                ((ImageMessageViewHolder) row).setImageUrl(file.getUrl());
            }
            // The click opens the gallery for the file captured at bind time.
            row.content.setOnClickListener(v -> ChatController.getInstance().showGallery(file));
        } else if (row instanceof ImageViewHolder && content instanceof AnimationContent) {
            ((ImageViewHolder) row).showImage((AnimationContent) content);
        } else if (row instanceof AudioViewHolder && content instanceof AudioMessage) {
            AudioMessage audio = (AudioMessage) content;
            ((AudioViewHolder) row).bind(audio);
            // The audio Uri is stored on the row, so onViewRecycled stops exactly this track.
            row.itemView.setTag(R.id.crisp_media_tag_audio, Uri.parse(audio.getUrl().toString()));
        } else if (row instanceof FieldViewHolder && content instanceof FieldMessage) {
            ((FieldViewHolder) row).bind((FieldMessage) content, message.getId());
        } else if (row instanceof IdentityMessageViewHolder && content instanceof FieldData) {
            ((IdentityMessageViewHolder) row).bind((FieldData) content, message.getId());
        } else if (row instanceof TypingViewHolder) {
            ((TypingViewHolder) row).startAnimation();
        }
    }

    /**
     * The search runs from the end and returns the last match, or -1 when the id is absent.
     */
    private int indexOf(long id) {
        for (int i = this.messages.size() - 1; i >= 0; i--) {
            if (this.messages.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Own messages are the visitor's sent ones. Pending local prompts do not count, as in
     * bindStatus.
     */
    private static boolean isOwn(@NonNull Message message) {
        return !message.isFromOperator() && !message.isPending();
    }

    /**
     * The row is last when no own message follows it, which costs a scan to the end of the list on
     * each status bind.
     */
    private boolean isLastOwn(int position) {
        for (int i = position + 1; i < this.messages.size(); i++) {
            if (isOwn(this.messages.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return The fingerprint of the visitor's last message, or null when there is none.
     */
    @Nullable
    private Long lastOwnId() {
        for (int i = this.messages.size() - 1; i >= 0; i--) {
            if (isOwn(this.messages.get(i))) {
                return this.messages.get(i).getId();
            }
        }
        return null;
    }

    /**
     * Rebinds the visitor's former and new last messages when they differ, so the read receipt
     * moves to the last one.
     */
    private void refreshLastOwn(@Nullable Long previousLastOwn) {
        // For example, when the visitor sends B after A, the previous value is A and the current
        // one is B. Both rows are rebound, so A loses the receipt and B can show it.
        Long lastOwn = lastOwnId();
        if (previousLastOwn != null && !previousLastOwn.equals(lastOwn)) {
            // A former last message that has just been removed is no longer listed, so it is
            // skipped.
            int index = indexOf(previousLastOwn);
            if (index != -1) {
                notifyItemChanged(index);
            }
        }
        if (lastOwn != null && !lastOwn.equals(previousLastOwn)) {
            // lastOwn was found in the list, so indexOf cannot return -1 here.
            notifyItemChanged(indexOf(lastOwn));
        }
    }

    // endregion
}
