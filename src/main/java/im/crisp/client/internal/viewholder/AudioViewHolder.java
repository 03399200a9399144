/*
 * Renders an audio message bubble with a play toggle, progress bar and time label, and acts as the
 * shared AudioPlayer's listener while its clip plays. bind stores the clip URI and duration and
 * shows the idle state; checking the box asks the player to play that URI, unchecking asks it to
 * stop. The player's callbacks then drive the checkbox and the progress, and completion or reset
 * returns the view to idle. setMine recolors the bubble for the sender's side.
 */
package im.crisp.client.internal.viewholder;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import im.crisp.client.R;
import im.crisp.client.internal.message.AudioMessage;
import im.crisp.client.internal.utils.AudioPlayer;
import im.crisp.client.internal.utils.StringUtils;
import im.crisp.client.internal.utils.Theme;

final class AudioViewHolder extends MessageViewHolder implements AudioPlayer.AudioPlayerListener {
    private final CardView card;
    private final LinearProgressIndicator progressBar;
    private final AppCompatCheckBox playCheckBox;
    private final View cursor;
    private final AppCompatTextView timeText;
    private Uri audioUri;
    /**
     * Whole seconds as given by the message; it is the denominator of the progress fraction.
     */
    private int durationSeconds;

    AudioViewHolder(@NonNull View itemView) {
        super(itemView);

        card = itemView.findViewById(R.id.crisp_message_content);
        progressBar = itemView.findViewById(R.id.crisp_audio_progress);
        playCheckBox = itemView.findViewById(R.id.crisp_audio_control);
        cursor = itemView.findViewById(R.id.crisp_audio_cursor);
        timeText = itemView.findViewById(R.id.crisp_audio_time);

        setupListener();
    }

    private void setupListener() {
        // Also fires when onIsPlayingChanged or reset actually changes the checked state, so a
        // false from the player or a reset calls stop for the current URI.
        playCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                AudioPlayer.getInstance(context).play(audioUri, this);
            } else {
                AudioPlayer.getInstance(context).stop(audioUri);
            }
        });
    }

    private void updateProgress(long currentPositionMs) {
        // A position of -1 means idle: the label shows the full duration and the bar 0%. Example:
        // a 20 s clip at 5000 ms shows 5 s and 5000*100/20000 = 25%; a zero duration shows 100%
        // while playing.
        long currentTimeSeconds = currentPositionMs != -1 ? currentPositionMs / 1000 : durationSeconds;
        int progressPercentage = currentPositionMs != -1
                ? (durationSeconds > 0 ? (int) (currentPositionMs * 100 / (durationSeconds * 1000)) : 100)
                : 0;

        timeText.setText(StringUtils.formatTime(currentTimeSeconds));

        // The animated setProgress overload exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progressPercentage, true);
        } else {
            progressBar.setProgress(progressPercentage);
        }
    }

    @Override
    void setMine(boolean isMine) {
        super.setMine(isMine);

        card.setCardElevation(isMine ? 4 : 0);

        Resources resources = context.getResources();
        Theme.ThemeColor themeColor = Theme.ThemeColor.getThemeColor();
        int background = isMine
                ? resources.getColor(R.color.crisp_chat_messages_audio_mine_background)
                : themeColor.getRegular();
        int foreground = isMine
                ? resources.getColor(R.color.crisp_chat_messages_audio_mine_foreground)
                : resources.getColor(R.color.crisp_chat_messages_audio_theirs_foreground);

        int[][] states = new int[2][];

        // Enabled takes the full foreground color; the empty set catches the disabled state, which
        // gets the foreground at 25% alpha so a disabled control looks faded.
        states[0] = new int[]{android.R.attr.state_enabled};
        states[1] = new int[]{};

        int[] checkBoxColors = new int[2];

        checkBoxColors[0] = foreground;
        checkBoxColors[1] = Theme.ThemeColor.addAlpha(foreground, 0.25f);

        ColorStateList checkBoxColorState = new ColorStateList(states, checkBoxColors);

        card.setCardBackgroundColor(background);
        CompoundButtonCompat.setButtonTintList(playCheckBox, checkBoxColorState);
        cursor.setBackgroundColor(foreground);
        timeText.setTextColor(foreground);

        int progressBarColor = isMine
                ? resources.getColor(R.color.crisp_secondarytext_regular)
                : themeColor.getShade600();
        progressBar.setIndicatorColor(progressBarColor);
    }

    void bind(@NonNull AudioMessage message) {
        audioUri = Uri.parse(message.getUrl().toString());
        durationSeconds = message.getDuration();
        // onComplete or disable may have left a recycled holder's control disabled.
        playCheckBox.setEnabled(true);

        updateProgress(-1);
    }

    @Override
    public void disable() {
        playCheckBox.setEnabled(false);
    }

    @Override
    public void enable() {
        playCheckBox.setEnabled(true);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        playCheckBox.setChecked(isPlaying);
    }

    @Override
    public void onProgress(long positionMs) {
        updateProgress(positionMs);
    }

    @Override
    public void onComplete() {
        // The control stays disabled after playback ends until the next bind or enable call.
        playCheckBox.setEnabled(false);
        reset();
    }

    @Override
    public void reset() {
        playCheckBox.setChecked(false);
        updateProgress(-1);
    }
}
