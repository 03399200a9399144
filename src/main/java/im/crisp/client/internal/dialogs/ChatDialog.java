/*
 * Shows a non-titled progress dialog tinted with the theme's regular colour while the chat session
 * loads. It has no state and is never kept across recreation. Outside taps cannot close it, but
 * going back cancels it, and cancelling finishes the hosting activity, so the user leaves the chat
 * instead of staying on an unusable screen.
 */
package im.crisp.client.internal.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;
import im.crisp.client.internal.utils.Theme;

/**
 * The loading dialog shown over the chat until its session is loaded. Going back from it closes
 * the chat, since the chat behind it is not usable yet.
 */
public final class ChatDialog extends DialogFragment {

    @NonNull
    public static ChatDialog newInstance() {
        return new ChatDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 keeps the default dialog theme and only removes the title area.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // A copy restored after a recreation is dropped: the chat shows a fresh one with each view.
        if (savedInstanceState != null) {
            // The dismissal is allowed to lose state because it can run before the fragment
            // manager has finished restoring.
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_dialog_chat, container, false);
        ProgressBar progress = view.findViewById(R.id.crisp_dialog_chat_progress);
        progress.setIndeterminateTintList(
                ColorStateList.valueOf(Theme.ThemeColor.getThemeColor().getRegular()));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists only from onStart on, and getDialog() is null when the fragment is not
        // shown as a dialog.
        if (getDialog() != null) {
            // Only outside taps are blocked; back still cancels and reaches onCancel below.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        Activity activity = getActivity();
        // The fragment may already be detached when the cancel arrives, leaving nothing to finish.
        if (activity != null) {
            activity.finish();
        }
    }
}
