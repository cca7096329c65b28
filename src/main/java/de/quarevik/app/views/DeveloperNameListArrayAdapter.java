/*
 * Renders a list whose items are either developers or ads, giving each row one of two view types.
 * getContentView inflates and caches a holder for developer rows, takes ad views from AdManager,
 * and binds a developer row only when its holder does not already show that item at that position.
 * initUI fills the row and records the position and item in the holder, which later calls compare
 * against. The list, the context and the even-row test are inherited from TSListArrayAdapter.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.ads.AdManager;
import de.quarevik.app.bo.BOAd;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.bo.BOObject;

import java.util.ArrayList;

public class DeveloperNameListArrayAdapter extends TSListArrayAdapter
      implements SectionIndexer {

   /**
    * View-type ids: ads get TYPE_AD and every other object gets TYPE_CONTENT; getContentTypeCount
    * returns 2 to match these two ids.
    */
   private static final int TYPE_CONTENT = 1;
   private static final int TYPE_AD = 2;

   public DeveloperNameListArrayAdapter(Context ctx, ArrayList<BOObject> objects) {
      super(ctx, objects, true);
   }

   @Override
   protected int getContentTypeCount() {
      return 2;
   }

   @Override
   protected int getContentViewType(BOObject object) {
      return object instanceof BOAd ? TYPE_AD : TYPE_CONTENT;
   }

   @Override
   protected boolean isClickableEntry(int contentType) {
      // Only developer rows are clickable, so ad rows never react to item clicks.
      return contentType == TYPE_CONTENT;
   }

   @Override
   protected boolean ignoreContentTypeForOddEven(BOObject object){
	   // Ads are passed to the base class as rows to leave out of the odd/even count, so the
	   // alternating row backgrounds are not shifted by ads.
	   return object instanceof BOAd;
   }
   
   protected View getContentView(int type, int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;

      if (convertView == null) {
         if (type == TYPE_CONTENT) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.view_developer_name_listitem, parent, false);

            holder = new ViewHolder();
            holder.container = (ViewGroup) convertView.findViewById(R.id.listItem);
            holder.name = (TextView) convertView.findViewById(R.id.listItemTitle);
            holder.icon = (AsyncLoadingImageView) convertView.findViewById(R.id.listItemLogo);

            convertView.setTag(holder);
         } else {
            // Ad rows get no holder and no tag, so the binding step below never runs for them.
            convertView = AdManager.getInstance().getAdWhirlAd(ctx);
         }

      } else {
         if (convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
         }
      }

      // Binding is skipped when a recycled holder already shows this item at this position. A new
      // holder starts at -1, so it always binds.
      if (type == TYPE_CONTENT && (holder.position != position || holder.item != mItems.get(position))) {
         initUI(holder, position);
      }

      return convertView;
   }

   private void initUI(ViewHolder holder, int position) {
      BODeveloper item = (BODeveloper) mItems.get(position);

      // The background alternates between two selectors according to the base class's even-row
      // test for this position.
      holder.container.setBackgroundResource(isEvenContentRow(position) ?
                                                    R.drawable.bg_listitem_selector_white : R.drawable.bg_listitem_selector_whiteblueish);

      // The icon URL gets the suffix "=w" followed by Utils.d2p(ctx, 62); if that call returns
      // 124, the loaded URL ends in "=w124".
      holder.icon.loadImage(item.getIconUrl() + "=w" + Utils.d2p(ctx, 62));
      // The name goes through Html.fromHtml, so markup and entities in it are interpreted rather
      // than shown literally.
      holder.name.setText(Html.fromHtml(item.getName()));

      // Recording the position and item lets getContentView skip rebinding when a recycled row is
      // shown again for the same entry.
      holder.position = position;
      holder.item = item;
   }

   /**
    * Attached to a row with setTag, so a recycled developer row reuses its looked-up child views.
    */
   protected static class ViewHolder {
      public ViewGroup container;
      public TextView name;
      public AsyncLoadingImageView icon;
      public int position = -1;
      public BOObject item;
   }
}
