/*
 * A RelativeLayout that inflates view_async_loading_image and pairs its AsyncLoadingImageView with
 * a ProgressBar. Both loadImage methods pass the layout's own loaderCallback, so the bar becomes
 * visible when a request starts and invisible when the load for the current URL finishes or fails.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.quarevik.app.R;

public class AsyncLoadingImageViewWithIndicator extends RelativeLayout {

	private final static String TAG = AsyncLoadingImageViewWithIndicator.class.getSimpleName();

	private AsyncLoadingImageView imageView;
	private ProgressBar progressBar;

	public AsyncLoadingImageViewWithIndicator(Context context) {
		super(context);
		initLayout(context);
	}

	public AsyncLoadingImageViewWithIndicator(Context context, AttributeSet attr) {
		super(context, attr);
		initLayout(context);
	}

	private void initLayout(Context context) {
		// Inflates the children into this layout so findViewById can find them below.
		LayoutInflater.from(context).inflate(R.layout.view_async_loading_image, this);

		imageView = (AsyncLoadingImageView) findViewById(R.id.imageView);
		progressBar = (ProgressBar) findViewById(R.id.imageProgressBar);
	}

	public void loadImage(String imageUrl) {
		// Loads without resizing and drives the progress bar through loaderCallback.
		imageView.loadImage(imageUrl, loaderCallback, false);
	}

	public void loadImage(String imageUrl, boolean resizeIfNecessary) {
		imageView.loadImage(imageUrl, loaderCallback, resizeIfNecessary);
	}

	public void showProgressBar() {
		progressBar.setVisibility(VISIBLE);
	}

	public void hideProgressBar() {
		// INVISIBLE keeps the bar's space in the layout, so the image does not move when the bar
		// hides.
		progressBar.setVisibility(INVISIBLE);
	}

	/**
	 * Field initializers run before the constructor body, so this callback exists before
	 * initLayout; the null checks cover a layout without imageProgressBar, where findViewById
	 * returns null.
	 */
	private final AsyncLoadingImageView.OnLoaderCallback loaderCallback = new AsyncLoadingImageView.OnLoaderCallback() {

		@Override
		public void onLoadStart() {
			if (progressBar != null) {
				progressBar.setVisibility(VISIBLE);
			}
		}

		@Override
		public void onLoadEnded() {
			if (progressBar != null) {
				progressBar.setVisibility(INVISIBLE);
			}
		}
	};

}
