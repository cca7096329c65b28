/*
 * Developer profile screen built on FragmentList, showing a paged list of that developer's apps.
 * newInstance puts the developer into the arguments, with its name under "title". initUi reads the
 * developer back and fills in the logo, name, app count, the mail and website buttons and three
 * alert toggles. loadItems asks the web service for one page of the developer's apps, using the
 * page counter and listener from FragmentList. Once the base class reports items as shown,
 * displayItems replaces the app count with the total. The host activity must implement the
 * login-required listener, which is handed to the toggles.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.AppListArrayAdapter;
import de.quarevik.app.views.AsyncLoadingImageView;
import de.quarevik.app.views.ToggleButtonView;

import java.util.ArrayList;

public class FragmentDeveloperDetails extends FragmentList {

	public static FragmentDeveloperDetails newInstance(BODeveloper developer) {
		FragmentDeveloperDetails myFragment = new FragmentDeveloperDetails();

		Bundle args = new Bundle();
		args.putSerializable("developer", developer);
		args.putString("title", developer.getName());
		myFragment.setArguments(args);

		return myFragment;
	}

	private FragmentMenu.OnLoginRequiredListener loginReqListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is unconditional, so a host activity without OnLoginRequiredListener fails here
		// with a ClassCastException.
		loginReqListener = (FragmentMenu.OnLoginRequiredListener) activity;
	}

	private static final String TAG = FragmentDeveloperDetails.class.getSimpleName();
	private TextView appsCount;
	private BODeveloper developer;
	/**
	 * Alert type strings, each passed to one of the three toggles in initUi together with the
	 * developer uid and "Artist".
	 */
	public static final String ALERT_TYPE_UPDATE = "Update";
	public static final String ALERT_TYPE_NEW = "New";
	public static final String ALERT_TYPE_PRICE = "Price";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.fragment_developer_details, container, false);
	}

	@Override
	protected void initUi() {
		super.initUi();

		// loadItems reads this developer's uid, so it relies on this assignment having run first.
		developer = (BODeveloper) getArguments().getSerializable("developer");

		AsyncLoadingImageView iconImage = (AsyncLoadingImageView) getView().findViewById(R.id.devLogo);
		// The icon URL gets "=w" and the value Utils.d2p returns for 62 appended to it.
		iconImage.loadImage(developer.getIconUrl() + "=w" + Utils.d2p(getActivity(), 62));

		TextView devName = (TextView) getView().findViewById(R.id.devName);
		// The name is parsed as HTML, so entities and tags in it are rendered rather than shown as
		// raw text.
		devName.setText(Html.fromHtml(developer.getName()));

		appsCount = (TextView) getView().findViewById(R.id.devAppsCount);

		// A count of 0 leaves the text as laid out; displayItems later overwrites it with the list
		// total.
		if (developer.getAppsCount() != 0)
			appsCount.setText(String.valueOf(developer.getAppsCount()));

		View btnEmail = getView().findViewById(R.id.devEmail);
		View btnWebsite = getView().findViewById(R.id.devWebsite);
		// An empty email or website hides its button. equals is called on the result, so these
		// getters must not return null.
		if (developer.getEmail().equals("")) {
			btnEmail.setVisibility(View.GONE);
		} else {
			btnEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.sendMail(getActivity(), developer.getEmail(), null, null);
				}
			});
		}

		if (developer.getWebsiteUrl().equals("")) {
			btnWebsite.setVisibility(View.GONE);
		} else {
			btnWebsite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.openUrlInBrowser(getActivity(), developer.getWebsiteUrl());
				}
			});
		}

		ToggleButtonView priceAlarmButton = (ToggleButtonView) getView().findViewById(R.id.devPriceAlarmToggle);
		// All three toggles share the same uid and listener and differ only in their starting
		// state and alert type.
		priceAlarmButton.initForAlert(developer.isPriceAlertSet(), developer.getUid(), ALERT_TYPE_PRICE,
				"Artist", loginReqListener);

		ToggleButtonView newAlarmButton = (ToggleButtonView) getView().findViewById(R.id.devNewAlarmToggle);
		newAlarmButton.initForAlert(developer.isNewAlertSet(), developer.getUid(), ALERT_TYPE_NEW,
				"Artist", loginReqListener);

		ToggleButtonView updateAlarmButton = (ToggleButtonView) getView().findViewById(R.id.devUpdateAlarmToggle);
		updateAlarmButton.initForAlert(developer.isUpdateAlertSet(), developer.getUid(), ALERT_TYPE_UPDATE,
				"Artist", loginReqListener);
	}

	@Override
	protected void loadItems() {
		// page and listener are inherited from FragmentList; the page size is fixed by
		// Configuration.APPS_PER_LISTPAGE.
		QuareVik.getInstance().getWebservice()
				.getDeveloperApps(developer.getUid(), page, Configuration.APPS_PER_LISTPAGE, listener);
	}

	@Override
	protected boolean displayItems() {
		boolean displayed = false;
		// The count changes only when the base class reports that it displayed items; it then
		// shows totalItems in place of the value set in initUi.
		if (super.displayItems()) {
			appsCount.setText(String.valueOf(totalItems));
			displayed = true;
		}
		return displayed;
	}

	@Override
	protected ListAdapter getAdapter() {
		// Builds the adapter over the items list held by FragmentList; the false flag is passed to
		// AppListArrayAdapter unchanged.
		return new AppListArrayAdapter(getActivity(), items, false);
	}

	@Override
	protected ArrayList<FragmentFilterDialog.ListFilter> getFilters() {
		return null;
	}

}
