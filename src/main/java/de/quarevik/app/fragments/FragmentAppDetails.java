/*
 * Shows the details of one app: it restores a serialized BOAppDetails from saved state or fetches
 * one from the webservice by numeric id or by package name, then fills the header, price button
 * and banner, and a one-page ViewPager holding likes, alarms, description, what's new, video,
 * screenshots, price-change history and a price chart. onCreateView binds the header views, and
 * onActivityCreated calls displayApp, which either starts loadApp or renders. loadApp's callback
 * stores app and calls displayApp again. The details page is filled lazily: when the pager
 * instantiates its page, the adapter binds the page views and calls displayAppDetails. The pager's
 * height is pinned to the details container's measured height through deferred handler posts.
 */
package de.quarevik.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.youtube.player.YouTubeIntents;
import com.fenvenia.util.CustomException;
import com.fenvenia.util.FragmentHelper;
import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.api.APIController;
import de.quarevik.app.bo.BOApp;
import de.quarevik.app.bo.BOAppDetails;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.AsyncLoadingImageView;
import de.quarevik.app.views.ExpandablePanel;
import de.quarevik.app.views.HeaderBarView;
import de.quarevik.app.views.MyTabWidget;
import de.quarevik.app.views.PriceChartTabs;
import de.quarevik.app.views.ToggleButtonView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FragmentAppDetails extends Fragment {
	private static final String TAG = FragmentAppDetails.class.getSimpleName();

	/**
	 * Matched against app.getPriceButtonDesignType() in displayApp: GREEN and RED pick green and
	 * red backgrounds, and any other value, NEUTRAL's included, gets the blue one.
	 */
	public static final String PRICE_BUTTON_GREEN = "Green";
	public static final String PRICE_BUTTON_RED = "Red";
	public static final String PRICE_BUTTON_NEUTRAL = "Neutral";

	/**
	 * Page indices for setPagerHeight; only PAGE_DETAILS has a case there, so any other index
	 * reapplies the pager's current layout params unchanged.
	 */
	private static final int PAGE_DETAILS = 0;
	private static final int PAGE_COMMENTS = 1;

	/**
	 * Measured width of the banner, read after layout; it gives the banner height and the
	 * requested image width.
	 */
	private int bannerWidth;
	/**
	 * Created in onCreate on the main thread, so its posts run on the UI thread's message queue;
	 * setPagerHeight uses it to defer resizing.
	 */
	private Handler handler;
	/**
	 * Null until loaded or restored; saved in onSaveInstanceState, so a recreated fragment renders
	 * without refetching.
	 */
	private BOAppDetails app;

	// MAIN LAYOUT VIEWS
	private ScrollView mainScroller;
	private HeaderBarView header;
	private AsyncLoadingImageView iconImage;
	private TextView nameText;
	private View appPrice;
	private TextView developerText;
	private TextView rankText;
	private TextView rankInText;
	private TextView categoryText;
	private TextView ratingCountText;
	private AsyncLoadingImageView iconBanner;
	private TextView downloadsText;
	private RatingBar ratingBar;
	private ImageView priceBgImage;
	private TextView priceTopText;
	private TextView priceBottomText;

	private ViewPager tabPager;

	// TAB 1 VIEWS
	private View detailsContainer;
	private ToggleButtonView likeButton;
	private TextView likeCounter;
	private View developerAlertsButton;
	private HorizontalScrollView screenshotScroller;
	private HorizontalScrollView activityScroller;
	private View screenshotsSeparator;
	private LinearLayout screenshotsContainer;
	private LinearLayout activityContainer;
	private View videoSeparator;
	private AsyncLoadingImageView videoPreview;
	private ExpandablePanel descriptionPanel;
	private TextView descriptionText;
	private TextView versionText;
	private TextView publishedDateText;
	private TextView compatText;
	private ExpandablePanel whatsNewPanel;
	private TextView whatsNewText;
	private View whatsNewSeparator;
	private View whatsNewExpandIndicator;
	private View developerButton;
	private PriceChartTabs chartTabs;
	private TextView sizeText;
	private ToggleButtonView priceAlarmButton;
	private ToggleButtonView updateAlarmButton;
	private AsyncLoadingImageView priceChart;

	/**
	 * Stores only "appId"; onActivityCreated then reads a null packageName, so loadApp queries by
	 * id.
	 */
	public static FragmentAppDetails newInstance(int appId) {
		FragmentAppDetails myFragment = new FragmentAppDetails();

		Bundle args = new Bundle();
		args.putInt("appId", appId);
		myFragment.setArguments(args);

		return myFragment;
	}
	
	/**
	 * Stores only "packageName"; getInt on the missing "appId" key returns 0, and loadApp prefers
	 * the non-null package name anyway.
	 */
	public static FragmentAppDetails newInstance(String packageName) {
		FragmentAppDetails myFragment = new FragmentAppDetails();

		Bundle args = new Bundle();
		args.putString("packageName", packageName);
		myFragment.setArguments(args);

		return myFragment;
	}

	/**
	 * All four are assigned from the host activity in onAttach and used by click handlers and
	 * toggle buttons.
	 */
	private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;
	private OnAppSubdetailSelectedListener subDetailListener;
	private FragmentMenu.OnLoginRequiredListener loginReqListener;
	private FragmentList.OnDeveloperSelectedListener devSelectedListener;

	/**
	 * Implemented by the host activity; it receives the full screenshot URL list, the app name and
	 * the index of the tapped screenshot.
	 */
	public interface OnAppSubdetailSelectedListener {
		public void onScreenshotGalarySelected(ArrayList<String> screenshotUrls, String appName, int position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast throws ClassCastException if the activity lacks the interface, so the host
		// must implement all four.
		this.homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
		this.subDetailListener = (OnAppSubdetailSelectedListener) activity;
		this.loginReqListener = (FragmentMenu.OnLoginRequiredListener) activity;
		this.devSelectedListener = (FragmentList.OnDeveloperSelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		ViewGroup layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_app_details, container, false);
		initUi(layoutContainer);
		return layoutContainer;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackView(TAG);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// A restored app makes displayApp render at once instead of calling the webservice.
		if (savedInstanceState != null) {
			app = (BOAppDetails) savedInstanceState.getSerializable("app");
		}

		// Requires arguments set by a newInstance factory; getArguments() is null otherwise and
		// this line would throw.
		int appId = getArguments().getInt("appId");
		String packageName = getArguments().getString("packageName");
		displayApp(appId, packageName);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// app may still be null here if loading had not finished; the restored value is then null
		// and the app is fetched again.
		outState.putSerializable("app", app);
	}

	/**
	 * Binds only the header-area views; the views on the details page exist only after the pager
	 * inflates it, so initDetailsUi binds them later.
	 */
	private void initUi(ViewGroup layoutContainer) {
		mainScroller = (ScrollView) layoutContainer.findViewById(R.id.appContentScroller);
		header = (HeaderBarView) layoutContainer.findViewById(R.id.headerBar);
		iconImage = (AsyncLoadingImageView) layoutContainer.findViewById(R.id.appLogo);
		nameText = (TextView) layoutContainer.findViewById(R.id.appName);
		appPrice = layoutContainer.findViewById(R.id.appPriceBg);
		developerText = (TextView) layoutContainer.findViewById(R.id.appDeveloper);
		rankText = (TextView) layoutContainer.findViewById(R.id.appRanking);
		rankInText = (TextView) layoutContainer.findViewById(R.id.appRankingInLabel);
		priceTopText = (TextView) layoutContainer.findViewById(R.id.appPriceTop);
		priceBottomText = (TextView) layoutContainer.findViewById(R.id.appPriceBottom);
		categoryText = (TextView) layoutContainer.findViewById(R.id.appCategory);
		ratingCountText = (TextView) layoutContainer.findViewById(R.id.appRatingCount);
		iconBanner = (AsyncLoadingImageView) layoutContainer.findViewById(R.id.appBanner);
		downloadsText = (TextView) layoutContainer.findViewById(R.id.appDownloadsFigure);
		Log.d(TAG, "Found banner: " + iconBanner + " in Fragment: " + this);
		// Same id as appPrice, so the one view both takes the store click and shows the price
		// background image.
		priceBgImage = (ImageView) layoutContainer.findViewById(R.id.appPriceBg);
		ratingBar = (RatingBar) layoutContainer.findViewById(R.id.appRating);
		tabPager = (ViewPager) layoutContainer.findViewById(R.id.appTabPager);

		MyTabWidget widget = (MyTabWidget) layoutContainer.findViewById(R.id.appTabWidget);
		// Index getChildCount() - 1 places the new tab before the widget's last existing child;
		// with no children it is -1, which ViewGroup treats as append.
		widget.addView(prepareTabView(getActivity(), R.string.app_tab_details, R.drawable.bg_tab), widget.getChildCount() - 1);
		// A tab selection moves the pager to the same index; the adapter reports one page, so only
		// index 0 shows content.
		widget.initTabWidget(new MyTabWidget.OnTabSelectionChanged() {

			@Override
			public void onTabSelectionChanged(int tabIndex) {
				Log.d(TAG, "onTabSelectionChanged " + tabIndex + " bscount: ");

				tabPager.setCurrentItem(tabIndex);
			}
		});

	}

	/**
	 * NewApi is suppressed because setOverScrollMode is guarded by the API-level check below.
	 */
	@SuppressLint("NewApi")
	private void initDetailsUi(View layoutContainer) {
		detailsContainer = layoutContainer.findViewById(R.id.appTabDetailsContainer);
		likeButton = (ToggleButtonView) layoutContainer.findViewById(R.id.appLikeToggle);
		likeCounter = (TextView) layoutContainer.findViewById(R.id.appLikeCounter);
		developerAlertsButton = layoutContainer.findViewById(R.id.appListAlarmsDev);
		screenshotScroller = (HorizontalScrollView) layoutContainer.findViewById(R.id.appScreenshotsHorScroll);
		activityScroller = (HorizontalScrollView) layoutContainer.findViewById(R.id.appActivitiesHorScroll);
		screenshotsSeparator = layoutContainer.findViewById(R.id.appSeparatorScreenshots);
		screenshotsContainer = (LinearLayout) layoutContainer.findViewById(R.id.appScreenshotsContainer);
		activityContainer = (LinearLayout) layoutContainer.findViewById(R.id.appActivities);
		videoSeparator = layoutContainer.findViewById(R.id.appSeparatorVideo);
		videoPreview = (AsyncLoadingImageView) layoutContainer.findViewById(R.id.appVideoPreview);
		descriptionPanel = (ExpandablePanel) layoutContainer.findViewById(R.id.appDescriptionPanel);
		descriptionText = (TextView) layoutContainer.findViewById(R.id.appDescriptionText);
		versionText = (TextView) layoutContainer.findViewById(R.id.appInfoVersion);
		publishedDateText = (TextView) layoutContainer.findViewById(R.id.appInfoPublished);
		compatText = (TextView) layoutContainer.findViewById(R.id.appInfoCompat);
		whatsNewPanel = (ExpandablePanel) layoutContainer.findViewById(R.id.appWhatsNewPanel);
		whatsNewText = (TextView) layoutContainer.findViewById(R.id.appWhatsnewText);
		whatsNewSeparator = layoutContainer.findViewById(R.id.appSeparatorWhatsnew);
		whatsNewExpandIndicator = layoutContainer.findViewById(R.id.appWhatsnewExpand);
		developerButton = layoutContainer.findViewById(R.id.appDeveloperApps);
		chartTabs = (PriceChartTabs) layoutContainer.findViewById(R.id.appPricechartTabs);
		sizeText = (TextView) layoutContainer.findViewById(R.id.appInfoSize);
		priceAlarmButton = (ToggleButtonView) layoutContainer.findViewById(R.id.appPriceAlarmToggle);
		updateAlarmButton = (ToggleButtonView) layoutContainer.findViewById(R.id.appUpdateAlarmToggle);
		priceChart = (AsyncLoadingImageView) layoutContainer.findViewById(R.id.appPricechart);

		// setOverScrollMode and OVER_SCROLL_NEVER came with Gingerbread (API 9), so older devices
		// skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			screenshotScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
			activityScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Creates a spec under tag whose indicator is the localized label text.
	 */
	private TabHost.TabSpec getTabSpec(FragmentTabHost tabHost, int labelStringResId, String tag, Class<?> fragmentClass) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);

		tabSpec.setIndicator(getString(labelStringResId));

		return tabSpec;
	}

	/**
	 * Inflated without a parent, so the caller's addView supplies layout params; a textId of 0
	 * leaves the title empty.
	 */
	private View prepareTabView(Context context, int textId, int drawableBg) {
		View view = LayoutInflater.from(context).inflate(R.layout.snippet_app_details_tab, null);
		view.setBackgroundResource(drawableBg);

		String text = "";

		if (textId != 0) {
			text = getResources().getString(textId);
		}

		TextView tv = (TextView) view.findViewById(R.id.title);
		tv.setText(text);

		return view;
	}

	/**
	 * Fills the header fields shared by every page and does nothing while app is null; displayApp
	 * calls it only on its render branch.
	 */
	private void displayAppWithInitialInfos() {
		if (app != null) {
			header.initMenu(null, this.homeListener);
			header.showShare();

			// Server text goes through Html.fromHtml so entities and markup render instead of
			// showing raw.
			nameText.setText(Html.fromHtml(app.getName()));
			categoryText.setText(QuareVik.getInstance().getCategoryName(app.getCategory()));
			developerText.setText(Html.fromHtml(app.getDeveloperName()));

			// A rank of 0 means no ranking: both rank labels are hidden and the category label is
			// pinned to the parent's left edge with a margin of Utils.d2p(activity, 10) to take
			// the freed space.
			if (app.getRank() != 0) {
				rankText.setText("#" + String.valueOf(app.getRank()));
			}
			else {
				rankText.setVisibility(View.GONE);
				rankInText.setVisibility(View.GONE);

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) categoryText.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				lp.leftMargin = Utils.d2p(getActivity(), 10);
				categoryText.setLayoutParams(lp);
			}

			ratingBar.setRating((float) app.getRating());

			NumberFormat nf = NumberFormat.getInstance();

			// NumberFormat uses the default locale's grouping, e.g. 12345 becomes "(12,345)" under
			// US English.
			ratingCountText.setText("(" + nf.format(app.getRatingCount()) + ")");
			// A "=w" width suffix is appended to the icon URL; if d2p gave 124 the request would
			// end in "=w124".
			iconImage.loadImage(app.getIconUrl() + "=w" + Utils.d2p(getActivity(), 62));

			// A tap logs an analytics event with the app uid, reports the market visit to the
			// webservice, then opens the store URL in a browser.
			appPrice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().trackEvent("UserUIAction", "linkClicked", "OpenAppInMarket", (long) app.getUid().intValue());

					QuareVik.getInstance().getWebservice().registerGoToMarket(app.getUid());
					Utils.openUrlInBrowser(getActivity(), app.getStoreUrl());
				}
			});
		}
	}

	/**
	 * appId and packageName are used only when app is null; loadApp's success callback calls
	 * displayApp(0, null), which takes the render branch because app is set by then.
	 */
	private void displayApp(int appId, String packageName) {
		if (app == null) {
			loadApp(appId, packageName);
		}
		else {
			displayAppWithInitialInfos();
			header.initShare(app.getStoreUrl());

			// An empty banner URL hides the banner, so no empty image area is left.
			if (app.getBannerImageUrl().equals("")) {
				iconBanner.setVisibility(View.GONE);
				Log.d(TAG, "hide banner");
			}
			else {
				// Posted so it runs after layout, when the measured width is known. Height is
				// width / 2.048, so 1024 px wide gives 500 px high; the requested image width is
				// 3% larger, 1024 * 1.03 = 1054.72, truncated to 1054.
				iconBanner.post(new Runnable() {

					@Override
					public void run() {
						bannerWidth = iconBanner.getMeasuredWidth();
						Log.d(TAG, "bannerWidth " + bannerWidth);
						RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (bannerWidth / 2.048));
						iconBanner.setLayoutParams(viewParams);
						iconBanner.setImageCropable();
						iconBanner.loadImage(app.getBannerImageUrl() + "=w" + (int) (bannerWidth * 1.03f));
					}
				});
			}

			// The literal "NEW" sent as the upper value is replaced by the localized label; any
			// other value is shown verbatim.
			if (app.getPriceButtonUpperValue().equals("NEW")) {
				priceTopText.setText(getString(R.string.app_new));
			}
			else
				priceTopText.setText(app.getPriceButtonUpperValue());

			// Only an exact price of 0.0 shows the "free" label; other prices show the model's own
			// formatted string.
			if (app.getPrice() == 0.0)
				priceBottomText.setText(getString(R.string.list_price_free));
			else
				priceBottomText.setText(app.getPriceString());

			if (app.getPriceButtonDesignType().equals(PRICE_BUTTON_GREEN)) {
				priceBgImage.setImageResource(R.drawable.bg_app_price_green);
			}
			else if (app.getPriceButtonDesignType().equals(PRICE_BUTTON_RED)) {
				priceBgImage.setImageResource(R.drawable.bg_app_price_red);
			}
			else {
				priceBgImage.setImageResource(R.drawable.bg_app_price_blue);
			}

			NumberFormat nf = NumberFormat.getInstance();

			// Downloads use the default locale's grouping separators, like the rating count.
			downloadsText.setText(nf.format(app.getDownloads()));

			// Setting the adapter is what creates the details page; its instantiateItem binds and
			// fills that page, so the details appear only after this call.
			tabPager.setAdapter(new MyPagerAdapter());

			// The pager has a pinned height, so each page change recomputes it for the newly
			// selected page.
			tabPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int page) {
					Log.d(TAG, "onPageSelected " + page);

					setPagerHeight(page);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			// Replaces the progress spinner shown by loadApp with the content layout.
			FragmentHelper.showContent(getView(), R.id.contentLayout);
		}
	}

	/**
	 * Requires initDetailsUi to have bound the page views and app to be non-null;
	 * MyPagerAdapter.instantiateItem is the only caller and does both first.
	 */
	private void displayAppDetails() {
		setLikeCount(app.getLikes());

		// After a successful toggle the local count is adjusted: wasChecked true means the app was
		// liked before, so one is subtracted; 5 likes, unliked, then a tap gives 6.
		likeButton.initForLike(app.isiLike(), app.getUid(), loginReqListener);
		likeButton.addAdditionalCheckedListener(new ToggleButtonView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(boolean wasChecked) {
				// Success
				app.setLikes(app.getLikes() + (wasChecked ? -1 : 1));
				setLikeCount(app.getLikes());
			}
		});

		// Both alert toggles target this app by uid, one with type "Price" and one with "Update",
		// and route to login through loginReqListener.
		priceAlarmButton.initForAlert(app.isInPriceAlarmList(), app.getUid(), "Price", "App", loginReqListener);
		updateAlarmButton.initForAlert(app.isInUpdateAlarmList(), app.getUid(), "Update", "App", loginReqListener);

		versionText.setText(Html.fromHtml(app.getVersion()));
		sizeText.setText(app.getAppSize());
		descriptionText.setText(Html.fromHtml(app.getDescription()));
		// Expanding or collapsing changes the page height, so the pager is resized each time; on
		// collapse the view first scrolls the panel title back into view so the shrink does not
		// leave the reader below it.
		descriptionPanel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
			@Override
			public void onExpand(View indicator, View content) {
				((ImageView) indicator).setImageResource(R.drawable.ic_up);
				setPagerHeight(PAGE_DETAILS);
			}

			@Override
			public void onCollapse(View indicator, View content) {
				((ImageView) indicator).setImageResource(R.drawable.ic_down);
				scrollToExpandPanelTop(getView().findViewById(R.id.appDescriptionTitle).getTop());
				setPagerHeight(PAGE_DETAILS);
			}
		});

		if (!app.getActivities().isEmpty()) {
			DateFormat df = SimpleDateFormat.getDateInstance();

			publishedDateText.setText(df.format(app.getPublishedDate()));
		}
		compatText.setText(Html.fromHtml(app.getCompatibility()));

		// With no what's-new text the text and expand indicator are removed; the separator is
		// INVISIBLE instead, so it keeps its space in the layout.
		if (!app.getWhatsNew().equals("")) {
			whatsNewText.setText(Html.fromHtml(app.getWhatsNew()));
		}
		else {
			whatsNewText.setVisibility(View.GONE);
			whatsNewSeparator.setVisibility(View.INVISIBLE);
			whatsNewExpandIndicator.setVisibility(View.GONE);
		}

		whatsNewPanel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
			@Override
			public void onExpand(View indicator, View content) {
				((ImageView) indicator).setImageResource(R.drawable.ic_up);
				setPagerHeight(PAGE_DETAILS);
			}

			@Override
			public void onCollapse(View indicator, View content) {
				((ImageView) indicator).setImageResource(R.drawable.ic_down);
				scrollToExpandPanelTop(getView().findViewById(R.id.appWhatsNewTitle).getTop());
				setPagerHeight(PAGE_DETAILS);
			}
		});

		// Only a non-empty video URL shows the preview thumbnail and its separator; otherwise both
		// are removed.
		if (!app.getVideoUrl().equals("")) {
			Log.d(TAG, "Video: " + app.getVideoUrl());
			videoSeparator.setVisibility(View.VISIBLE);
			videoPreview.loadImage(app.getVideoImageUrl());
			videoPreview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The installed YouTube version is only logged; the choice below rests on the
					// install and intent-resolution checks.
					int version = YouTubeIntents.getInstalledYouTubeVersionCode(getActivity());
					Log.d(TAG, "YT version " + version);

					// Without an installed YouTube app that can resolve the play intent, the raw
					// video URL opens in the browser.
					if (YouTubeIntents.isYouTubeInstalled(getActivity()) && YouTubeIntents.canResolvePlayVideoIntent(getActivity())) {
						Log.d(TAG, "use YT intent");
						// the id is the v parameter, or the path of a short link
						Uri video = Uri.parse(app.getVideoUrl());
						startActivity(YouTubeIntents.createPlayVideoIntent(getActivity(),
								video.getQueryParameter("v") != null ? video.getQueryParameter("v") : video.getLastPathSegment()));
					}
					else {
						Utils.openUrlInBrowser(getActivity(), app.getVideoUrl());
					}
				}
			});
		}
		else {
			videoPreview.setVisibility(View.GONE);
			videoSeparator.setVisibility(View.GONE);
		}

		// Each thumbnail is tagged with its list index, so one shared listener can report which
		// screenshot was tapped.
		if (!app.getScreenshotUrls().isEmpty()) {
			View.OnClickListener screenshotClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, (Integer) v.getTag() + " aus Gallery: " + app.getScreenshotUrls());
					subDetailListener.onScreenshotGalarySelected(app.getScreenshotUrls(), app.getName(), (Integer) v.getTag());
				}
			};

			// All thumbnails but the last share this params object with a right margin; the last
			// gets fresh params with margin 0, so the row ends without a trailing gap.
			LinearLayout.LayoutParams screenshotParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int screenshotRightMargin = Utils.d2p(getActivity(), 5);
			screenshotParams.rightMargin = screenshotRightMargin;

			int bitmapWidth = Utils.d2p(getActivity(), 150);
			int screenCount = app.getScreenshotUrls().size();
			for (int i = 0; i < screenCount; i++) {
				String url = app.getScreenshotUrls().get(i);
				AsyncLoadingImageView image = new AsyncLoadingImageView(getActivity());
				// A bitmapWidth of 0 drops the "=w" suffix and requests the image at its default
				// size.
				image.loadImage(url + (bitmapWidth == 0 ? "" : "=w" + bitmapWidth), null, true);
				image.setTag(i);
				image.setOnClickListener(screenshotClickListener);

				if (i == screenCount - 1) {
					screenshotParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					screenshotParams.rightMargin = 0;
				}

				screenshotsContainer.addView(image, screenshotParams);
			}
		}
		else {
			screenshotsContainer.setVisibility(View.GONE);
			screenshotsSeparator.setVisibility(View.GONE);
		}

		// Walks the activities from last to first, appending each view, so the list's last entry
		// is placed leftmost. Only that first-added entry (i == actCount - 1) gets the plain
		// background; every later one gets the arrow variant. A type matching no case keeps an
		// empty label and bgRes 0.
		int actCount = app.getActivities().size();
		for (int i = actCount - 1; i >= 0; i--) {
			BOAppDetails.BOAppActivity act = app.getActivities().get(i);

			String labelText = "";
			int bgRes = 0;

			switch (act.getType()) {
			case BOApp.TYPE_NEW:
				labelText = getString(R.string.app_new);

				if (i != actCount - 1)
					bgRes = R.drawable.bg_app_activity_blue_arrow;
				else
					bgRes = R.drawable.bg_app_activity_blue;

				break;
			case BOApp.TYPE_DROP:
				labelText = act.getPriceNewString();

				if (i != actCount - 1)
					bgRes = R.drawable.bg_app_activity_green_arrow;
				else
					bgRes = R.drawable.bg_app_activity_green;

				break;
			case BOApp.TYPE_INCREASE:
				labelText = act.getPriceNewString();

				if (i != actCount - 1)
					bgRes = R.drawable.bg_app_activity_red_arrow;
				else
					bgRes = R.drawable.bg_app_activity_red;

				break;
			case BOApp.TYPE_UPDATE:
				labelText = act.getVersion();

				if (i != actCount - 1)
					bgRes = R.drawable.bg_app_activity_pink_arrow;
				else
					bgRes = R.drawable.bg_app_activity_pink;

				break;
			}

			Log.d(TAG, "Settings act text: " + labelText);

			View activity = View.inflate(getActivity(), R.layout.snippet_app_details_activity, null);
			((ImageView) activity.findViewById(R.id.appInfoActivityBg)).setImageResource(bgRes);
			((TextView) activity.findViewById(R.id.appInfoActivity)).setText(labelText);

			// "MMM dd" uses the default locale's month abbreviation, e.g. "Mar 05"; the year is
			// not shown.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
			((TextView) activity.findViewById(R.id.appInfoActivityDate)).setText(sdf.format(act.getDate()));

			activityContainer.addView(activity);
		}

		// Both the developer button and the developer-alerts button open the developer's app list.
		developerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				devSelectedListener.onDeveloperSelected(app.getDeveloper());
			}
		});
		developerAlertsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				devSelectedListener.onDeveloperSelected(app.getDeveloper());
			}
		});

		// An empty language falls back to "en" in the chart URL; the country is lowercased under
		// Locale.US so locale-specific case rules, like Turkish dotted i, cannot change it.
		final String lang = Locale.getDefault().getLanguage();
		final String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);
		// Border thickness in pixels, one less than Utils.d2p(activity, 1); the same value trims
		// the chart's requested width and height so the image fits inside the border.
		final int borderPx = Utils.d2p(getActivity(), 1) - 1;
		// Posted so the chart's measured height is known. The first request uses screen width
		// minus two 10-unit side margins and two borders, with height minus one border, for 30
		// days; later tab requests use the chart's own measured width instead.
		priceChart.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "priceChart " + priceChart.getMeasuredWidth() + " x " + priceChart.getMeasuredHeight());

				priceChart.setBorder(borderPx, 0, borderPx, borderPx, R.color.pricechart_grey);

				priceChart.loadImage(String.format(Configuration.PRICE_CHART_URL,
						app.getUid(), lang.equals("") ? "en" : lang, country, Utils.getScreenWidth() - Utils.d2p(getActivity(), 10) * 2 - borderPx * 2,
						priceChart.getMeasuredHeight() - borderPx, 30));

				chartTabs.initPriceChartTabs(new MyTabWidget.OnTabSelectionChanged() {
					@Override
					public void onTabSelectionChanged(int tabIndex) {
						// Tab index maps to the chart's day span: 0 to 30, 1 to 60, 2 to 90, 3 to
						// 365, and any other index to 30.
						int days;
						switch (tabIndex) {
						case (0):
							days = 30;
							break;
						case (1):
							days = 60;
							break;
						case (2):
							days = 90;
							break;
						case (3):
							days = 365;
							break;
						default:
							days = 30;
						}
						Log.d(TAG,
								"onPriceChartTabSelectionChanged "
										+ String.format(Configuration.PRICE_CHART_URL,
												app.getUid(), lang.equals("") ? "en" : lang, country, (priceChart.getMeasuredWidth() - borderPx * 2),
												priceChart.getMeasuredHeight() - borderPx, days));

						priceChart.loadImage(String.format(Configuration.PRICE_CHART_URL,
								app.getUid(), lang.equals("") ? "en" : lang, country, (priceChart.getMeasuredWidth() - borderPx * 2),
								priceChart.getMeasuredHeight() - borderPx, days));
					}
				});
			}
		});

		// After layout the strip scrolls to its full width; HorizontalScrollView clamps this to
		// its maximum scroll, so the right end, holding the first entry of the activities list, is
		// what shows.
		activityScroller.post(new Runnable() {
			@Override
			public void run() {
				int actWidth = activityContainer.getMeasuredWidth();
				Log.d(TAG, "actWidth " + actWidth);
				activityScroller.scrollTo(actWidth, 0);
			}
		});
		
		// Sets the first pager height once the page is filled; the posted steps above may change
		// the content height later.
		setPagerHeight(PAGE_DETAILS);
	}

	/**
	 * Counts above zero are green; zero or less are dark grey.
	 */
	private void setLikeCount(int count) {
		likeCounter.setText(String.valueOf(count));
		likeCounter.setTextColor(getResources().getColor(count > 0 ? R.color.text_green : R.color.text_darkgrey));

	}

	/**
	 * Two nested posts wait through two main-queue turns so the details container has re-measured
	 * after a content change before the pager's height is pinned to its measured height.
	 */
	private void setPagerHeight(final int page) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams) tabPager.getLayoutParams();

						switch (page) {
						case (PAGE_DETAILS):
							pagerParams.height = detailsContainer.getMeasuredHeight();
							break;
						}

						tabPager.setLayoutParams(pagerParams);
					}
				});
			}
		});
	}

	/**
	 * Shows a spinner in the content area, then queries by package name when one is given and by
	 * numeric id otherwise, both with the lowercased default country.
	 */
	private void loadApp(int appId, String packageName) {
		Log.d(TAG, "load app");
		FragmentHelper.showProgressSpinner(getView(), R.id.contentLayout);

		APIController.ApiCallFinishListener listener = new APIController.ApiCallFinishListener() {
			@Override
			public void onApiCallFinish(APIController.ApiResponseMessage message) {
				// The first payload element is taken as the app; it is stored even when the
				// fragment is detached, but it is displayed only while the fragment is added.
				app = (BOAppDetails) message.getPayload().get(0);
				Log.d(TAG, "loaded app " + app.getName());

				if (isAdded()) {
					displayApp(0, null);
				}
			}

			@Override
			public void onApiCallException(Exception exception) {
				// Nothing is shown once the fragment is detached. An API error shows the server's
				// message, an empty response shows "app not found", and any other exception shows
				// the timeout text.
				if (isAdded()) {
					if (exception instanceof CustomException.ApiErrorException) {
						FragmentHelper.showError(getView(), R.id.contentLayout, getString(R.string.error_api_general_title), exception.getMessage());
					}
					else if (exception instanceof CustomException.ApiEmptyResponseException) {
						FragmentHelper.showEmpty(getView(), R.id.contentLayout, getString(R.string.error_api_general_title), getString(R.string.error_app_not_found));
					}
					else
						FragmentHelper.showError(getView(), R.id.contentLayout, getString(R.string.error_api_general_title), getString(R.string.error_timeout_text));
				}
			}
		};

		if (packageName != null)
			QuareVik.getInstance().getWebservice()
					.getAppDetails(Locale.getDefault().getCountry().toLowerCase(Locale.US), packageName, listener);
		else
			QuareVik.getInstance().getWebservice().getAppDetails(Locale.getDefault().getCountry().toLowerCase(Locale.US), appId, listener);

	}

	/**
	 * innerTop is a panel title's getTop(); added to the pager's top it gives the title's position
	 * in the scroll content. This only ever scrolls up: with scrollY 800, an offset of 214, pager
	 * top 300 and innerTop 400, 1014 > 700, so it scrolls to 486.
	 */
	private void scrollToExpandPanelTop(int innerTop) {
		Log.d(TAG, String.format("innerTop %s , tabPager.getTop %s", innerTop, tabPager.getTop()));

		if (mainScroller.getScrollY() + Utils.d2p(getActivity(), 107) > tabPager.getTop() + innerTop)
			mainScroller.scrollTo(0, tabPager.getTop() + innerTop - Utils.d2p(getActivity(), 107));
	}

	/**
	 * Reports a single page, the details layout; instantiateItem adds it at index 0, then binds
	 * and fills it, and destroyItem removes the page view again.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			Log.d(TAG, "instantiateItem");
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int resId = R.layout.fragment_app_details_tab_details;
			View view = inflater.inflate(resId, null);
			((ViewPager) collection).addView(view, 0);

			// Looks the views up through the fragment's root rather than the new page; this finds
			// them only because the page was added to the pager on the line before.
			initDetailsUi(getView());
			displayAppDetails();

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity because instantiateItem returns the page view itself
			// as its key.
			return view == (View) object;
		}
	}

}
