package tools;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Receives a loaded bitmap together with a map of named integer ids.
 */
public interface HyperLoadImagesListener {
    public void onImageLoaded(Bitmap bitmap, Map<String, Integer> ids);
}
