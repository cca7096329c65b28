/*
 * Shows a content child clipped to a collapsed height, with a handle child, and switches the
 * content between that height and its full measured height when the content is tapped. The
 * constructor reads the handle id, content id and collapsed height from XML attributes.
 * onFinishInflate then finds both children, sets the content's height to the collapsed value and
 * builds a fade shader for text. Each onMeasure measures the content at its natural height. If
 * that height is smaller than the collapsed height, the handle is hidden and tapping does nothing.
 * onLayout and the click toggler apply or remove the fade on TextView content depending on the
 * state.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;

public class ExpandablePanel extends RelativeLayout {

  private OnExpandListener mListener;

  /**
   * The handle and content ids are resolved once in the constructor and looked up as children in
   * onFinishInflate.
   */
  private final int mHandleId;
  private final int mContentId;

  private View mHandle;
  private View mContent;

  /**
   * Starts collapsed; only PanelToggler flips it.
   */
  private boolean mExpanded = false;
  private int mCollapsedHeight = 0;
  /**
   * The content's full natural height, refreshed on every onMeasure and used as the expanded
   * height.
   */
  private int mContentHeight = 0;
  private PanelToggler mToggler = new PanelToggler();
  private Shader textShader;

  public ExpandablePanel(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel);
    // With no collapsedHeight attribute this is 0.
    mCollapsedHeight = (int)a.getDimension(R.styleable.ExpandablePanel_collapsedHeight, 0.0f);

    int handleId = a.getResourceId(R.styleable.ExpandablePanel_indicator, 0);
    // 0 is what getResourceId returns when the attribute is missing, so a missing indicator is
    // rejected here.
    if (handleId == 0) {
      throw new IllegalArgumentException("The indicator attribute is required and must refer " +
                                             "to a valid child.");
    }

    int contentId = a.getResourceId(R.styleable.ExpandablePanel_content, 0);
    if (contentId == 0) {
      throw new IllegalArgumentException("The content attribute is required and must refer " +
                                             "to a valid child.");
    }

    mHandleId = handleId;
    mContentId = contentId;

    a.recycle();
  }

  public ExpandablePanel(Context context) {
    this(context, null);
  }

  public void setOnExpandListener(OnExpandListener listener) {
    mListener = listener;
  }

  /**
   * Only stores the value; the content's current height and the fade shader from onFinishInflate
   * are not rebuilt, so the new value applies from the next measure comparison and the next
   * toggle.
   */
  public void setCollapsedHeight(int collapsedHeight) {
    mCollapsedHeight = collapsedHeight;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    mHandle = findViewById(mHandleId);
    if (mHandle == null) {
      throw new IllegalArgumentException("The handle attribute is must refer to an" +
                                             " existing child.");
    }

    mContent = findViewById(mContentId);
    if (mContent == null) {
      throw new IllegalArgumentException("The content attribute must refer to an" +
                                             " existing child.");
    }

    // The content always starts at the collapsed height, matching mExpanded == false.
    android.view.ViewGroup.LayoutParams lp = mContent.getLayoutParams();
    lp.height = mCollapsedHeight;
    mContent.setLayoutParams(lp);

    // The gradient runs from black to white over the last Utils.d2p(50) pixels of the collapsed
    // area. For example, with a collapsed height of 300 and d2p returning 100, it spans y 200 to
    // 300. CLAMP keeps pure black above 200 and pure white below 300.
    int linearTop = mCollapsedHeight - Utils.d2p(getContext(), 50);
    textShader = new LinearGradient(0, linearTop, 0, mCollapsedHeight,
                                       Color.parseColor("#000000"), Color
          .parseColor("#ffffff"), Shader.TileMode.CLAMP);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An unspecified height lets the content report its full height even while its layout params
    // hold it collapsed.
    mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
    mContentHeight = mContent.getMeasuredHeight();

    // Equal heights still count as expandable; the handle is hidden and tapping is switched off
    // only when the content is strictly shorter.
    if (mContentHeight < mCollapsedHeight) {
      mHandle.setVisibility(GONE);
      mContent.setOnClickListener(null);
    } else {
      mHandle.setVisibility(VISIBLE);
      mContent.setOnClickListener(mToggler);
    }

    // The parent measure runs after the content and handle have been adjusted, so it sees the
    // handle's current visibility.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    Log.d("ExpPanel", "onLayout, " + mContentHeight);
    // The fade is removed when there is nothing hidden or the panel is open; otherwise the text is
    // drawn with the gradient.
    if (mContentHeight < mCollapsedHeight || mExpanded) {
      if (mContent instanceof TextView) {
        ((TextView) mContent).getPaint().setShader(null);
      }
    } else if (mContent instanceof TextView) {
      ((TextView) mContent).getPaint().setShader(textShader);
    }
  }


  /**
   * Listens for taps on the content. Each tap moves it to the other height, tells the listener,
   * switches the text fade and then flips mExpanded.
   */
  private class PanelToggler implements OnClickListener {
    @Override
    public void onClick(View v) {
      Log.d("ExpPanel", "onClick");
      if (mExpanded) {
        android.view.ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        lp.height = mCollapsedHeight;
        mContent.setLayoutParams(lp);
        if (mListener != null) {
          mListener.onCollapse(mHandle, mContent);
        }
        if (mContent instanceof TextView) {
          ((TextView) mContent).getPaint().setShader(textShader);
        }
      } else {
        android.view.ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        // Expands to the height found in the latest onMeasure, so the content must have been
        // measured before the first tap.
        lp.height = mContentHeight;
        mContent.setLayoutParams(lp);
        if (mListener != null) {
          mListener.onExpand(mHandle, mContent);
        }
        if (mContent instanceof TextView) {
          ((TextView) mContent).getPaint().setShader(null);
        }
      }

      mExpanded = !mExpanded;
    }
  }

  /**
   * Called after the content's new height has been set, with the handle and content views.
   */
  public static interface OnExpandListener {
    public void onExpand(View handle, View content);

    public void onCollapse(View handle, View content);
  }

}
