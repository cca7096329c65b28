// Stands in for the ad network (AdWhirl), which is not rebuilt: an ad row shows a plain
// banner-sized placeholder.
package de.quarevik.app.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.fenvenia.util.Utils;

public class AdManager {

	private static final String TAG = AdManager.class.getSimpleName();

	/**
	 * Created on the first getInstance call and then reused for the rest of the process.
	 */
	private static AdManager instance;

	public static AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	/**
	 * Returns the view of an ad row: a 50dp high banner placeholder.
	 */
	public View getAdWhirlAd(Context ctx) {
		TextView ad = new TextView(ctx);
		ad.setText("Ad");
		ad.setGravity(Gravity.CENTER);
		// AbsListView.LayoutParams because the view is used as a list row, and a ListView expects
		// that params type on its children.
		ad.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.d2p(ctx, 50)));
		return ad;
	}
}
