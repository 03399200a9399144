/*
 * Opens a link by starting an ACTION_VIEW intent for the parsed URI from the view's context. If no
 * activity can handle it, the exception is caught and the tap does nothing.
 */
package im.crisp.client.internal.links;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import io.noties.markwon.LinkResolver;

public final class IntentLinkResolver implements LinkResolver {
    @Override
    public void resolve(@NonNull final View view, @NonNull final String link) {
        Log.d("LINK", "Trying to open " + link + "...");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No activity available to handle the link
        }
    }
}
