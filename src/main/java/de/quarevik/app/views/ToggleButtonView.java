/*
 * Turns a TextView into a checkable toggle that records a like or an alert on the server before it
 * changes state. initForLike or initForAlert installs the private listener; until one of them is
 * called, taps do nothing. A tap passes the current state to that listener, which checks the login
 * through the hosting FragmentActivityMain, removes the click listener and calls the matching
 * webservice method. apiListener restores clicks when the response arrives and flips the state
 * only on success. setChecked swaps the right-hand indicator drawable and the text colour, and
 * onCreateDrawableState adds the checked state for selector backgrounds.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.activities.FragmentActivityMain;
import de.quarevik.app.api.APIController;
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.fragments.FragmentMenu;
import de.quarevik.app.main.QuareVik;

public class ToggleButtonView extends TextView implements Checkable {

	private static final String TAG = ToggleButtonView.class.getSimpleName();
	
	/**
	 * Chooses which pair of webservice calls initToggle makes.
	 */
	public static final int TYPE_LIKE = 1;
	public static final int TYPE_ALERT = 2;
	
	/**
	 * Values of the position XML attribute, each picking a background selector in init.
	 */
	public static final int POS_LEFT = 1;
	public static final int POS_CENTER = 2;
	public static final int POS_RIGHT = 3;
	public static final int POS_SINGLE = 4;

	private static final int[] checkedStateSet = {
		android.R.attr.state_checked
	};
	
	private Drawable drawableWhenValue;
	private Drawable drawableLeft;
	private int textColor;
	private int textColorWhenChecked;
	private int textColorWhenValue;
	private int paddingLeft, paddingRight;
	private Context context;
	private OnCheckedChangeListener listener;
	private boolean mChecked = false;
	private OnCheckedChangeListener additionalListener;
	
	/**
	 * The context has to be a FragmentActivityMain, because the toggle listener casts it to one to
	 * verify the login.
	 */
	public ToggleButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		textColor = getResources().getColor(R.color.text_darkgrey);
		init(attrs);
		// Posted so the padding is applied after construction, replacing the padding read from
		// XML; paddingLeft and paddingRight still hold the XML values.
		post(new Runnable() {
			@Override
			public void run() {
				setPadding(Utils.d2p(getContext(), 10), 0, 0, 0);
				setCompoundDrawablePadding(Utils.d2p(getContext(), 3));
			}
		});
	}
	
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mChecked is the state before the tap; the view only changes state after the server
			// confirms.
			if (listener != null) listener.onCheckedChanged(mChecked);
		}
	};
	
	private void init(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleButtonView);
		setOnClickListener(clickListener);
		// Without a position attribute the left background is used; any other value leaves bgId at
		// 0, which removes the background.
		int pos = ta.getInteger(R.styleable.ToggleButtonView_position, POS_LEFT);
		int bgId = 0;
		switch (pos) {
		case POS_LEFT:
			bgId = R.drawable.bg_button_left_selector;
			break;
		case POS_CENTER:
			bgId = R.drawable.bg_button_center_selector;
			break;
		case POS_RIGHT:
			bgId = R.drawable.bg_button_right_selector;
			break;
		case POS_SINGLE:
			bgId = R.drawable.bg_button_single_selector;
			break;
		default:
			break;
		}
		setBackgroundResource(bgId);
		// The XML left drawable is kept so setChecked can restore it while replacing the right
		// drawable.
		drawableLeft = getCompoundDrawables()[0];
		drawableWhenValue = ta.getDrawable(R.styleable.ToggleButtonView_drawableWhenValue);
		textColorWhenValue = ta.getColor(R.styleable.ToggleButtonView_textColorWhenValue, 0);
		// A colour of 0 is taken as not set.
		textColorWhenChecked = ta.getColor(R.styleable.ToggleButtonView_textColorWhenChecked, 0);
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		Log.d(TAG, "left " + paddingLeft + " ,right " + paddingRight);
		ta.recycle();
	}
	
	private void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}
	
	public void addAdditionalCheckedListener(OnCheckedChangeListener listener) {
		this.additionalListener = listener;
	}
	
	public interface OnCheckedChangeListener {
		public void onCheckedChanged(boolean wasChecked);
	}
	
	/**
	 * Login is checked on every tap, not once here. If not logged in, loginReqListener is told and
	 * nothing is sent, so the state stays unchanged.
	 */
	private void initToggle(boolean isInitiallySet, final int id, final int toggleType, final String alertType, final String targetType, final FragmentMenu.OnLoginRequiredListener loginReqListener) {
		setEnabled(true);
		setChecked(isInitiallySet);
			setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final boolean wasChecked) {
					((FragmentActivityMain) context).verifyLoggedIn(new FragmentActivityMain.OnIsLoggedInListener() {
						@Override
						public void onIsLoggedIn(boolean isLoggedIn) {
							if (! isLoggedIn) {
								loginReqListener.onLoginRequired();
							} else {
								// Clicks stay off until apiListener answers, so repeated taps
								// can't send a second request for the same change.
								disable();
								switch (toggleType) {
									case TYPE_LIKE:
										// wasChecked true means the user is undoing a like, so
										// unlike is sent; otherwise like.
										if (wasChecked) QuareVik.getInstance().getWebservice().unlikeApp(id, apiListener);
										else QuareVik.getInstance().getWebservice().likeApp(id, apiListener);
										break;
									case TYPE_ALERT:
										if (wasChecked) QuareVik.getInstance().getWebservice().removeAlert(id, alertType, targetType, apiListener);
										else QuareVik.getInstance().getWebservice().addAlert(id, alertType, targetType, apiListener);
										break;
								}
							}
						}
					});
				}
			});
	}
	
	public void initForAlert(boolean isInitiallySet, int id, String alertType, String targetType, FragmentMenu.OnLoginRequiredListener loginReqListener) {
		initToggle(isInitiallySet, id, TYPE_ALERT, alertType, targetType, loginReqListener);
	}
	
	public void initForLike(boolean isInitiallyLiked, int appId, final FragmentMenu.OnLoginRequiredListener loginReqObj) {
		initToggle(isInitiallyLiked, appId, TYPE_LIKE, null, null, loginReqObj);
	}
	
	public void enable() {
		setOnClickListener(clickListener);
	}
	
	public void disable() {
		setOnClickListener(null);
	}
	
	public void setValue(int value) {
		setText(String.valueOf(value));
	}

	private final APIController.ApiCallFinishListener apiListener = new APIController.ApiCallFinishListener() {
		@Override
		public void onApiCallFinish(APIController.ApiResponseMessage msg) {
			// The first payload element is read as the result of the call.
			BOResult result = (BOResult) msg.getPayload().get(0);
			if (result.isSuccessful()) {
				Log.d(TAG, "toggle set");
				enable();
				// The state flips only on success; on failure or exception clicks are restored and
				// the state stays as it was.
				toggle();
			} else {
				Log.d(TAG, "toggle not set :/ ");
				enable();
				Toast.makeText(context, context.getString(R.string.exception_general), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onApiCallException(Exception e) {
			enable();
			Utils.showExceptionOcurred(context, e);
		}
	};
	// Checkable interface -------------------------------------------------------------------------------  
	
	@Override
	public boolean isChecked() {
		return mChecked;
	}
	
	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		if (checked) {
			// Text colour changes in both branches only when a checked colour was given.
			if (textColorWhenChecked != 0) setTextColor(textColorWhenChecked);
			setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, getResources().getDrawable(R.drawable.ic_toggle_diode_on), null);
		} else {
			if (textColorWhenChecked != 0) setTextColor(textColor);
			setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, getResources().getDrawable(R.drawable.ic_toggle_diode_off), null);
		}
		// Refreshing the drawable state runs onCreateDrawableState again, so the background
		// selector sees the new checked state.
		refreshDrawableState();
		invalidate();
		requestLayout();
	}
	
	@Override
	public void toggle() {
		// The additional listener gets the state from before the flip.
		if (additionalListener != null) additionalListener.onCheckedChanged(mChecked);
		setChecked(!mChecked);
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
	    // One extra slot is reserved for state_checked.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	    if (isChecked()) {
			mergeDrawableStates(drawableState, checkedStateSet);
	    }
	    return drawableState;
	}
}
