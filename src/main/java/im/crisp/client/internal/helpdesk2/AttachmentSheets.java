/*
 * Shows a bottom sheet with two choices, photo or file. A click packs the chosen DialogInterface
 * button constant into a Bundle, posts it on the parent fragment manager under a fixed request
 * key, then closes the sheet. Whoever listens on that manager with the same key receives the
 * choice.
 */
package im.crisp.client.internal.helpdesk2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import im.crisp.client.R;

/**
 * Bottom sheet asking what to attach. The choice goes back as a fragment result:
 * {@link DialogInterface#BUTTON_POSITIVE} for a photo, {@link DialogInterface#BUTTON_NEGATIVE} for
 * any file.
 */
public final class AttachmentSheets extends BottomSheetDialogFragment {
    /**
     * The result listener must use exactly this key, and the value is read from the bundle under
     * RESULT_EXTRA.
     */
    private static final String REQUEST_KEY =
            "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";
    private static final String RESULT_EXTRA =
            "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";

    @NonNull
    public static AttachmentSheets newInstance() {
        return new AttachmentSheets();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sheet_attachment, container, false);
        view.findViewById(R.id.crisp_sheet_attachment_photo)
                .setOnClickListener(v -> choose(DialogInterface.BUTTON_POSITIVE));
        view.findViewById(R.id.crisp_sheet_attachment_file)
                .setOnClickListener(v -> choose(DialogInterface.BUTTON_NEGATIVE));
        return view;
    }

    private void choose(int which) {
        Bundle result = new Bundle();
        result.putInt(RESULT_EXTRA, which);
        // The result goes to the parent fragment manager, the one that showed the sheet. If no
        // listener is registered yet, the manager keeps the latest result for this key until one
        // is.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        // The result is posted before the sheet dismisses itself, so the choice is set by the time
        // the sheet leaves.
        dismiss();
    }
}
