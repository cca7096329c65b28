/*
 * Turns a list of BOObject entries into app rows and ad rows, filling in the hooks that
 * TSListArrayAdapter declares for view types, clickability, odd/even handling and grouping.
 * getContentView either inflates a new row or reuses a recycled one, and keeps the row's child
 * views in a ViewHolder stored as the view's tag. It binds data through initContentItemUI only
 * when the holder's recorded position or item differs from the requested one. initContentItemUI
 * sets text, colours and icons, starts the async icon load, and records position and item last.
 * initRank, initName and initStatus are protected so subclasses can replace those parts of a row.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.ads.AdManager;
import de.quarevik.app.bo.BOAd;
import de.quarevik.app.bo.BOApp;
import de.quarevik.app.bo.BOAppListItem;
import de.quarevik.app.bo.BOObject;
import de.quarevik.app.main.QuareVik;

import java.text.NumberFormat;
import java.util.ArrayList;

public class AppListArrayAdapter extends TSListArrayAdapter implements SectionIndexer {

	/**
	 * TYPE_CONTENT marks app rows and TYPE_AD marks ad rows; getContentViewType returns these
	 * values and getContentView receives them as type.
	 */
	private static final int TYPE_CONTENT = 1;
	private static final int TYPE_AD = 2;

	public AppListArrayAdapter(Context ctx, ArrayList<BOObject> objects, boolean displayGrouped) {
		super(ctx, objects, displayGrouped);
	}

	@Override
	protected int getContentTypeCount() {
		// Two content types, one each for TYPE_CONTENT and TYPE_AD.
		return 2;
	}

	@Override
	protected int getContentViewType(BOObject object) {
		// BOAd objects become ad rows and every other object becomes an app row.
		return (object instanceof BOAd) ? TYPE_AD : TYPE_CONTENT;
	}

	@Override
	protected boolean isClickableEntry(int itemViewType) {
		// Ad rows are not clickable; only app rows are.
		return (itemViewType == TYPE_CONTENT);
	}

	@Override
	protected boolean ignoreContentTypeForOddEven(BOObject obj) {
		// Returns true only for BOAd entries, so the base's odd/even handling can tell them apart
		// from app rows.
		return (obj instanceof BOAd);
	}

	@Override
	protected String getGroupingString(BOObject obj) {
		// App items are grouped by their time group; any other object, such as an ad, returns
		// null.
		return (obj instanceof BOAppListItem) ? ((BOAppListItem) obj).getTimeGroup() : null;
	}

	@Override
	protected View getContentView(int type, int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			if (type == TYPE_CONTENT) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.view_app_listitem, parent, false);

				holder = new ViewHolder();
				holder.container = (ViewGroup) convertView.findViewById(R.id.listItem);
				holder.category = (TextView) convertView.findViewById(R.id.listItemCategory);
				holder.rank = (TextView) convertView.findViewById(R.id.listItemRank);
				holder.name = (TextView) convertView.findViewById(R.id.listItemTitle);
				holder.thumbCount = (TextView) convertView.findViewById(R.id.listItemThumbCount);
				holder.rating = (RatingBar) convertView.findViewById(R.id.listItemRating);
				holder.ratingCount = (TextView) convertView.findViewById(R.id.listItemRatingCount);
				holder.previousPrice = (TextView) convertView.findViewById(R.id.listItemPreviousPrice);
				holder.price = (TextView) convertView.findViewById(R.id.listItemPrice);
				holder.type = (ImageView) convertView.findViewById(R.id.listItemType);
				holder.icon = (AsyncLoadingImageView) convertView.findViewById(R.id.listItemLogo);
				holder.thumb = (ImageView) convertView.findViewById(R.id.listItemThumb);

				convertView.setTag(holder);
			} else { // AD
				// Ad rows come ready-made from AdManager and get no ViewHolder, so holder stays
				// null for them; the binding step below only runs for TYPE_CONTENT.
				convertView = AdManager.getInstance().getAdWhirlAd(ctx);
			}
		} else {
			// A recycled app row carries its ViewHolder as its tag, set when it was first
			// inflated.
			if (convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			}
		}

		// holder.position and holder.item record which row this view last showed. Binding the same
		// item at the same position again skips reloading the text and the icon.
		if ((type == TYPE_CONTENT) && (holder.position != position || holder.item != mItems.get(position))) {
			initContentItemUI(holder, position);
		}

		return convertView;
	}

	private void initContentItemUI(ViewHolder holder, int position) {
		// The cast relies on every content row at this position holding a BOAppListItem, which
		// getContentViewType guarantees for non-ad entries.
		BOAppListItem obj = (BOAppListItem) mItems.get(position);
		holder.category.setText(QuareVik.getInstance().getCategoryName(obj.getCategory()));

		initRank(holder, obj.getRank());

		// Passes a 1-based row number, so content row 0 becomes 1.
		initName(holder, obj.getName(), getContentRow(position) + 1);

		holder.thumbCount.setText(String.valueOf(obj.getLikes()));

		// Any positive like count is shown in green, and zero or less in grey.
		if (obj.getLikes() > 0) {
			holder.thumbCount.setTextColor(ctx.getResources().getColor(R.color.green_free));
		} else {
			holder.thumbCount.setTextColor(ctx.getResources().getColor(R.color.midgrey));
		}

		holder.rating.setRating((float) obj.getRating());
		// NumberFormat.getInstance uses the default locale's grouping, so in an English locale
		// 12345 is shown as "(12,345)".
		NumberFormat nf = NumberFormat.getInstance();
		holder.ratingCount.setText("(" + nf.format(obj.getRatingCount()) + ")");

		initStatus(holder, obj);

		// Defaults for TYPE_NEW and any unknown type: the "new" icon and black price text.
		int typeDrawableResId = R.drawable.ic_type_new;
		int colorId = android.R.color.black;
		// Price drops switch to the drop icon with green text, increases to the increase icon with
		// red text, and updates to the update icon while keeping black text.
		switch (obj.getType()) {
		case BOApp.TYPE_DROP:
			typeDrawableResId = R.drawable.ic_type_drop;
			colorId = R.color.green_free;
			break;
		case BOApp.TYPE_INCREASE:
			typeDrawableResId = R.drawable.ic_type_increase;
			colorId = R.color.text_red;
			break;
		case BOApp.TYPE_UPDATE:
			typeDrawableResId = R.drawable.ic_type_update;
			break;
		default:
			break;
		}

		holder.type.setImageResource(typeDrawableResId);

		// A price of 0 always shows the free text in green, whatever the type; colorId only
		// colours non-zero prices.
		if (obj.getPrice() == 0) {
			holder.price.setText(ctx.getString(R.string.list_price_free));
			holder.price.setTextColor(ctx.getResources().getColor(R.color.green_free));
		} else {
			holder.price.setText(obj.getPriceString());
			holder.price.setTextColor(ctx.getResources().getColor(colorId));
		}

		if (obj.getLikes() > 0) {
			holder.thumb.setImageResource(R.drawable.ic_thumb_active_small);
		} else {
			holder.thumb.setImageResource(R.drawable.ic_thumb_small);
		}

		// The icon URL gets "=w" followed by the value Utils.d2p returns for 62.
		holder.icon.loadImage(obj.getIconUrl() + "=w" + Utils.d2p(ctx, 62));

		// These are recorded only after every field is filled, so getContentView can later skip
		// rebinding the same item at the same position.
		holder.position = position;
		holder.item = obj;
	}

	protected void initRank(ViewHolder holder, int rank) {
		// Rank 0 shows an empty label, and a rank of 7 shows "#7".
		holder.rank.setText(rank == 0 ? "" : "#" + String.valueOf(rank));
	}

	protected void initName(ViewHolder holder, String name, int rowNumber) {
		// Html.fromHtml renders markup and entities contained in the name.
		holder.name.setText(Html.fromHtml(name));
	}

	protected void initStatus(ViewHolder holder, BOAppListItem obj) {
		// TYPE_NEW and TYPE_UPDATE show the version, all others the previous price
		if ((obj.getType() == BOApp.TYPE_NEW) || (obj.getType() == BOApp.TYPE_UPDATE)) {
			// Gives the list_version text, a space and the version, for example "Version 2.1" when
			// that is the resource text.
			holder.previousPrice.setText(ctx.getString(R.string.list_version) + " " + obj.getVersion());
		} else {
			holder.previousPrice.setText(ctx.getString(R.string.list_price_previous) + " " + obj.getPriceOldString());
		}
	}

	/**
	 * Caches a row's child views so rebinding avoids findViewById calls. position starts at -1,
	 * which matches no real position, so the first bind always fills the row.
	 */
	static public class ViewHolder {
		public ViewGroup container;
		public TextView category;
		public TextView rank;
		public TextView name;
		public TextView thumbCount;
		public RatingBar rating;
		public TextView ratingCount;
		public TextView price;
		public TextView previousPrice;
		public ImageView type;
		public AsyncLoadingImageView icon;
		public ImageView thumb;
		public int position = -1;
		public BOObject item;

		/**
		 * A protected constructor means only this package and subclasses can create holders.
		 */
		protected ViewHolder() {
		}

	}

}
