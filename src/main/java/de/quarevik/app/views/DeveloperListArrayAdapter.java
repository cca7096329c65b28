/*
 * Turns a list of BOObject entries into developer rows and ad rows for TSListArrayAdapter, with
 * grouping always off. getContentView uses the same recycling scheme as the app list. It inflates
 * or reuses a row, keeps child views in a ViewHolder tag, and calls initUI only when the holder's
 * recorded position or item differs. initUI loads the icon, writes a numbered name, the alert,
 * like and app counts and the thumb state, and records position and item at the end.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.ads.AdManager;
import de.quarevik.app.bo.BOAd;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.bo.BOObject;

import java.util.ArrayList;

public class DeveloperListArrayAdapter extends TSListArrayAdapter implements SectionIndexer {

	private static final int TYPE_CONTENT = 1;
	private static final int TYPE_AD = 2;

	public DeveloperListArrayAdapter(Context ctx, ArrayList<BOObject> objects) {
		// Passes false for displayGrouped, and no grouping string is supplied.
		super(ctx, objects, false);
	}

	@Override
	protected int getContentTypeCount() {
		return 2;
	}

	@Override
	protected int getContentViewType(BOObject object) {
		// BOAd objects become ad rows and every other object becomes a developer row.
		return (object instanceof BOAd) ? TYPE_AD : TYPE_CONTENT;
	}

	@Override
	protected boolean isClickableEntry(int itemViewType) {
		return (itemViewType == TYPE_CONTENT);
	}

	@Override
	protected boolean ignoreContentTypeForOddEven(BOObject obj) {
		return (obj instanceof BOAd);
	}

	@Override
	protected View getContentView(int type, int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			if (type == TYPE_CONTENT) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.view_developer_listitem, parent, false);

				holder = new ViewHolder();
				holder.container = (ViewGroup) convertView.findViewById(R.id.listItem);
				holder.name = (TextView) convertView.findViewById(R.id.listItemTitle);
				holder.alertCount = (TextView) convertView.findViewById(R.id.listItemAlertCount);
				holder.thumb = (ImageView) convertView.findViewById(R.id.listItemThumb);
				holder.thumbCount = (TextView) convertView.findViewById(R.id.listItemThumbCount);
				holder.appsCount = (TextView) convertView.findViewById(R.id.listItemAppsCount);
				holder.icon = (AsyncLoadingImageView) convertView.findViewById(R.id.listItemLogo);

				convertView.setTag(holder);
			} else { // AD
				// Ad views get no holder and are never bound by initUI.
				convertView = AdManager.getInstance().getAdWhirlAd(ctx);
			}
		} else {
			if (convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			}
		}

		// Skips rebinding when this recycled view already shows the same item at the same position.
		if ((type == TYPE_CONTENT) && (holder.position != position || holder.item != mItems.get(position))) {
			// Binding happens only for content rows, whose holder was created or recovered from
			// the tag above.
			initUI(holder, position);
		}

		return convertView;
	}

	private void initUI(ViewHolder holder, int position) {
		// The cast relies on non-ad entries being BODeveloper objects.
		BODeveloper obj = (BODeveloper) mItems.get(position);

		holder.icon.loadImage(obj.getIconUrl() + "=w" + Utils.d2p(ctx, 62));
		// Content row 2 shows "3. " before the name. Joining with a String turns the Spanned from
		// Html.fromHtml into plain text, so entities are decoded but styling is lost.
		holder.name.setText((getContentRow(position) + 1) + ". " + Html.fromHtml(obj.getName()));
		holder.alertCount.setText(String.valueOf(obj.getAlertCount()));
		holder.thumbCount.setText(String.valueOf(obj.getLikeCount()));

		// A positive like count gets green text and the active thumb; zero or less gets grey text
		// and the plain thumb.
		if (obj.getLikeCount() > 0) {
			holder.thumbCount.setTextColor(ctx.getResources().getColor(R.color.green_free));
			holder.thumb.setImageResource(R.drawable.ic_thumb_active_small);
		} else {
			holder.thumbCount.setTextColor(ctx.getResources().getColor(R.color.midgrey));
			holder.thumb.setImageResource(R.drawable.ic_thumb_small);
		}

		holder.appsCount.setText(String.valueOf(obj.getAppsCount()));

		// Recorded last so the next getContentView for the same item and position skips initUI.
		holder.position = position;
		holder.item = obj;
	}

	/**
	 * Caches a developer row's child views. position starts at -1, so the first bind always fills
	 * the row.
	 */
	protected static class ViewHolder {
		public ViewGroup container;
		public TextView name;
		public TextView alertCount;
		public ImageView thumb;
		public TextView thumbCount;
		public TextView appsCount;
		public AsyncLoadingImageView icon;

		public int position = -1;
		public BOObject item;
	}

}
