/*
 * Supplies ImageWorker's fetch step: it downloads through the APIController singleton on the
 * worker's pool thread and optionally shrinks the bitmap to the display size. The resize happens
 * before ImageWorker caches the result, and the cache key is the URL alone. So whether the first
 * load of a URL asked for resizing decides what later loads of that URL get from the cache.
 */
package de.quarevik.app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * The app's image worker: fetches bitmaps over the APIController's HTTP client (the app's one
 * client) and, when asked, scales down images larger than the screen.
 */
public class ImageFetcher extends ImageWorker {
	private static final String TAG = ImageFetcher.class.getSimpleName();

	private final Context context;

	public ImageFetcher(Context context) {
		// The application context, so the fetcher does not keep an Activity alive.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Bitmap processBitmap(String url, boolean resizeIfNecessary) throws Exception {
		Bitmap bitmap = APIController.getInstance(context).getWebserviceBitmap(url);

		if (bitmap != null && resizeIfNecessary) {
			bitmap = fitToScreen(bitmap);
		}

		return bitmap;
	}

	/**
	 * Scales the bitmap down, keeping its aspect ratio, so that it fits the screen; e.g. 2000x1000
	 * on a 1000x1600 screen gives 1000x500. Smaller bitmaps are returned as they are.
	 */
	private Bitmap fitToScreen(Bitmap bitmap) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The smaller ratio makes both sides fit, e.g. 800x3200 on 1080x1920 gives min(1.35, 0.6)
		// = 0.6, so 480x1920.
		float scale = Math.min((float) metrics.widthPixels / bitmap.getWidth(), (float) metrics.heightPixels / bitmap.getHeight());

		if (scale >= 1f) {
			return bitmap;
		}

		// Math.max(1, …) keeps each side at least one pixel, since createScaledBitmap rejects a
		// zero width or height; true turns on filtering for smoother scaling.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
