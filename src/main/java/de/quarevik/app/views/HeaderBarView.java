/*
 * A title bar with optional buttons for the menu, share, refresh and filter actions. The
 * constructor inflates the bar horizontally. Each init method wires its button only when it gets a
 * listener or non-empty text, and makes that button visible. The filter button also shows an
 * indicator whose icon setFilterStatus switches on or off. enableListButtons and
 * disableListButtons switch whether the refresh and filter buttons respond.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvenia.util.Utils;

import de.quarevik.app.R;

public class HeaderBarView extends LinearLayout {
	private TextView textTitle;

	public HeaderBarView(Context context, AttributeSet attr) {
		super(context, attr);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_header_bar, this);
		setOrientation(HORIZONTAL);

		textTitle = (TextView) findViewById(R.id.headerBarTitle);
	}

	public void initMenu(String title,
			final OnHeaderBarMenuButtonClickedListener menuListener) {
		// A null title leaves the title text from the layout in place.
		if (title != null) {
			setTitle(title);
		}

		// Without a listener the menu toggle gets no click handler.
		if (menuListener != null) {
			View menuToggle = findViewById(R.id.headerBarMenuToggle);
			menuToggle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuListener.onMenuClicked();
				}
			});
		}
	}

	/**
	 * Only makes the share button visible and sets no click handler; initShare is what attaches
	 * the sharing action.
	 */
	public void showShare() {
		View share = findViewById(R.id.headerBarButtonShare);
		share.setVisibility(View.VISIBLE);
	}

	public void initShare(final String textToShare) {
		// Null or empty text leaves the share button as it is.
		if (textToShare != null && !textToShare.equals("")) {
			View share = findViewById(R.id.headerBarButtonShare);
			share.setVisibility(View.VISIBLE);
			share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.shareText(getContext(), textToShare);
				}
			});
		}
	}

	public void enableListButtons() {
		// These buttons are looked up whether or not they were made visible by initRefresh or
		// initFilter.
		findViewById(R.id.headerBarButtonRefresh).setClickable(true);
		findViewById(R.id.headerBarButtonFilter).setClickable(true);
	}

	public void disableListButtons() {
		findViewById(R.id.headerBarButtonRefresh).setClickable(false);
		findViewById(R.id.headerBarButtonFilter).setClickable(false);
	}

	public void initRefresh(
			final OnHeaderBarRefreshButtonClickedListener refreshListener) {
		if (refreshListener != null) {
			View refresh = findViewById(R.id.headerBarButtonRefresh);
			refresh.setVisibility(View.VISIBLE);
			refresh.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshListener.onHeaderBarRefresh();
				}
			});

			// This makes the bar itself not clickable; the refresh button keeps its own listener.
			setClickable(false);
		}
	}

	public void initFilter(
			final OnHeaderBarFilterButtonClickedListener filterListener,
			boolean anyFilterSet) {
		if (filterListener != null) {
			View filter = findViewById(R.id.headerBarButtonFilter);
			filter.setVisibility(View.VISIBLE);
			filter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					filterListener.onHeaderBarFilter();
				}
			});

			// The indicator is shown only together with the filter button.
			ImageView diode = (ImageView) findViewById(R.id.headerBarButtonFilterDiode);
			diode.setVisibility(View.VISIBLE);

			// The indicator's icon reflects whether any filter was already set when the button was
			// wired.
			setFilterStatus(anyFilterSet);

			setClickable(false);
		}
	}

	public void setFilterStatus(boolean set) {
		ImageView diode = (ImageView) findViewById(R.id.headerBarButtonFilterDiode);
		// The on icon means at least one filter is set, the off icon means none is.
		diode.setImageResource(set ? R.drawable.ic_diode_on
				: R.drawable.ic_diode_off);
	}

	private void setTitle(String title) {
		// The title is parsed as HTML, so markup and entities in it are rendered.
		textTitle.setText(Html.fromHtml(title));
	}

	public static interface OnHeaderBarMenuButtonClickedListener {
		public void onMenuClicked();
	}

	public static interface OnHeaderBarRefreshButtonClickedListener {
		public void onHeaderBarRefresh();
	}

	public static interface OnHeaderBarFilterButtonClickedListener {
		public void onHeaderBarFilter();
	}
}
