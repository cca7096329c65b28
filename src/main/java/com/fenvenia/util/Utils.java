/*
 * Static UI and device helpers: dp-to-pixel conversion, soft keyboard control, orientation, size
 * class and display metrics, a stable device id, and share, browser, mail, dial and store intents
 * that show a toast on failure. Several helpers take their context from QuareVik.getInstance(), so
 * that instance must exist. getDeviceSecureId and getFallbackId share a cached id that is also
 * persisted.
 */
package com.fenvenia.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.quarevik.app.R;
import de.quarevik.app.main.QuareVik;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import org.apache.http.ConnectionClosedException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class Utils {
	private static String TAG = Utils.class.getSimpleName();

	/**
	 * Adding 0.5 before the int cast rounds the result: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0,
	 * which becomes 5 pixels.
	 */
	public static int d2p(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	public static void showSoftKeyboard(final Context context, final View editView) {
		if (editView == null) {
			return;
		}
		// The listener shows the keyboard on focus gain and then removes itself, so later focus
		// changes do not reopen it. It is set before requestFocus so that this focus gain is
		// caught.
		editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d(TAG, "focus change: " + hasFocus);
				if (hasFocus) {
					// Open soft KB
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
					editView.setOnFocusChangeListener(null);
				}
			}
		});

		editView.requestFocus();
	}

	public static void hideSoftKeyboard(Context context, View editView) {
		if (editView == null) {
			return;
		}
		// Hide KB
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags of 0 do not limit the request to keyboards that were shown implicitly, and the
		// window token targets the view's window.
		imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
	}

	public static boolean isPortrait(Context act) {
		return act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Returns a LinearLayout whose only child is an empty view that is as wide as the parent and
	 * dpHeight tall, converted through d2p.
	 */
	public static View getListDummyView(Context ctx, int dpHeight) {

		LinearLayout dummy = new LinearLayout(ctx);

		LinearLayout.LayoutParams dummyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.d2p(ctx, dpHeight));

		View v = new View(ctx);
		dummy.addView(v, dummyLp);
		return dummy;
	}

	public static boolean isTablet(Context act) {
		// Masks the screen layout down to its size class, so large and any larger class count as a
		// tablet.
		boolean isTablet = (act.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		Log.d("UIUtils", "isTablet: " + isTablet);
		return isTablet;
	}

	/**
	 * Returns the actual screen density
	 * 
	 * @return density DisplayMetrics.DENSITY_DEFAULT (160), DisplayMetrics.DENSITY_MEDIUM
	 *         (160), DisplayMetrics.DENSITY_HIGH (240)
	 */
	public static int getScreenDensity() {

		final DisplayMetrics metrics = QuareVik.getInstance().getApplicationContext().getResources().getDisplayMetrics();
		Log.d(TAG, "Density: " + metrics.densityDpi);
		return metrics.densityDpi;
	}

	public static int getScreenHeight() {

		final DisplayMetrics metrics = QuareVik.getInstance().getApplicationContext().getResources().getDisplayMetrics();
		Log.d(TAG, "Height: " + metrics.heightPixels);
		return metrics.heightPixels;
	}

	public static int getScreenWidth() {

		final DisplayMetrics metrics = QuareVik.getInstance().getApplicationContext().getResources().getDisplayMetrics();
		Log.d(TAG, "Width: " + metrics.widthPixels);
		return metrics.widthPixels;
	}

	/**
	 * Returns a unique ID for this device
	 */
	public static String getDeviceSecureId(Context context) {
		// If ANDROID_ID is null or equals the one listed value, the persisted fallback id is used
		// instead.
		String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// catch broken ids
		if ("9774d56d682e549c".equals(devId) || devId == null) {
			devId = getFallbackId(context);
		}

		// build properties as a very last resort
		if (devId == null) {
			devId = android.os.Build.MODEL + "_" + android.os.Build.FINGERPRINT + "_" + android.os.Build.ID;
		}
		return devId;
	}

	/*
	 * FallbackMethod for unique id - part of getDeviceSecureId
	 */

	private static final String PREF_FALLBACK_UNIQUE_ID = "PREF_FALLBACK_UNIQUE_ID";
	private static String fallbackUniqueID = null;

	/**
	 * Synchronized so that concurrent first calls create only one UUID. The id is cached in a
	 * static field and otherwise read from its own private preferences file; on first use a random
	 * UUID is written with commit.
	 */
	private synchronized static String getFallbackId(Context context) {
		if (fallbackUniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_FALLBACK_UNIQUE_ID, Context.MODE_PRIVATE);
			fallbackUniqueID = sharedPrefs.getString(PREF_FALLBACK_UNIQUE_ID, null);

			if (fallbackUniqueID == null) {
				fallbackUniqueID = UUID.randomUUID().toString();

				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_FALLBACK_UNIQUE_ID, fallbackUniqueID);
				editor.commit();
			}
		}
		return fallbackUniqueID;
	}

	public static void showMessage(String msg) {
		// The message is parsed as HTML, so any literal angle brackets or ampersands must be
		// escaped.
		Toast.makeText(QuareVik.getInstance(), Html.fromHtml(msg), Toast.LENGTH_LONG).show();
	}

	/**
	 * Chooses the toast text by exception type, checked in order: network and connection failures
	 * give the timeout text, ExternalStorageException and OutOfMemoryError give their own texts,
	 * and everything else gives the general text.
	 */
	public static void showExceptionOcurred(Context ctx, Throwable e) {
		e.printStackTrace();
		Log.e(TAG, "Exception: " + e);

		Integer msgId = R.string.exception_general;

		if (e instanceof HttpHostConnectException || e instanceof ConnectionClosedException || e instanceof SocketException || e instanceof SocketTimeoutException
				|| e instanceof UnknownHostException || e instanceof ConnectTimeoutException) {
			msgId = R.string.error_timeout_text;
		} else if (e instanceof CustomException.ExternalStorageException) {
			msgId = R.string.exception_external_storage;
		} else if (e instanceof OutOfMemoryError) {
			msgId = R.string.exception_outofmemory;
		}

		Toast.makeText(ctx, msgId, Toast.LENGTH_LONG).show();
	}

	public static void shareText(Context ctx, String msg) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

		try {
			// If no app can take the chooser intent, a short toast is shown instead.
			ctx.startActivity(Intent.createChooser(sharingIntent, ctx.getString(R.string.share_header)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(ctx, ctx.getString(R.string.share_missing_apps), Toast.LENGTH_SHORT).show();
		}
	}

	public static void openUrlInBrowser(Context ctx, String pageurl) {
		Log.d(TAG, "open url " + pageurl);
		// Any exception from parsing the URL or starting the activity is reported through
		// showExceptionOcurred.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pageurl));
			ctx.startActivity(i);
		} catch (Exception ex) {
			showExceptionOcurred(ctx, ex);

		}
	}

	public void callNumber(Context ctx, String url) {
		String phone_prefix = "tel:";
		// The number is trimmed and prefixed with tel:. ACTION_DIAL only fills in the dialer, and
		// the new-task flag allows a context that is not an activity.
		String full_url = phone_prefix + url.trim();
		// Dialing Intent
		Intent dialing = new Intent(Intent.ACTION_DIAL);
		dialing.setData(Uri.parse(full_url));
		// Add a flag to the dialing intent.
		dialing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Initiates the dialing
		ctx.startActivity(dialing);
	}

	public static void sendMail(Context ctx, String recipient, String subject, String body) {
		Intent i = new Intent(Intent.ACTION_SEND);
		// The subject and body are added only when they are not null, and the body is converted
		// from HTML.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		if (subject != null) {
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		}
		try {
			ctx.startActivity(Intent.createChooser(i, ctx.getString(R.string.send_mail_app_chooser_header)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(ctx, R.string.send_mail_app_chooser_error, Toast.LENGTH_SHORT).show();
		}
	}

	public static void openAnyAppInGooglePlay(Context context, String appGooglePlayId) {
		Uri uri = Uri.parse(appGooglePlayId);
		Intent myAppLinkToPlay = new Intent(Intent.ACTION_VIEW, uri);
		try {
			context.startActivity(myAppLinkToPlay);
		} catch (android.content.ActivityNotFoundException ex) {
			String appGooglePlayIdWeb = appGooglePlayId.replace("market://", "http://play.google.com/store/apps/");
			openUrlInBrowser(context, appGooglePlayIdWeb);
		}
	}

	public static boolean checkForApp(String packageName, String className) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(packageName, className));
		PackageManager pacman = QuareVik.getInstance().getPackageManager();
		// Returns true only if at least one activity matches this explicit package and class.
		List<ResolveInfo> activities = pacman.queryIntentActivities(intent, 0);
		return (activities != null && activities.size() > 0);
	}

	/**
	 * Check if the current device supports Froyo or higher versions
	 */
	public static boolean hasFroyo() {
		// Compares the running SDK level with the named version code, and each has* method below
		// does the same.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Check if the current device supports GingerBread or higher versions
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Check if the current device supports Honeycomb or higher versions
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Check if the current device supports Honeycomb_Mr1 or higher versions
	 */
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Check if the current device supports JellyBean or higher versions
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
