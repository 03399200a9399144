/*
 * Shows an animated image message, cropped to fill a fixed frame and played on a background Timer.
 * showImage asks MediaController to load the content with this holder as listener; onImageLoaded
 * stores the image and starts the timer, and onRecycle or a newer load stops it. Each tick
 * advances one frame, crops and scales it off the main thread, and posts the result to the image
 * view.
 */
package im.crisp.client.internal.viewholder;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.MediaController;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.utils.AnimatedImage;
import im.crisp.client.internal.utils.DensityUtils;
import im.crisp.client.internal.utils.ImageFrame;
import im.crisp.client.internal.utils.MainThread;

import java.util.Timer;
import java.util.TimerTask;

final class ImageViewHolder extends MessageViewHolder implements MediaController.MediaListener {
    public static final int PADDING = (int) DensityUtils.dpToPx(6);
    public static final int MARGIN_TOP = (int) DensityUtils.dpToPx(7);

    private final AppCompatImageView imageView;
    private AnimatedImage animatedImage;
    /**
     * At most one timer exists at a time, since startAnimation cancels the old one before creating
     * another.
     */
    private Timer animationTimer;

    ImageViewHolder(@NonNull View itemView) {
        super(itemView);

        imageView = itemView.findViewById(R.id.crisp_image_message);
    }

    private void load(@NonNull AnimatedImage animatedImage) {
        // Stops any running animation first so a previous image's timer cannot keep drawing into
        // this view.
        reset();

        this.animatedImage = animatedImage;
        startAnimation();
    }

    private void reset() {
        stopAnimation();

        animatedImage = null;
    }

    @Override
    void setTopSpacing(boolean newGroup) {
        // The content view must sit in a LinearLayout, or this cast fails; only the top margin
        // changes, set to 7dp when newGroup is true and 0 otherwise.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
        params.setMargins(params.leftMargin, newGroup ? MARGIN_TOP : 0, params.rightMargin, params.bottomMargin);
        content.setLayoutParams(params);
    }

    final void showImage(@NonNull AnimationContent image) {
        MediaController.getInstance().loadImage(image, this);
    }

    @Override
    public void onImageLoaded(@NonNull AnimatedImage animatedImage) {
        load(animatedImage);
    }

    @Override
    public void onRecycle() {
        reset();
    }

    public final void startAnimation() {
        if (animatedImage != null) {

            float boundsWidth = ImageFrame.MAX_WIDTH;
            float boundsHeight = ImageFrame.MAX_HEIGHT;
            int sourceWidth = animatedImage.getWidth();
            int sourceHeight = animatedImage.getHeight();

            float scaleX = boundsWidth / sourceWidth;
            float scaleY = boundsHeight / sourceHeight;
            // The larger scale makes the image cover the whole frame, like a center crop. Example
            // with a 200x100 frame and a 400x400 source: scaleX 0.5, scaleY 0.25, scale 0.5, so a
            // 400x200 region is cut at offset (0, 100) and scaled down to 200x100.
            float scale = Math.max(scaleX, scaleY);

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            int croppedWidth = (int) Math.floor(boundsWidth / scale);
            int croppedHeight = (int) Math.floor(boundsHeight / scale);

            int xOffset = (sourceWidth - croppedWidth) / 2;
            int yOffset = (sourceHeight - croppedHeight) / 2;

            // The task keeps its own image: reset() may clear the field while a frame is running.
            final AnimatedImage image = animatedImage;
            TimerTask frameTask = new TimerTask() {
                @Override public void run() {
                    image.nextFrame();

                    try {
                        Bitmap bitmap = image.getBitmap();
                        // createBitmap applies the matrix to the cut region; a frame whose size or
                        // offsets do not fit throws one of the caught exceptions and is skipped.
                        Bitmap scaledImage = Bitmap.createBitmap(bitmap, xOffset, yOffset, croppedWidth, croppedHeight, matrix, false);
                        ImageFrame imageFrame = new ImageFrame(scaledImage, ImageFrame.DEFAULT_DURATION);

                        // The timer runs on its own thread, so the view is only touched through
                        // the main thread.
                        MainThread.post(() -> imageView.setImageDrawable(imageFrame));
                    } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                        // The frame could not be drawn; skip it
                    }
                }
            };

            stopAnimation();

            animationTimer = new Timer();
            // Frames are spaced evenly and the first runs at once: a 1000 ms image with 10 frames
            // ticks every 100 ms.
            animationTimer.schedule(frameTask, 0, animatedImage.getDuration() / animatedImage.getFrameCount());
        }
    }

    public final void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
            // cancel stops further ticks, and purge drops the cancelled task from the timer's
            // queue.
            animationTimer.purge();
            animationTimer = null;
        }
    }
}
