/*
 * Builds a read-only debug panel from three values read once in onCreateView: the cached website
 * id, the cached session's id and whether ChatSocket reports a connection. Each value goes into a
 * formatted string resource. A missing cache, session or id falls back to the shared placeholder
 * string. Nothing refreshes later, so reopening the dialog is the only way to see newer state.
 */
package im.crisp.client.internal.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;
import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.socket.ChatSocket;

/**
 * Read-only view of the website id, the session id and the socket state, as they are when it opens.
 */
public final class DebugDialog extends DialogFragment {

    @NonNull
    public static DebugDialog newInstance() {
        return new DebugDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 keeps the default dialog theme and only removes the title area.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_dialog_debug, container, false);
        // peekInstance can return null, for example before the cache is set up, so every read
        // below is guarded.
        DataCache cache = DataCache.peekInstance();
        String none = getString(R.string.crisp_dialog_debug_none);
        String website = cache != null ? cache.getWebsite() : null;
        ConnectionEvent session = cache != null ? cache.getSession() : null;
        // Any of website, session or sessionId can be null here; each falls back independently to
        // the placeholder.
        String sessionId = session != null ? session.getId() : null;

        AppCompatTextView websiteText = view.findViewById(R.id.crisp_dialog_debug_website);
        AppCompatTextView sessionText = view.findViewById(R.id.crisp_dialog_debug_session);
        AppCompatTextView socketText = view.findViewById(R.id.crisp_dialog_debug_socket);
        websiteText.setText(getString(R.string.crisp_dialog_debug_website, website != null ? website : none));
        sessionText.setText(getString(R.string.crisp_dialog_debug_session, sessionId != null ? sessionId : none));
        // The socket line nests two lookups: the connected or disconnected label is resolved first
        // and then formatted into the socket template.
        socketText.setText(getString(R.string.crisp_dialog_debug_socket, getString(ChatSocket.isConnected()
                ? R.string.crisp_dialog_debug_connected
                : R.string.crisp_dialog_debug_disconnected)));
        return view;
    }
}
