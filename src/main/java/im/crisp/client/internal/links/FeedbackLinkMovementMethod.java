/*
 * Adds pressed-state feedback to link handling on a view while leaving link detection to
 * LinkMovementMethod. The constructor makes the view clickable and focusable and, on API 23 and
 * above, gives it the theme's selectable background as its foreground. Touch handling then drives
 * that foreground: ACTION_DOWN saves its drawable state and marks it pressed, and ACTION_UP or
 * ACTION_CANCEL puts the saved state back. The restore only works as intended after a down has set
 * savedState, so the two must come in that order.
 */
package im.crisp.client.internal.links;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

final class FeedbackLinkMovementMethod extends LinkMovementMethod {
    private final View view;
    /**
     * Drawable state captured at the last ACTION_DOWN; each new down overwrites it.
     */
    private int[] savedState;

    FeedbackLinkMovementMethod(@NonNull final View view) {
        this.view = view;

        view.setClickable(true);
        view.setFocusable(true);

        // From API level >= 23, use the theme's selectable background as the view's foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = view.getContext();
            Resources.Theme theme = context.getTheme();
            TypedValue tv = new TypedValue();
            theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true);

            // If the attribute gives no resource id, no foreground is set here and the view keeps
            // whatever it already had.
            if (tv.resourceId != 0) {
                view.setForeground(ResourcesCompat.getDrawable(context.getResources(), tv.resourceId, theme));
            }
        }
    }

    private void setPressedState() {
        // A view left without a foreground (see the constructor) shows no pressed feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && view.getForeground() != null) {
            Drawable foreground = view.getForeground();
            savedState = foreground.getState();

            // This replaces the whole state array, so flags such as focused are dropped until
            // restoreState runs.
            foreground.setState(new int[] {
                android.R.attr.state_enabled,
                android.R.attr.state_pressed,
            });
        }
    }

    private void restoreState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && view.getForeground() != null) {
            view.getForeground().setState(savedState);
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressedState();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                restoreState();
                break;
            default:
                break;
        }

        // The event is never consumed here, so link clicks still work and the superclass result is
        // passed through.
        return super.onTouchEvent(widget, buffer, event);
    }
}
