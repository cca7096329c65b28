/*
 * Adapter for a news list that mixes BONewsItem rows with BOAd entries, filling the hooks
 * TSListArrayAdapter asks for: view type, type count, clickability, grouping and the odd/even
 * exception. Content rows use a ViewHolder and are rebound only when their position or item
 * changes. Ad rows are views from AdManager and are not clickable.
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
import de.quarevik.app.bo.BOApp;
import de.quarevik.app.bo.BONewsItem;
import de.quarevik.app.bo.BOObject;

import java.util.ArrayList;

public class NewsListArrayAdapter extends TSListArrayAdapter implements SectionIndexer {

	private static final int TYPE_CONTENT = 1;
	private static final int TYPE_AD = 2;

	public NewsListArrayAdapter(Context ctx, ArrayList<BOObject> objects) {
		super(ctx, objects, true);
	}

	@Override
	protected int getContentViewType(BOObject item) {
		// Every non-ad item counts as content, and initUI casts content to BONewsItem, so content
		// items must be BONewsItem.
		return item instanceof BOAd ? TYPE_AD : TYPE_CONTENT;
	}

	@Override
	protected int getContentTypeCount() {
		return 2;
	}

	@Override
	protected boolean isClickableEntry(int type) {
		return type == TYPE_CONTENT;
	}

	@Override
	protected boolean ignoreContentTypeForOddEven(BOObject item) {
		return item instanceof BOAd;
	}

	@Override
	protected String getGroupingString(BOObject object) {
		// Items that are not news, such as ads, give null.
		return object instanceof BONewsItem ? ((BONewsItem) object).getGroupString() : null;
	}

	@Override
	protected View getContentView(int type, int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			if (type == TYPE_CONTENT) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.view_news_listitem, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.container = (ViewGroup) convertView.findViewById(R.id.listItem);
				viewHolder.name = (TextView) convertView.findViewById(R.id.listItemTitle);
				viewHolder.description = (TextView) convertView.findViewById(R.id.listItemDescription);
				viewHolder.icon = (AsyncLoadingImageView) convertView.findViewById(R.id.listItemLogo);
				viewHolder.type = (ImageView) convertView.findViewById(R.id.listItemType);
				convertView.setTag(viewHolder);
			} else {
				// Ad views carry no ViewHolder tag, so viewHolder stays null for ads. The check
				// below tests the type first and never touches the null holder.
				convertView = AdManager.getInstance().getAdWhirlAd(ctx);
			}

		} else {
			if (convertView.getTag() != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
		}

		// A recycled holder that already shows this item at this position is not rebound. The
		// holder starts at -1, so a new holder is always bound.
		if (type == TYPE_CONTENT && (viewHolder.position != position || viewHolder.item != mItems.get(position))) {
			initUI(viewHolder, position);
		}

		return convertView;
	}

	private void initUI(ViewHolder viewHolder, int position) {
		BONewsItem item = (BONewsItem) mItems.get(position);
		// Requests the icon URL with "=w" and the value Utils.d2p gives for 62 appended.
		viewHolder.icon.loadImage(item.getIconUrl() + "=w" + Utils.d2p(ctx, 62));
		// Title and message are parsed as HTML, so markup in them renders as styled text.
		viewHolder.name.setText(Html.fromHtml(item.getTitle()));
		viewHolder.description.setText(Html.fromHtml(item.getMessage()));

        // icon by news type
        int resId = R.drawable.ic_type_news;
        // Any other type keeps the generic news icon.
        switch (item.getType()) {
            case BOApp.TYPE_NEW:
                resId = R.drawable.ic_type_new;
                break;
            case BOApp.TYPE_DROP:
                resId = R.drawable.ic_type_drop;
                break;
            case BOApp.TYPE_INCREASE:
                resId = R.drawable.ic_type_increase;
                break;
            case BOApp.TYPE_UPDATE:
                resId = R.drawable.ic_type_update;
                break;
        }
        viewHolder.type.setImageResource(resId);
        // Recording the position and item lets the next getContentView skip rebinding the same
        // row.
        viewHolder.position = position;
        viewHolder.item = item;
    }

	protected static class ViewHolder {

		public ViewGroup container;
		public int position = -1;
		public BOObject item;
		public TextView name;
		public TextView description;
		public AsyncLoadingImageView icon;
		public ImageView type;
	}
}
