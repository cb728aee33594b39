package tz.co.hosannahighertech.messagekit.commons;

import android.widget.ImageView;

import androidx.annotation.Nullable;

/**
 * Implementations must accept a null url and pass payload through without assuming its type.
 */
public interface ImageLoader {
    /**
     * Loading image in your {@link ImageView}
     *
     * @param imageView - view in which must be loaded image
     * @param url       - image source url
     * @param payload   - extra data passed to the loader
     */
    void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload);
}
