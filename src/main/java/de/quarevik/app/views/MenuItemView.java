/*
 * A menu row built from XML attributes: it picks one of three row layouts from the description and
 * type attributes, inflates it into itself, and fills in the title, the optional subtitle and the
 * icon. Tapping the row reports its target id and title to the hosting Context, which must
 * implement FragmentMenu.OnMenuItemSelectedListener. Afterwards, setNotificationCount shows or
 * hides a count badge on the row.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quarevik.app.R;
import de.quarevik.app.fragments.FragmentMenu;

public class MenuItemView extends LinearLayout {

  /**
   * Values of the type attribute. They only choose the layout when no description is given.
   */
  public static final int TYPE_LIGHT = 1;
  public static final int TYPE_DARK = 2;

  /**
   * Target ids handed to the listener on click. MENU_OFFERS is also the default when the target
   * attribute is missing.
   */
  public static final int MENU_STREAM = 1;
  public static final int MENU_COMMUNITY = 2;
  public static final int MENU_OFFERS = 4;
  public static final int MENU_FREE = 5;
  public static final int MENU_NEW = 6;
  public static final int MENU_NEWS = 7;
  public static final int MENU_MYAPPZAPP = 8;
  public static final int MENU_SETTINGS = 9;
  public static final int MENU_CHANGES = 10;
  public static final int MENU_CATEGORIES = 11;
  public static final int MENU_COLLECTIONS = 12;
  public static final int MENU_UPDATES = 13;
  public static final int MENU_SEARCH = 14;
  public static final int SETTINGS_FILTER = 15;
  public static final int SETTINGS_ACCOUNT = 16;
  public static final int SETTINGS_PUSH = 17;
  public static final int SETTINGS_FAQ = 18;
  public static final int SETTINGS_FEEDBACK = 19;
  public static final int SETTINGS_RECOMMEND = 20;
  public static final int SETTINGS_FACEBOOK = 21;
  public static final int SETTINGS_RATE = 22;
  public static final int SETTINGS_ADVERTISE = 23;
  public static final int SETTINGS_ABOUT = 24;
  public static final int MYAPPZAPP_PRICE_ALERTS = 25;
  public static final int MYAPPZAPP_UPDATE_ALERTS = 26;
  public static final int MYAPPZAPP_ALERTS_HISTORY = 27;
  public static final int MYAPPZAPP_DEVELOPER_ALERTS = 28;
  public static final int ACCOUNT_LOGIN = 1001;
  public static final int ACCOUNT_LOGOUT = 1002;
  public static final int ACCOUNT_REGISTER = 1003;
  public static final int ACCOUNT_CHANGEPW = 1004;
  public static final int ACCOUNT_PWFORGOTTEN = 1005;
  public static final int ACCOUNT_CHANGEMAIL = 1006;

  public static final int MENU_WELCOME = 9999;

  public static final int CHARTS_ALL = 51;
  public static final int CHARTS_NEWCOMER = 52;
  public static final int CHARTS_VIEWS = 53;
  public static final int CHARTS_DEVELOPER = 54;

  private FragmentMenu.OnMenuItemSelectedListener listener;
  private int target;

  /**
   * Read from android:text during init and sent with every click. It is null when that attribute
   * is absent.
   */
  private String title = "";

  public MenuItemView(final Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
    // The cast throws ClassCastException when the hosting Context does not implement the listener.
    // The field is assigned after init, and the click handler reads it only when a click happens.
    this.listener = (FragmentMenu.OnMenuItemSelectedListener) context;
  }

  private void init(final Context context, AttributeSet attrs) {
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MenuItemView);
    String subtitleText = typedArray.getString(R.styleable.MenuItemView_description);
    int type = typedArray.getInteger(R.styleable.MenuItemView_type, TYPE_LIGHT);

    // With a description, the main layout is used whatever the type. Without one, TYPE_LIGHT and
    // TYPE_DARK get their no-subtitle layouts, and any other type value falls back to the main
    // layout.
    int layoutId = R.layout.view_mainmenu_listitem;
    if (subtitleText == null) {
      if (type == TYPE_LIGHT) {
        layoutId = R.layout.view_menu_listitem_nosubtitle;
      } else if (type == TYPE_DARK) {
        layoutId = R.layout.view_mainmenu_listitem_nosubtitle;
      }
    }

    // Inflating with this as root makes the layout's root child 0, which receives the click
    // listener below.
    LayoutInflater.from(context).inflate(
            layoutId, this);

    // Each chosen layout must contain menuTitle, menuLogo and menuSeparatorBottom, because they
    // are used without null checks.
    TextView titleTextView = (TextView) findViewById(R.id.menuTitle);
    TextView subtitleTextView = (TextView) findViewById(R.id.menuSubtitle);
    ImageView logo = (ImageView) findViewById(R.id.menuLogo);

    logo.setImageDrawable(typedArray.getDrawable(R.styleable.MenuItemView_android_drawable));

    title = typedArray.getString(R.styleable.MenuItemView_android_text);
    titleTextView.setText(title);
    if (subtitleText != null) {
      subtitleTextView.setText(subtitleText);
    }

    target = typedArray.getInteger(R.styleable.MenuItemView_target, MENU_OFFERS);

    // The listener sits on the inflated child rather than on this view, so clicks are handled over
    // the child's area.
    this.getChildAt(0).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        listener.onMenuItemSelected(target, title);
      }
    });

    // Defaults to true. False makes the separator INVISIBLE, so it still takes up its space,
    // unlike GONE.
    boolean bottomSeparator = typedArray.getBoolean(R.styleable.MenuItemView_bottomSeparator, true);

    findViewById(R.id.menuSeparatorBottom).setVisibility(bottomSeparator ? VISIBLE : INVISIBLE);


    // Recycled only after every attribute has been read.
    typedArray.recycle();
  }

  /**
   * Zero hides a count that was shown earlier.
   */
  public void setNotificationCount(int val) {
    // Any nonzero value, negative ones included, is shown as its decimal text. The view is
    // invalidated and laid out again because the text width can change.
    if (val != 0) {
      TextView tv = (TextView) findViewById(R.id.menuNotificationCount);
      tv.setVisibility(VISIBLE);
      tv.setText(String.valueOf(val));
      invalidate();
      requestLayout();
    } else {
      findViewById(R.id.menuNotificationCount).setVisibility(GONE);
    }
  }
}
