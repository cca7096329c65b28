/*
 * Shows a list of image URLs as a swipeable pager with a "( n / total )" label, one child fragment
 * per image. newInstance packs the URLs, a title and a start position into the arguments.
 * onCreateView reads the URLs and wires the pager and label, and onActivityCreated later attaches
 * the adapter and jumps to the start position. Each ImageFragment keeps only its own URL and loads
 * it into a view that fills the page.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenvenia.util.Log;

import de.quarevik.app.R;
import de.quarevik.app.views.AsyncLoadingImageViewWithIndicator;

import java.util.ArrayList;

public class FragmentGallery extends Fragment {

	private static String TAG = FragmentGallery.class.getSimpleName();
	private ViewGroup layoutContainer;
	private ViewPager pager;
	private TextView indicator;
	private ArrayList<String> urls;

	public static FragmentGallery newInstance(ArrayList<String> urls, String title, int pos) {
		FragmentGallery myFragment = new FragmentGallery();

		Bundle args = new Bundle();
		args.putStringArrayList("urls", urls);
		args.putString("title", title);
		args.putInt("pos", pos);
		myFragment.setArguments(args);

		return myFragment;
	}

	/**
	 * Created in onAttach, which runs before onActivityCreated posts to it; it binds to the UI
	 * thread, so the posted runnable runs there after onCreateView has set pager and urls.
	 */
	private Handler handler;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		handler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");

		layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_gallery, container, false);

		urls = getArguments().getStringArrayList("urls");
		Log.d(TAG, "Gallery income: "+urls);
		
		initUi(layoutContainer);

		return layoutContainer;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is attached in a posted runnable instead of directly here
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				pager.setAdapter(new GalleryAdapter(getChildFragmentManager(), urls));
				Log.d(TAG, "setCurrentItem "+getArguments().getInt("pos", 0));
				// The "pos" argument is zero-based and defaults to 0; ViewPager clamps a value
				// past the last page.
				pager.setCurrentItem(getArguments().getInt("pos", 0));
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackView(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();		
	}

	private void initUi(ViewGroup layoutContainer) {
		pager = (ViewPager) layoutContainer.findViewById(R.id.galleryPager);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				// Positions start at 0, so with 5 URLs selecting position 2 shows "( 3 / 5 )";
				// indicator is assigned below, but this callback only fires after initUi returns.
				indicator.setText(String.format("( %s / %s )", pos + 1, urls.size()));
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		indicator = (TextView) layoutContainer.findViewById(R.id.galleryIndicator);
		// Assumes the first page; a non-zero "pos" replaces this text once setCurrentItem selects
		// that page.
		indicator.setText(String.format("( 1 / %s )", urls.size()));
	}
	
	/**
	 * Being a state adapter, it may drop off-screen pages and rebuild them later through getItem,
	 * so each page must be rebuildable from its URL alone.
	 */
	public static class GalleryAdapter extends FragmentStatePagerAdapter {

		ArrayList<String> urls;

		public GalleryAdapter(FragmentManager fm, ArrayList<String> urls) {
			super(fm);
			this.urls = urls;
			Log.d(TAG, "GalleryAdapter income: "+urls);
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "GalleryAdapter getItem: "+urls.get(position));
			return ImageFragment.newInstance(urls.get(position));
		}
	}

	/*
	 * Static, so it holds no reference to the outer fragment.
	 */
	public static class ImageFragment extends Fragment {

		/**
		 * The URL travels in the arguments so that a framework-recreated instance still knows what
		 * to load.
		 */
		static ImageFragment newInstance(String url) {
			ImageFragment fragment = new ImageFragment();

			Bundle args = new Bundle();
			args.putString("url", url);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			Log.d(TAG, "GalleryImageFragment onCreateView " + getArguments().getString("url"));

			AsyncLoadingImageViewWithIndicator iv = new AsyncLoadingImageViewWithIndicator(getActivity());
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Loads the stored URL with the "=h650" suffix appended.
			iv.loadImage(getArguments().getString("url")+"=h650", true);
			Log.d(TAG, String.format("onCreateView height : %s (getView: %s)", iv.getHeight(), getView()));
			
			return iv;
		}
	}
}
