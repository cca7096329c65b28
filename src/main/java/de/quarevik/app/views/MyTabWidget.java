/*
 * A row of text tabs in which every child but the last is a tab. initTabWidget highlights the
 * first tab and tags each tab with its index; on a tap, it highlights that tab and passes its
 * index to the listener. Call it once the children exist.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvenia.util.Log;

import de.quarevik.app.R;

public class MyTabWidget extends LinearLayout {

  private static final String TAG = MyTabWidget.class.getSimpleName();

  private OnTabSelectionChanged mSelectionChangedListener;

  public MyTabWidget(Context context) {
    this(context, null);
  }

  public MyTabWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void initTabWidget(OnTabSelectionChanged listener) {
    // The first tab is selected before the listener is set, so the initial selection is not
    // reported.
    selectTab(0);

    mSelectionChangedListener = listener;

    Log.d(TAG, "chidren: " + getChildCount());

    // The last child is never a tab; with four children, the tabs are indexes 0 to 2.
    for (int i = 0; i < getChildCount() - 1; i++) {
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
    for (int i = 0; i < getChildCount() - 1; i++) {
      // Each tab must be a TextView. The chosen one gets the active background and black text.
      getChildAt(i).setBackgroundResource(tabNumber == i ? R.drawable.bg_tab_active : R.drawable.bg_tab);
      ((TextView) getChildAt(i)).setTextColor(getResources().getColor(tabNumber == i ? R.color.black : R.color.text_darkgrey));
    }
  }

  public interface OnTabSelectionChanged {
    void onTabSelectionChanged(int tabSelected);
  }
}
