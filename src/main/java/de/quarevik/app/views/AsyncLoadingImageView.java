/*
 * An ImageView that fetches its bitmap through the app's image fetcher and only shows results that
 * match the URL it most recently asked for. loadImage first asks cancelPotentialWork whether to go
 * ahead. If a task for the same URL is still alive, nothing happens; otherwise the older task is
 * cancelled, the view is reset to its original background with no padding and no bitmap, and a new
 * request starts. The result callback compares the returned URL with the url field and drops
 * results for an earlier URL. A successful load applies the optional border from setBorder and
 * fades in if it took longer than 250 ms, and OnLoaderCallback reports when a load starts and
 * ends.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.fenvenia.util.Log;

import de.quarevik.app.api.ImageWorker;
import de.quarevik.app.main.QuareVik;

import java.lang.ref.WeakReference;

public class AsyncLoadingImageView extends ImageView {

	private final static String TAG = AsyncLoadingImageView.class.getSimpleName();

	/**
	 * Held weakly: once the task has been collected, get() returns null and cancelPotentialWork
	 * treats the view as having no pending work.
	 */
	private WeakReference<ImageWorker.WebserviceBitmapTask> bitmapTaskRef;

	private int borderLeft;
	private int borderTop;
	private int borderRight;
	private int borderBottom;
	/**
	 * 0 means no border; applyBorderIfSet only draws a border when this is non-zero.
	 */
	private int borderColorRes = 0;
	/**
	 * URL of the latest request; both callbacks compare results against it to ignore late answers.
	 */
	private String url;

	/**
	 * Background captured at construction and restored at the start of every new load.
	 */
	private Drawable formerDrawable;

	public interface OnLoaderCallback {
		void onLoadStart();

		void onLoadEnded();
	}

	public AsyncLoadingImageView(Context context) {
		super(context);
		initLayout(context);
	}

	public AsyncLoadingImageView(Context context, AttributeSet attr) {
		super(context, attr);
		initLayout(context);
	}

	private void initLayout(Context context) {
		formerDrawable = getBackground();
		setScaleType(ScaleType.CENTER_INSIDE);
		setAdjustViewBounds(true);
	}

	/**
	 * The sides are handed to setPadding and so are in pixels. The border only shows on loads that
	 * succeed after this call.
	 */
	public void setBorder(int left, int top, int right, int bottom, int colorRes) {
		borderLeft = left;
		borderTop = top;
		borderRight = right;
		borderBottom = bottom;
		borderColorRes = colorRes;
	}

	/**
	 * On success with a colour set, the coloured background shows through the padding as a frame
	 * around the bitmap; in every other case the background is transparent and the padding is
	 * zero.
	 */
	private void applyBorderIfSet(boolean success) {
		if (success && (borderColorRes != 0)) {
			setBackgroundColor(getResources().getColor(borderColorRes));
			setPadding(borderLeft, borderTop, borderRight, borderBottom);
		} else {
			setBackgroundColor(getResources().getColor(android.R.color.transparent));
			setPadding(0, 0, 0, 0);
		}
	}

	public void setImageCropable() {
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void loadImage(String imageUrl) {
		// Loads with no callback and no resizing.
		loadImage(imageUrl, null, false);
	}

	public void loadImage(String imageUrl, final OnLoaderCallback loaderCallback, final boolean resizeIfNecessary) {
		// cancel any pending tasks
		if (cancelPotentialWork(imageUrl)) {
			// Clears the old bitmap first so a reused view does not show the previous image while
			// the new one loads.
			setBackgroundDrawable(formerDrawable);
			applyBorderIfSet(false);
			setImageBitmap(null);
			clearAnimation();

			// For a null or empty URL the view stays cleared, no request starts, and url keeps its
			// earlier value.
			if ((imageUrl != null) && !imageUrl.equals("")) {
				if (loaderCallback != null)
					loaderCallback.onLoadStart();
				final long startTime = System.currentTimeMillis();

				url = imageUrl;

				Log.d(TAG, "loadImage " + imageUrl);

				bitmapTaskRef = new WeakReference<ImageWorker.WebserviceBitmapTask>(QuareVik.getInstance().getImageFetcher()
						.getImage(imageUrl, resizeIfNecessary, new ImageWorker.ApiBitmapCallFinishListener() {
							@Override
							public void onApiCallFinish(ImageWorker.ApiBitmapResponseMessage msg) {
								Log.d(TAG, "Bitmap read: " + msg.getUrl());

								if (msg.getUrl().equals(url)) {
									if (loaderCallback != null) {
										loaderCallback.onLoadEnded();
									}

									if (msg.getBitmap() != null) {
										setBackgroundColor(getResources().getColor(android.R.color.transparent));
										applyBorderIfSet(true);
										setImageBitmap(msg.getBitmap());

										// A result arriving after 300 ms fades in over 375 ms; one
										// arriving after 100 ms appears at once.
										if (System.currentTimeMillis() - startTime > 250) {
											// if image download takes too long
											AlphaAnimation al = new AlphaAnimation(0f, 1f);
											al.setDuration(375);
											startAnimation(al);
										}
									}

								} else {
									Log.d(TAG, "image too late");
								}
							}

							@Override
							public void onApiCallException(Exception e, String imageUrl) {
								Log.d(TAG, "image exception");
								// A failure for the current URL only ends the callback, and the
								// view stays cleared.
								if (imageUrl.equals(url)) {
									if (loaderCallback != null)
										loaderCallback.onLoadEnded();
								}
							}
						}));
			}
		}
	}

	/**
	 * Returns true when a new load should go ahead, cancelling any older pending task first.
	 * Returns false only while a task for the same URL is still referenced.
	 */
	private boolean cancelPotentialWork(String imageUrl) {
		if ((bitmapTaskRef != null) && (bitmapTaskRef.get() != null)) {
			// URLs are compared with equals, so a new String with the same text counts as the same
			// image.
			if (url != null && url.equals(imageUrl)) { // same image
				return false;
			} else {
				bitmapTaskRef.get().cancel(true);
			} // cancel potential download
		}
		return true;
	}

}
