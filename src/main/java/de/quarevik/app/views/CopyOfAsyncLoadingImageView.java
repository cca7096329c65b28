/*
 * A RelativeLayout version of the async image loader that inflates view_async_loading_image and
 * drives its inner ImageView and ProgressBar directly. loadImage follows the same path as
 * AsyncLoadingImageView: a cancel check, a reset, a request through the image fetcher, and a URL
 * match when the result arrives. The progress bar is controlled by the useProgressBar flag rather
 * than by a callback. Border colour and padding go on the inner ImageView, while the saved and
 * transparent backgrounds go on this layout itself.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenvenia.util.Log;

import de.quarevik.app.R;
import de.quarevik.app.api.ImageWorker;
import de.quarevik.app.main.QuareVik;

import java.lang.ref.WeakReference;

public class CopyOfAsyncLoadingImageView extends RelativeLayout {

	private final static String TAG = CopyOfAsyncLoadingImageView.class.getSimpleName();

	private ImageView imageView;
	private WeakReference<ImageWorker.WebserviceBitmapTask> bitmapTaskRef;
	private ProgressBar progressBar;

	private int borderLeft;
	private int borderTop;
	private int borderRight;
	private int borderBottom;
	private int borderColorRes = 0;
	private String url;

	private Drawable formerDrawable;

	public CopyOfAsyncLoadingImageView(Context context) {
		super(context);
		initLayout(context);
	}

	public CopyOfAsyncLoadingImageView(Context context, AttributeSet attr) {
		super(context, attr);
		initLayout(context);
	}

	private void initLayout(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_async_loading_image, this);

		imageView = (ImageView) findViewById(R.id.imageView);
		progressBar = (ProgressBar) findViewById(R.id.imageProgressBar);
		// The layout's own background is captured here and restored before each new load.
		formerDrawable = getBackground();
	}

	public void setBorder(int left, int top, int right, int bottom, int colorRes) {
		borderLeft = left;
		borderTop = top;
		borderRight = right;
		borderBottom = bottom;
		borderColorRes = colorRes;
	}

	private void applyBorderIfSet(boolean success) {
		if (success && (borderColorRes != 0)) {
			imageView.setBackgroundColor(getResources().getColor(borderColorRes));
			imageView.setPadding(borderLeft, borderTop, borderRight, borderBottom);
		} else {
			imageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			imageView.setPadding(0, 0, 0, 0);
		}
	}

	public void setImageCropable() {
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public void loadImage(String imageUrl) {
		// The single-argument form shows the progress bar and does not resize.
		loadImage(imageUrl, true, false);
	}

	public void loadImage(String imageUrl, boolean useProgressBar) {
		loadImage(imageUrl, useProgressBar, false);
	}

	public void loadImage(String imageUrl, final boolean useProgressBar, final boolean resizeIfNecessary) {
		// cancel any pending tasks
		if (cancelPotentialWork(imageUrl)) {
			// The saved background is restored on this layout, while applyBorderIfSet(false)
			// resets the inner ImageView's background and padding.
			setBackgroundDrawable(formerDrawable);
			applyBorderIfSet(false);
			imageView.setImageBitmap(null);
			imageView.clearAnimation();

			if ((imageUrl != null) && !imageUrl.equals("")) {
				// The bar is shown only when the caller asks for it; the result and failure
				// handlers hide it under the same flag.
				if (useProgressBar) {
					progressBar.setVisibility(VISIBLE);
				}
				final long startTime = System.currentTimeMillis();

				url = imageUrl;

				bitmapTaskRef = new WeakReference<ImageWorker.WebserviceBitmapTask>(QuareVik.getInstance().getImageFetcher()
						.getImage(imageUrl, resizeIfNecessary, new ImageWorker.ApiBitmapCallFinishListener() {
							@Override
							public void onApiCallFinish(ImageWorker.ApiBitmapResponseMessage msg) {
								Log.d(TAG, "Bitmap read: " + msg.getUrl());

								// Results for any URL other than the latest request are logged and
								// dropped.
								if (msg.getUrl().equals(url)) {
									if (useProgressBar) {
										progressBar.setVisibility(INVISIBLE);
									}

									if (msg.getBitmap() != null) {
										applyBorderIfSet(true);
										setBackgroundColor(getResources().getColor(android.R.color.transparent));
										imageView.setImageBitmap(msg.getBitmap());

										// Same fade rule as AsyncLoadingImageView: a result after
										// 250 ms fades in over 375 ms.
										if (System.currentTimeMillis() - startTime > 250) {
											// if image download takes too long
											AlphaAnimation al = new AlphaAnimation(0f, 1f);
											al.setDuration(375);
											imageView.startAnimation(al);
										}
										Log.d(TAG, "image set " + imageView);
									}

								} else {
									Log.d(TAG, "image too late");
								}
							}

							@Override
							public void onApiCallException(Exception e, String imageUrl) {
								Log.d(TAG, "image exception");
								// A failure hides the bar only for the current URL and only when
								// the bar was used; the image stays cleared.
								if (imageUrl.equals(url) && useProgressBar) {
									progressBar.setVisibility(INVISIBLE);
								}
							}
						}));
			}
		}
	}

	private boolean cancelPotentialWork(String imageUrl) {
		if ((bitmapTaskRef != null) && (bitmapTaskRef.get() != null)) {
			// Uses ==, so only the same String object counts as the same image; an equal URL in a
			// different object cancels the task and loads again.
			if (url == imageUrl) { // same image
				return false;
			} else {
				bitmapTaskRef.get().cancel(true);
			} // cancel potential download
		}
		return true;
	}

	public void showProgressBar() {
		progressBar.setVisibility(VISIBLE);
	}

	public void hideProgressBar() {
		progressBar.setVisibility(INVISIBLE);
	}

}
