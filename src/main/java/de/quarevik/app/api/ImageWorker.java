/*
 * Resolves an image URL in order from three sources. The memory cache is checked synchronously on
 * the calling thread; then, on a pool thread, the disk cache and finally the subclass's
 * processBitmap. Fetched bitmaps are stored back into both cache tiers. Results reach the listener
 * through WebserviceBitmapTask's onPostExecute on the main thread. A shared lock and flag hold
 * tasks before they start fetching, until setPauseWork(false) notifies them. Without
 * addImageCache, every cache step is skipped and every request fetches.
 */
package de.quarevik.app.api;

import android.graphics.Bitmap;

import com.fenvenia.util.AsyncTask;
import com.fenvenia.util.ImageCache;
import com.fenvenia.util.Log;

/**
 * Loads images by URL on the thread pool, serving from and filling the image cache. How a bitmap is
 * fetched is up to the subclass (processBitmap). While setPauseWork(true) holds, loads wait before
 * they start fetching.
 */
public abstract class ImageWorker {
	private static final String TAG = ImageWorker.class.getSimpleName();

	private ImageCache mImageCache;
	private final Object mPauseWorkLock = new Object();
	private boolean mPauseWork = false;

	/**
	 * Exactly one of the two methods is called per load, on the main thread, unless the task was
	 * cancelled.
	 */
	public interface ApiBitmapCallFinishListener {
		public void onApiCallFinish(ApiBitmapResponseMessage response);
		public void onApiCallException(Exception e, String url);
	}

	public static class ApiBitmapResponseMessage {
		private String url;
		private Bitmap bitmap;

		public ApiBitmapResponseMessage(String url, Bitmap bitmap) {
			this.url = url;
			this.bitmap = bitmap;
		}

		public String getUrl() {
			return url;
		}

		/**
		 * Null when the response could not be decoded as an image.
		 */
		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * A bitmap already in the memory cache reaches the listener at once, and null is returned.
	 * Otherwise a task loads it (from the cache directory or the URL) and is returned, so the caller
	 * can cancel it; a cancelled task calls no listener method.
	 */
	public WebserviceBitmapTask getImage(String url, boolean resizeIfNecessary, ApiBitmapCallFinishListener listener) {
		// The cache is optional; with no cache every call goes to a task.
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);

		if (bitmap != null) {
			Log.d(TAG, "from memory cache " + url);
			// Delivered on the caller's thread before getImage returns, so the listener runs
			// inside the caller's own call.
			listener.onApiCallFinish(new ApiBitmapResponseMessage(url, bitmap));
			return null;
		}

		WebserviceBitmapTask task = new WebserviceBitmapTask(url, resizeIfNecessary, listener);
		// A cached pool creates threads as needed, so many loads at once mean as many threads.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * True holds loads that have not begun fetching (e.g. while a list flings); false lets them go on.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			// Written under the lock so waiting tasks see the new value; only unpausing needs to
			// wake them.
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Fetches the bitmap for this URL; runs on a background thread.
	 */
	protected abstract Bitmap processBitmap(String url, boolean resizeIfNecessary) throws Exception;

	/**
	 * Inner class, not static, because doInBackground reads the worker's lock, pause flag and
	 * cache.
	 */
	public class WebserviceBitmapTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final boolean resizeIfNecessary;
		/**
		 * Strong, since callers pass anonymous listeners that nothing else holds.
		 */
		private final ApiBitmapCallFinishListener listener;
		/**
		 * Set on the pool thread and read in onPostExecute on the main thread.
		 */
		private Exception mThrownException;

		WebserviceBitmapTask(String url, boolean resizeIfNecessary, ApiBitmapCallFinishListener listener) {
			this.url = url;
			this.resizeIfNecessary = resizeIfNecessary;
			this.listener = listener;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				synchronized (mPauseWorkLock) {
					// Re-checked after each wake-up. cancel(true) interrupts the wait, which lands
					// in the catch below. cancel(false) does not notify, so that task keeps
					// waiting until setPauseWork(false).
					while (mPauseWork && !isCancelled()) {
						mPauseWorkLock.wait();
					}
				}

				// A task cancelled while paused returns without touching the cache or the network.
				if (isCancelled()) {
					return null;
				}

				Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(url);

				if (bitmap == null) {
					// Runs outside the lock, so pausing never blocks a fetch already under way.
					bitmap = processBitmap(url, resizeIfNecessary);

					// Only non-null bitmaps are stored; a null result is still delivered as a
					// response with a null bitmap, not as an exception.
					if (bitmap != null && mImageCache != null) {
						mImageCache.addBitmapToCache(url, bitmap);
					}
				}

				return bitmap;
			} catch (Exception e) {
				// Returning null instead of throwing keeps the FutureTask from failing, so
				// onPostExecute still runs and reports the exception.
				mThrownException = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Exactly one listener method per delivered task.
			if (mThrownException == null) {
				listener.onApiCallFinish(new ApiBitmapResponseMessage(url, bitmap));
			} else {
				Log.d(TAG, "Excp: " + mThrownException);
				listener.onApiCallException(mThrownException, url);
			}
		}
	}
}
