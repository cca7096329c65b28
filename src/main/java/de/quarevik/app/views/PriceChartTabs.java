/*
 * A segmented tab bar in which every child is a TextView tab. initPriceChartTabs highlights the
 * first tab and tags each tab with its index; on a tap, it highlights that tab and passes the
 * index to a MyTabWidget.OnTabSelectionChanged listener. selectTab picks a left, center or right
 * background by position, using the pressed variant for the selected tab.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvenia.util.Log;

import de.quarevik.app.R;

public class PriceChartTabs extends LinearLayout {

  private static final String TAG = PriceChartTabs.class.getSimpleName();

  private MyTabWidget.OnTabSelectionChanged mSelectionChangedListener;

  public PriceChartTabs(Context context) {
    this(context, null);
  }

  public PriceChartTabs(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void initPriceChartTabs(MyTabWidget.OnTabSelectionChanged listener) {
    // Runs before the listener is set, so the initial selection is not reported.
    selectTab(0);

    mSelectionChangedListener = listener;

    Log.d(TAG, "chidren: " + getChildCount());

    for (int i = 0; i < getChildCount(); i++) {
      View tab = getChildAt(i);
      tab.setTag(i);
      tab.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          int tabNumber = (Integer) v.getTag();
          selectTab(tabNumber);
          mSelectionChangedListener.onTabSelectionChanged(tabNumber);
        }
      });
    }
  }

  private void selectTab(int tabNumber) {
    for (int i = 0; i < getChildCount(); i++) {
      int resNormal;
      int resPressed;
      // With three tabs, index 0 gets the left background, 1 the center and 2 the right. A single
      // tab takes the left one, because the first branch wins.
      if (i == 0) {
        resNormal = R.drawable.bg_btn_pricechart_left;
        resPressed = R.drawable.bg_btn_pricechart_left_pressed;
      } else if (i == getChildCount() - 1) {
        resNormal = R.drawable.bg_btn_pricechart_right;
        resPressed = R.drawable.bg_btn_pricechart_right_pressed;
      } else {
        resNormal = R.drawable.bg_btn_pricechart_center;
        resPressed = R.drawable.bg_btn_pricechart_center_pressed;
      }
      getChildAt(i).setBackgroundResource(tabNumber == i ? resPressed : resNormal);
      ((TextView) getChildAt(i)).setTextColor(getResources().getColor(tabNumber == i ? R.color.white : R.color.text_darkgrey));
    }
  }
}
