/*
 * Shows a typing bubble whose three dots hop one after another, with the avatar always hidden.
 * Each startAnimation call tints the card with the theme's regular color and cancels any earlier
 * dot animators. It then starts three endless ones that share a single motion curve.
 */
package im.crisp.client.internal.viewholder;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import im.crisp.client.R;
import im.crisp.client.internal.utils.Theme.ThemeColor;

final class TypingViewHolder extends MessageViewHolder {

    /**
     * CardView for message bubble
     */
    private final CardView contentCard;

    /**
     * The three typing dots, animated left to right.
     */
    private final View dot1, dot2, dot3;

    /**
     * The dots' running animators, cancelled when the animation starts again.
     */
    private ObjectAnimator[] animators = new ObjectAnimator[0];

    TypingViewHolder(@NonNull View itemView) {
        super(itemView);
        contentCard = itemView.findViewById(R.id.crisp_message_content);
        dot1 = itemView.findViewById(R.id.crisp_compose_dot_1);
        dot2 = itemView.findViewById(R.id.crisp_compose_dot_2);
        dot3 = itemView.findViewById(R.id.crisp_compose_dot_3);
    }

    private void updateBackground() {
        contentCard.setCardBackgroundColor(ThemeColor.getThemeColor().getRegular());
    }

    @Override
    void setMine(boolean mine) {
        super.setMine(mine);
        // Hiding after super overrides any visibility the base class set, and INVISIBLE keeps the
        // avatar's space so the bubble stays aligned.
        avatar.setVisibility(View.INVISIBLE);
    }

    @Override
    void updateAvatar(boolean shouldDisplay) {
        super.updateAvatar(shouldDisplay);
        avatar.setVisibility(View.INVISIBLE);
    }

    public final void startAnimation() {
        updateBackground();
        // Without cancelling, a second call would stack new endless animators on the same dots.
        for (ObjectAnimator animator : animators) {
            animator.cancel();
        }

        // Over one 1500 ms cycle, a dot stays still for the first 750 ms, rises 5 px by 1125 ms,
        // and is back at rest at 1500 ms.
        final Keyframe kf0 = Keyframe.ofFloat(0f, 0f),
                kf1 = Keyframe.ofFloat(.5f, 0f),
                kf2 = Keyframe.ofFloat(0.75f, -5f),
                kf3 = Keyframe.ofFloat(1f, 0f);
        // One holder is shared by all three animators, so every dot follows the same curve.
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofKeyframe("translationY", kf0, kf1, kf2, kf3);

        ObjectAnimator dot1Animator = ObjectAnimator.ofPropertyValuesHolder(dot1, pvhY).setDuration(1500);
        dot1Animator.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator dot2Animator = ObjectAnimator.ofPropertyValuesHolder(dot2, pvhY).setDuration(1500);
        // The start delay applies only before the first cycle. Since every cycle lasts 1500 ms,
        // the 250 ms and 500 ms offsets persist, and the dots keep hopping in turn.
        dot2Animator.setStartDelay(250);
        dot2Animator.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator dot3Animator = ObjectAnimator.ofPropertyValuesHolder(dot3, pvhY).setDuration(1500);
        dot3Animator.setStartDelay(500);
        dot3Animator.setRepeatCount(ObjectAnimator.INFINITE);

        animators = new ObjectAnimator[]{dot1Animator, dot2Animator, dot3Animator};
        dot1Animator.start();
        dot2Animator.start();
        dot3Animator.start();
    }
}
