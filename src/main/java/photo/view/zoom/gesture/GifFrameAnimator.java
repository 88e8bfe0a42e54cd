package photo.view.zoom.gesture;

import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * PhotoView's zoom attacher for the GIF result preview, with one listener for a tap on the
 * picture and a tap beside it.
 */
public class GifFrameAnimator extends PhotoViewAttacher {

    public interface OnTapListener {
        void onViewTap(View view, float x, float y);

        void onOutsideTap();
    }

    public GifFrameAnimator(ImageView imageView) {
        super(imageView);
    }

    public void setOnTapListener(final OnTapListener listener) {
        setOnPhotoTapListener(listener::onViewTap);
        // The attacher hands a tap outside the picture to its view-tap listener.
        setOnViewTapListener((view, x, y) -> listener.onOutsideTap());
    }
}
