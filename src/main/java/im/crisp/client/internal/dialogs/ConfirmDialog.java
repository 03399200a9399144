/*
 * Offers retry or cancel after a connection failure and forwards the single choice to a Listener
 * passed to newInstance. Both buttons are tinted with the theme colour and route through choose,
 * which clears the listener before calling it so a double tap cannot fire twice. Because the
 * listener is not saved in arguments, onCreate dismisses any instance that arrives without one, so
 * only instances made through newInstance are ever visible.
 */
package im.crisp.client.internal.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;
import im.crisp.client.internal.utils.Theme;

/**
 * Asks whether to retry after a connection failure. Back and outside taps are ignored, so one of
 * the two buttons decides. The listener lives in this instance only: a copy restored after a
 * recreation has none and goes away, the recreated chat connecting again by itself.
 */
public final class ConfirmDialog extends DialogFragment {

    /**
     * Receives the user's choice, once.
     */
    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    @Nullable
    private Listener listener;

    @NonNull
    public static ConfirmDialog newInstance(@NonNull Listener listener) {
        ConfirmDialog dialog = new ConfirmDialog();
        // Kept in a plain field instead of the arguments bundle because a listener is not
        // parcelable; it is therefore lost on recreation.
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Turns off both back and outside-tap cancellation, so onCancel of the Listener only runs
        // from the cancel button.
        setCancelable(false);
        if (listener == null) {
            // A restored copy has no listener, so a choice made on it would go nowhere.
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_dialog_confirm, container, false);
        AppCompatButton retryButton = view.findViewById(R.id.crisp_dialog_confirm_retry);
        AppCompatButton cancelButton = view.findViewById(R.id.crisp_dialog_confirm_cancel);
        // Both buttons share the same colour, read once when the view is built.
        int color = Theme.ThemeColor.getThemeColor().getRegular();
        retryButton.setTextColor(color);
        cancelButton.setTextColor(color);
        retryButton.setOnClickListener(v -> choose(true));
        cancelButton.setOnClickListener(v -> choose(false));
        return view;
    }

    /**
     * Dismisses the dialog, then tells the listener; later taps do nothing.
     */
    private void choose(boolean confirm) {
        // Taking the listener and clearing the field before anything else means a second tap,
        // arriving before the dismissal completes, finds null and does nothing.
        Listener chosen = listener;
        listener = null;
        // The dismissal is allowed to lose state so a tap just after the activity saved its state
        // does not throw.
        dismissAllowingStateLoss();
        if (chosen != null) {
            if (confirm) {
                chosen.onConfirm();
            } else {
                chosen.onCancel();
            }
        }
    }
}
