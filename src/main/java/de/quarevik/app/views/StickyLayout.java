/*
 * Keeps three child views pinned at the top of an enclosing StickyScrollView's visible area while
 * this layout scrolls through it; each is paired with a placeholder child that holds its place.
 * init reads the six required view ids, onFinishInflate resolves them, and onAttachedToWindow
 * registers with the nearest StickyScrollView ancestor. onMeasure sizes each placeholder to its
 * sticky view. onLayout puts each sticky view over its placeholder, records where it must stop,
 * and reapplies the last scroll offset. Each scroll callback then moves the three views.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import de.quarevik.app.R;

public class StickyLayout extends RelativeLayout implements StickyScrollView.OnScrollChangedListener {

	private static final String TAG = StickyLayout.class.getSimpleName();

	private View mPlaceholderView;
	private int mPlaceholderViewId;
	private View mPlaceholderView2;
	private int mPlaceholderViewId2;
	private View mPlaceholderViewBelow;
	private int mPlaceholderViewIdBelow;

	private View mSynchronizedView;
	private int mSynchronizedViewId;
	private View mSynchronizedView2;
	private int mSynchronizedViewId2;
	private View mSynchronizedViewBelow;
	private int mSynchronizedViewIdBelow;

	private int mLastSyncViewPos = 0;
	private int mLastSyncViewPos2 = 0;
	private int mLastSyncViewPosBelow = 0;

	public StickyLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public StickyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.StickyLayout);
		// Errors are collected and thrown only after recycle, so the TypedArray is released first.
		// When several ids are missing, the message from the last failing check is the one thrown.
		RuntimeException exception = null;
		mPlaceholderViewId = typedArray.getResourceId(R.styleable.StickyLayout_placeholderView, 0);
		if (mPlaceholderViewId == 0) {
			exception = new IllegalArgumentException(typedArray.getPositionDescription() + ": The placeholderView attribute is required and must refer to a valid child.");
		}

		mSynchronizedViewId = typedArray.getResourceId(R.styleable.StickyLayout_stickyView, 0);
		if (mSynchronizedViewId == 0) {
			exception = new IllegalArgumentException(typedArray.getPositionDescription() + ": The synchronizedView attribute is required and must refer to a valid child.");
		}

		mPlaceholderViewId2 = typedArray.getResourceId(R.styleable.StickyLayout_placeholderView2, 0);
		if (mPlaceholderViewId2 == 0) {
			exception = new IllegalArgumentException(typedArray.getPositionDescription() + ": The placeholderView2 attribute is required and must refer to a valid child.");
		}

		mSynchronizedViewId2 = typedArray.getResourceId(R.styleable.StickyLayout_stickyView2, 0);
		if (mSynchronizedViewId2 == 0) {
			exception = new IllegalArgumentException(typedArray.getPositionDescription() + ": The synchronizedView2 attribute is required and must refer to a valid child.");
		}

        mPlaceholderViewIdBelow = typedArray.getResourceId(R.styleable.StickyLayout_placeholderViewBelow, 0);
        if (mPlaceholderViewIdBelow == 0) {
            exception = new IllegalArgumentException(typedArray.getPositionDescription() + ": The placeholderViewBelow attribute is required and must refer to a valid child.");
        }

        mSynchronizedViewIdBelow = typedArray.getResourceId(R.styleable.StickyLayout_stickyViewBelow, 0);
        if (mSynchronizedViewIdBelow == 0) {
            exception = new IllegalArgumentException(typedArray.getPositionDescription() + ": The synchronizedViewBelow attribute is required and must refer to a valid child.");
        }

		typedArray.recycle();

		if (exception != null) {
			throw exception;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		findStickyScrollViewRecursive(getParent());
	}

	/**
	 * Walks up the parent chain and registers with the first StickyScrollView found. Reaching a
	 * null parent throws.
	 */
	private void findStickyScrollViewRecursive(ViewParent parent) {
		if (parent == null) {
			throw new IllegalArgumentException("A SynchronizedRelativeLayout must be inside EnhancedScrollView, directly or indirectly.");
		} else if (parent instanceof StickyScrollView) {
			((StickyScrollView) parent).addOnScrollListener(this);
		} else {
			findStickyScrollViewRecursive(parent.getParent());
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPlaceholderView = findViewById(mPlaceholderViewId);
		mSynchronizedView = findViewById(mSynchronizedViewId);
		mPlaceholderView2 = findViewById(mPlaceholderViewId2);
		mSynchronizedView2 = findViewById(mSynchronizedViewId2);
        mPlaceholderViewBelow = findViewById(mPlaceholderViewIdBelow);
        mSynchronizedViewBelow = findViewById(mSynchronizedViewIdBelow);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Placeholder heights are set after super.onMeasure, so a new height is used on the next
		// measure pass rather than this one.
		ViewGroup.LayoutParams params = mPlaceholderView.getLayoutParams();
		if (params.height != mSynchronizedView.getMeasuredHeight()) {
			params.height = mSynchronizedView.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params2 = mPlaceholderView2.getLayoutParams();
		if (params2.height != mSynchronizedView2.getMeasuredHeight()) {
			params2.height = mSynchronizedView2.getMeasuredHeight();
		}

        ViewGroup.LayoutParams paramsBelow = mPlaceholderViewBelow.getLayoutParams();
        if (paramsBelow.height != mSynchronizedViewBelow.getMeasuredHeight()) {
            paramsBelow.height = mSynchronizedViewBelow.getMeasuredHeight();
        }
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The sticky view is placed at its placeholder's top and keeps its own left edge. The
		// placeholder is given the same rectangle.
		int top1 = mPlaceholderView.getTop();
		int left1 = mSynchronizedView.getLeft();

		mSynchronizedView.layout(left1, top1, left1 + mSynchronizedView.getMeasuredWidth(), top1 + mSynchronizedView.getMeasuredHeight());
		mPlaceholderView.layout(left1, top1, left1 + mSynchronizedView.getMeasuredWidth(), top1 + mSynchronizedView.getMeasuredHeight());
		// The scroll offset at which the sticky view's bottom would reach this layout's bottom.
		// With a top of 100, a height of 500 and a 50-pixel view, it is 550.
		mLastSyncViewPos = getTop() + getHeight() - mSynchronizedView.getMeasuredHeight();

        int top2 = mPlaceholderView2.getTop();
        int left2 = mSynchronizedView2.getLeft();
        mSynchronizedView2.layout(left2, top2, left2 + mSynchronizedView2.getMeasuredWidth(), top2 + mSynchronizedView2.getMeasuredHeight());
        mPlaceholderView2.layout(left2, top2, left2 + mSynchronizedView2.getMeasuredWidth(), top2 + mSynchronizedView2.getMeasuredHeight());
        mLastSyncViewPos2 = getTop() + getHeight() - mSynchronizedView2.getMeasuredHeight();

        int topBelow = mPlaceholderViewBelow.getTop();
        int leftBelow = mSynchronizedViewBelow.getLeft();
        mSynchronizedViewBelow.layout(leftBelow, topBelow, leftBelow + mSynchronizedViewBelow.getMeasuredWidth(), topBelow + mSynchronizedViewBelow.getMeasuredHeight());
        mPlaceholderViewBelow.layout(leftBelow, topBelow, leftBelow + mSynchronizedViewBelow.getMeasuredWidth(), topBelow + mSynchronizedViewBelow.getMeasuredHeight());
        mLastSyncViewPosBelow = getTop() + getHeight() - mSynchronizedViewBelow.getMeasuredHeight();

		// Layout has just put the sticky views back over their placeholders, so the last known
		// scroll offset is applied again.
		onVerticalScrollChanged(lastOffsetY);
	}

	/**
	 * The last offset from the scroll view, kept so onLayout can reapply it. It is 0 until the
	 * first scroll event.
	 */
	private int lastOffsetY;

	@Override
	public void onVerticalScrollChanged(int offsetY) {
		lastOffsetY = offsetY;
		onVerticalScrollChangedForView(offsetY, mSynchronizedView, mPlaceholderView, mLastSyncViewPos);
		onVerticalScrollChangedForView(offsetY, mSynchronizedView2, mPlaceholderView2, mLastSyncViewPos2);
        onVerticalScrollChangedForView(offsetY, mSynchronizedViewBelow, mPlaceholderViewBelow, mLastSyncViewPosBelow);
	}

	private void onVerticalScrollChangedForView(int offsetY, View stickyView, View placeholderView, int lastSyncPos) {
		// Converts the scroll offset into this layout's coordinates. The Below view also adds the
		// first sticky view's height, so it pins just under that view.
		int relativeOffsetY = offsetY - getTop();
        // View does not override equals, so this is an identity check for the Below view.
        if(stickyView.equals(mSynchronizedViewBelow)) {
            relativeOffsetY += mSynchronizedView.getMeasuredHeight();
        }
        // Once the placeholder has scrolled up to the top edge, the sticky view follows the
        // offset. Past lastSyncPos, it is held back by the overshoot so it stays inside this
        // layout. With a top of 100, a placeholder top of 200, a height of 500, a 50-pixel view
        // and an offset of 600, the relative offset is 500 and the overshoot is 50. The view's top
        // lands at 450 and its bottom on the layout's bottom.
        if (relativeOffsetY >= placeholderView.getTop()) {
			int lastOffsetDif = 0;
			if (offsetY > lastSyncPos) {
				lastOffsetDif = offsetY - lastSyncPos;
			}
			// offsetTopAndBottom moves by a delta, so the current top is subtracted to reach the
			// target top.
			stickyView.offsetTopAndBottom(relativeOffsetY - stickyView.getTop() - lastOffsetDif);
		} else {
			// Before that point, the view is returned to its placeholder's top.
			stickyView.offsetTopAndBottom(placeholderView.getTop() - stickyView.getTop());
		}
	}
}
