/*
 * Turns app requests into asynchronous calls to one JSON web service and delivers each parsed
 * answer to a listener. Each public request method gathers caller arguments plus device locale and
 * device ID, fills a JSONObject, wraps it with the listener in a CallTaskParam and starts a fresh
 * WebserviceTask. That task calls the base class's getWebserviceJson on a worker thread, turns the
 * text into an ApiResponseMessage through Parser.loadObject, and in onPostExecute passes either
 * that message or the caught exception to the listener. Per-request data lives only in the task
 * and its CallTaskParam, so requests need no particular call order.
 */
package de.quarevik.app.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenvenia.util.AsyncTask;
import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.bo.BOObject;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.main.Configuration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton front for the mobile web service. Each public call builds a JSON body and hands it
 * over as the value of a single pair named "POST". It then runs a new WebserviceTask on the thread pool executor.
 * Calls therefore return at once and can finish in any order, and results reach the listener
 * through onPostExecute.
 */
public class APIController extends WebserviceBaseController
{
	public static final String PREFS = "prefsApi";
	
	/**
	 * Evaluates to "APIController" and is the log tag for every request method and for the
	 * exception log in onPostExecute.
	 */
	private static final String TAG = APIController.class.getSimpleName();
	
	/**
	 * Both timeouts are copied from Configuration when the class initializes and reach the base
	 * class only through the constructor, so the singleton keeps the values it was built with.
	 */
	private static final int TIMEOUT_SOCKET = Configuration.TIMEOUT_SOCKET;
	private static final int TIMEOUT_CONNECTION = Configuration.TIMEOUT_CONNECTION;

	/**
	 * Holds the package versionCode as a decimal string; for example, versionCode 42 gives "42".
	 * It stays null when the package lookup fails.
	 */
	public String appVersion;
	
	/**
	 * Private so that instances are made only through getInstance.
	 */
	private APIController(Context context)
	{
		super(TIMEOUT_SOCKET, TIMEOUT_CONNECTION, true);
		
		try
		{
			PackageManager manager = context.getPackageManager();
			// Flags 0 asks only for the basic PackageInfo, which is enough to read versionCode.
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			appVersion = String.valueOf(info.versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The failure is only printed and construction goes on, leaving appVersion null.
			e.printStackTrace();
		}
	}

	private static APIController instance;
	/**
	 * The first call builds the controller from ctx, and later calls return that same object and
	 * ignore their argument. The Context is used only in the constructor to read the version and
	 * is not stored by this class.
	 */
	public static APIController getInstance(Context ctx)
	{
		if(instance == null)
		{
			Log.d(TAG, "New APIController");
			instance = new APIController(ctx);
		}
		
		return instance;
	}
	
	/**
	 * Callback for one request: after a finished task, onPostExecute calls at most one of these
	 * two methods, and neither is called if the listener was null or has been garbage-collected.
	 */
	public interface ApiCallFinishListener
	{
		public void onApiCallFinish(ApiResponseMessage response);
		public void onApiCallException(Exception e);
	}
	
	/**
	 * Endpoint names are appended to this string with no separator, so API_BASE_URL must already
	 * end with whatever separator the service paths need.
	 */
	private static final String URL_BASE	= Configuration.API_BASE_URL;
	
	/**
	 * Inner (non-static) class, so each instance is tied to an APIController. It carries
	 * everything one WebserviceTask needs: target URL, request kind, body pairs and listener.
	 */
	public class CallTaskParam
	{
		private String url;
		private boolean post;
		private ArrayList<NameValuePair> postParams;
		private ApiCallFinishListener listener;
		
		/**
		 * Marks a request with no body: post is false and postParams is null.
		 */
		public CallTaskParam(String url, ApiCallFinishListener listener)
		{
			this.url = url;
			this.post = false;
			this.postParams = null;
			this.listener = listener;
		}
		
		/**
		 * Marks a request with a body. Every request method in this class uses this form, passing
		 * a one-element list.
		 */
		public CallTaskParam(String url, ArrayList<NameValuePair> postParams, ApiCallFinishListener listener)
		{
			this.url = url;
			this.post = true;
			this.postParams = postParams;
			this.listener = listener;
		}
		
		public String getUrl()
		{
			return url;
		}
		
		public boolean isPost()
		{
			return post;
		}
		
		public ArrayList<NameValuePair> getPostParams()
		{
			return postParams;
		}
		
		public ApiCallFinishListener getListener()
		{
			return listener;
		}
	}
	
	/**
	 * One task runs one request. Each public method creates a new one, so tasks never share
	 * results or exception state.
	 */
	public class WebserviceTask extends AsyncTask<CallTaskParam, Void, ApiResponseMessage>
	{
		/**
		 * Weak, so an in-flight request does not keep the listener (and whatever it references)
		 * alive. It is filled in doInBackground, which means CallTaskParam still holds the
		 * listener strongly until the worker thread starts.
		 */
		WeakReference<ApiCallFinishListener> mListenerRef;
		/**
		 * Written on the worker thread in doInBackground and read on the result side in
		 * onPostExecute. Its being non-null is what selects the exception callback.
		 */
		Exception mThrownException;

		@Override
		protected ApiResponseMessage doInBackground(CallTaskParam... params)
		{
			ApiResponseMessage msg = null;
			
			// Only the first parameter is read, so callers must pass exactly one CallTaskParam; an
			// empty array fails here.
			CallTaskParam param = params[0];
			
			mListenerRef = new WeakReference<ApiCallFinishListener>(param.getListener());
			String url = param.getUrl();
			try
			{
				// Any exception from the request or from parsing ends up in the catch below, and
				// msg then stays null. API_USER and API_PASS are sent as a basic-auth header when
				// both are set, separately from any login data in the body.
				String jsonResponse = getWebserviceJson(Configuration.API_USER, Configuration.API_PASS, url, param.isPost(), param.getPostParams(), true);
				// The raw JSON text is parsed into a list of BOObject and wrapped; the message
				// holds whatever list Parser.loadObject returns.
				msg = new ApiResponseMessage(Parser.loadObject(jsonResponse));
			}
			catch (Exception e)
			{
				// After cancellation the exception is not recorded; a cancelled task calls no
				// listener method.
				if(!isCancelled())
				{
					mThrownException = e;
				}
			}
			
			// Null whenever the request or parsing threw; in that case mThrownException carries
			// the cause instead.
			return msg;
		}
		
		@Override
		protected void onPostExecute(ApiResponseMessage result)
		{
			// Null only if doInBackground never assigned the reference.
			if(mListenerRef != null)
			{
				ApiCallFinishListener listener = mListenerRef.get();
				// Also null when the request was started with a null listener, as
				// registerGoToMarket does, so the result is simply dropped.
				if(listener != null)
				{
					if(mThrownException == null)
					{
						listener.onApiCallFinish(result);
					}
					else
					{
						Log.d(TAG, "Excp: " + mThrownException);
						listener.onApiCallException(mThrownException);
					}
				}
			}
		}
	}
	
	/**
	 * Unlike most requests here, countryKey comes from the caller rather than from the device
	 * locale. With org.json, putting a null value removes the key, so any null filter argument is
	 * left out of the body.
	 */
	public void getActivities(String countryKey, String priceFilter, String activityFilter, String genreFilter, String discountFilter, String downloadCountFilter, String ratingFilter, int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getActivities");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetActivitiesWithFilter";
		
		JSONObject json 		= new JSONObject();
		try
		{
			// Language code of the default locale; for example, de_DE gives "de". An empty code
			// (as for Locale.ROOT) is replaced by "en" on the next line.
			String langKey = Locale.getDefault().getLanguage();

			// page and appsPerPage are sent as JSON strings, not numbers; for example, page 3 and
			// appsPerPage 20 become "3" and "20".
			json	.put("countryKey", 			countryKey								)
					.put("langKey", 			langKey.equals("") ? "en": langKey		)
					.put("priceFilter", 		priceFilter								)
					.put("activityFilter", 		activityFilter							)
					.put("genre", 				genreFilter								)
					.put("discountFilter", 		discountFilter							)
					.put("downloadCountFilter", downloadCountFilter						)
					.put("ratingFilter", 		ratingFilter							)
					.put("page", 				String.valueOf(page)					)
					.put("appsPerPage", 		String.valueOf(appsPerPage)				);
		}
		catch (JSONException e)
		{
		}
		// Capacity 1 because the body is always a single pair.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		// Only this pair's value is sent: the JSON text becomes the whole request body
		// (application/json); the name "POST" is not sent.
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		// The listener is handed over strongly here; the task switches to a weak reference only
		// once doInBackground runs.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Looks an app up by numeric ID, which is sent as a JSON number, unlike page values. The log
	 * text differs from the package-name overload so the two can be told apart.
	 */
	public void getAppDetails(String countryKey, int appID, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getAppDetails appId");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetAppDetail";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String langKey = Locale.getDefault().getLanguage();

			// deviceID is read through QuareVik.getInstance() on each call, not from a Context
			// passed in.
			json	.put("countryKey", 			countryKey								)
					.put("langKey", 			langKey.equals("") ? "en": langKey		)
					.put("appID", 				appID									)
					.put("deviceID",			Utils.getDeviceSecureId(QuareVik.getInstance())			)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Same body as the numeric overload, but the app is identified by package name under the key
	 * "bundleID" and a different endpoint is used.
	 */
	public void getAppDetails(String countryKey, String packageName, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getAppDetails packageName");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetAppDetailByBundleID";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String langKey = Locale.getDefault().getLanguage();

			json	.put("countryKey",			countryKey								)
					.put("langKey",				langKey.equals("") ? "en": langKey		)
					.put("bundleID",			packageName								)
					.put("deviceID",			Utils.getDeviceSecureId(QuareVik.getInstance())			)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Reports an app start with locale and device facts. The SDK level goes in as a JSON number.
	 */
	public void registerLaunch(ApiCallFinishListener listener)
	{
		Log.d(TAG, "registerLaunch");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "ApplicationLaunch";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String langKey = Locale.getDefault().getLanguage();
			// Country code of the default locale, lowercased; for example, de_DE gives "de", and a
			// locale with no country gives "".
			String countryKey = Locale.getDefault().getCountry().toLowerCase();

			json	.put("countryKey",			countryKey								)
					.put("langKey",				langKey.equals("") ? "en": langKey		)
					.put("deviceID",			Utils.getDeviceSecureId(QuareVik.getInstance())			)
					.put("applicationName",		QuareVik.getInstance().getApplicationInfo().packageName	)
					.put("appversion",			QuareVik.getInstance().getVersionCode()	)
					.put("deviceName",			Build.MANUFACTURER						)
					.put("deviceModel",			android.os.Build.MODEL					)
					.put("deviceVersion",		android.os.Build.VERSION.SDK_INT		)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Email login sends the username and password as plain values in the JSON body, along with the
	 * device ID.
	 */
	public void loginWithEmail(String user, String pass, ApiCallFinishListener listener)
	{
		Log.d(TAG, "loginEmail");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "Login";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("username",	user									)
					.put("password",	pass									)
					.put("deviceID",	Utils.getDeviceSecureId(QuareVik.getInstance())		)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Sends the Facebook token and device ID only, with no locale data.
	 */
	public void loginWithFacebook(String token, ApiCallFinishListener listener)
	{
		Log.d(TAG, "FBLogin");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "FBLogin";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("token",		token									)
					.put("deviceID",	Utils.getDeviceSecureId(QuareVik.getInstance())		)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Same body shape as the Facebook login, sent to the GoogleLogin endpoint.
	 */
	public void loginWithGoogle(String token, ApiCallFinishListener listener)
	{
		Log.d(TAG, "GoogleLogin");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GoogleLogin";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("token",		token									)
					.put("deviceID",	Utils.getDeviceSecureId(QuareVik.getInstance())		)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}

	/**
	 * The only request with no JSON object: the body is the empty string and carries neither a
	 * device ID nor locale data.
	 */
	public void logout(ApiCallFinishListener listener)
	{
		Log.d(TAG, "logout");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "Logout";

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", ""));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Fire-and-forget: there is no listener parameter and null is passed, so the caller never
	 * learns whether the call worked or failed.
	 */
	public void registerGoToMarket(int appID)
	{
		Log.d(TAG, "registerGoToMarket");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "Clikout";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("appID",		appID									)
					.put("deviceID",	Utils.getDeviceSecureId(QuareVik.getInstance())		)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, null));
	}
	
	/**
	 * The body holds only appID as a JSON number, with no device ID or locale.
	 */
	public void likeApp(int appID, ApiCallFinishListener listener)
	{
		Log.d(TAG, "likeApp");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "LikeAdd";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("appID",	appID)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Mirror of likeApp with an identical body, differing only in the LikeRemove endpoint.
	 */
	public void unlikeApp(int appID, ApiCallFinishListener listener)
	{
		Log.d(TAG, "unlikeApp");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "LikeRemove";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("appID",	appID)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * type and targetType are passed through unchanged, and null ones are dropped from the body by
	 * JSONObject.put.
	 */
	public void addAlert(int appID, String type, String targetType, ApiCallFinishListener listener)
	{
		Log.d(TAG, "addAlert");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "AlertAddByTargetType";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("appID",			appID)
					.put("type",	type)
					.put("targetType",		targetType)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Same body as addAlert, sent to the removal endpoint.
	 */
	public void removeAlert(int appID, String type, String targetType, ApiCallFinishListener listener)
	{
		Log.d(TAG, "removeAlert");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "AlertRemoveByTargetType";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("appID",			appID)
					.put("type",	type)
					.put("targetType",		targetType)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Country and language are taken from the device locale, not from the caller.
	 */
	public void registerUser(String email, String username, String password, ApiCallFinishListener listener)
	{
		Log.d(TAG, "registerUser");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "Register";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String langKey = Locale.getDefault().getLanguage();
			String countryKey = Locale.getDefault().getCountry().toLowerCase();

			json	.put("email",			email									)
					.put("username",		username								)
					.put("password",		password								)
					.put("countryKey",		countryKey								)
					.put("langKey",			langKey.equals("") ? "en": langKey		)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * The body carries only the new address, with no device ID.
	 */
	public void changeEmail(String email, ApiCallFinishListener listener)
	{
		Log.d(TAG, "changeEmail");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "ChangeEmail";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("email",			email)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Same one-key body as changeEmail but sent to the LostPassword endpoint.
	 */
	public void lostPassword(String email, ApiCallFinishListener listener)
	{
		Log.d(TAG, "LostPassword");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "LostPassword";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("email",			email)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Both passwords go in the JSON body under oldPassword and newPassword.
	 */
	public void changePassword(String oldPW, String newPW, ApiCallFinishListener listener)
	{
		Log.d(TAG, "changePassword");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "ChangePassword";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("oldPassword",			oldPW)
					.put("newPassword",			newPW)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Sends the push token together with the device ID, so the token is bound to this device's ID.
	 */
	public void updatePushToken(String token, ApiCallFinishListener listener)
	{
		Log.d(TAG, "updatePushToken");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "UpdatePushToken";
		
		JSONObject json 		= new JSONObject();
		try
		{
			json	.put("token",		token									)
					.put("deviceID",	Utils.getDeviceSecureId(QuareVik.getInstance())		)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Country and language both come from the device locale, and the paging values are sent as
	 * strings.
	 */
	public void getAlertHistory(String priceFilter, String activityFilter, int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getAlertHistory");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetAlarmHistory";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("countryKey", 		countryKey								)
					.put("langKey", 		langKey.equals("") ? "en": langKey		)
					.put("priceFilter", 	priceFilter								)
					.put("activityFilter", 	activityFilter							)
					.put("page", 			String.valueOf(page)					)
					.put("appsPerPage",		String.valueOf(appsPerPage)				);
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Search term, filters and paging in one body; null filters drop out of the JSON.
	 */
	public void getSearchResult(String searchterm, String priceFilter, String downloadCountFilter, String genreFilter, String ratingFilter, int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getSearchResult");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetSearchWithFilters";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("term", 				searchterm								)
					.put("countryKey", 			countryKey								)
					.put("langKey", 			langKey.equals("") ? "en": langKey		)
					.put("priceFilter", 		priceFilter								)
					.put("downloadCountFilter",	downloadCountFilter						)
					.put("genre", 				genreFilter								)
					.put("ratingFilter", 		ratingFilter							)
					.put("page", 				String.valueOf(page)					)
					.put("appsPerPage",			String.valueOf(appsPerPage)				);
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Lists alerts of the given type, paged, using locale-derived country and language.
	 */
	public void getAlertsSetList(String alertType, int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getAlertList");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetAlertList";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("alertType", 		alertType								)
					.put("countryKey", 		countryKey								)
					.put("langKey", 		langKey.equals("") ? "en": langKey		)
					.put("page", 			String.valueOf(page)					)
					.put("appsPerPage",		String.valueOf(appsPerPage)				);
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * chartSource goes under the key "source", and the paging values are strings.
	 */
	public void getTopCharts(String chartSource , String chartType, String chartGenre, int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getTopCharts");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetTopCharts";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("source", 			chartSource								)
					.put("countryKey", 		countryKey								)
					.put("langKey", 		langKey.equals("") ? "en": langKey		)
					.put("chartType", 		chartType								)
					.put("chartGenre", 		chartGenre								)
					.put("page", 			String.valueOf(page)					)
					.put("appsPerPage",		String.valueOf(appsPerPage)				);
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * timeFilter is sent under the key "timing", and genreFilter under "genre".
	 */
	public void getCommunityCharts(String chartSource , String priceFilter, String genreFilter, String timeFilter, int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getCommunityCharts");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetCommunityCharts";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("source", 			chartSource								)
					.put("countryKey", 		countryKey								)
					.put("langKey", 		langKey.equals("") ? "en": langKey		)
					.put("priceFilter", 	priceFilter								)
					.put("genre", 			genreFilter								)
					.put("timing", 			timeFilter								)
					.put("page", 			String.valueOf(page)					)
					.put("appsPerPage",		String.valueOf(appsPerPage)				);
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Takes no source or genre, only timing and paging plus locale data.
	 */
	public void getDeveloperCharts(String timeFilter, int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getDeveloperCharts");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetDeveloperCharts";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("countryKey", 		countryKey								)
					.put("langKey", 		langKey.equals("") ? "en": langKey		)
					.put("timing", 			timeFilter								)
					.put("page", 			String.valueOf(page)					)
					.put("appsPerPage",		String.valueOf(appsPerPage)				);
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * developerID is sent as a JSON number, while the paging values are sent as strings.
	 */
	public void getDeveloperApps(int devId, int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getDeveloperApps");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetDeveloperListing";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("developerID", 	devId									)
					.put("countryKey", 		countryKey								)
					.put("langKey", 		langKey.equals("") ? "en": langKey		)
					.put("page", 			String.valueOf(page)					)
					.put("appsPerPage",		String.valueOf(appsPerPage)				);
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Body holds only locale data and paging.
	 */
	public void getDeveloperAlertsSetList(int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getDeveloperAlertsSetList");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetDeveloperAlertList";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("countryKey", 		countryKey								)
					.put("langKey", 		langKey.equals("") ? "en": langKey		)
					.put("page", 			String.valueOf(page)					)
					.put("appsPerPage",		String.valueOf(appsPerPage)				);
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Adds the device ID, and streamSelect is always sent as the string "1".
	 */
	public void getNews(int page, int appsPerPage, ApiCallFinishListener listener)
	{
		Log.d(TAG, "getNews");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetNewsListing";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("countryKey", 		countryKey								)
					.put("langKey", 		langKey.equals("") ? "en": langKey		)
					.put("page", 			String.valueOf(page)					)
					.put("appsPerPage",		String.valueOf(appsPerPage)				)
					.put("deviceID",		Utils.getDeviceSecureId(QuareVik.getInstance())	)
					.put("streamSelect",	String.valueOf(1)						);
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * newsID is sent as a string, together with locale and device ID.
	 */
	public void getNewsItem(String newsID, ApiCallFinishListener listener)
	{
		Log.d(TAG, "GetNewsDetail");
		WebserviceTask task		= new WebserviceTask();
		String url				= URL_BASE + "GetNewsDetail";
		
		JSONObject json 		= new JSONObject();
		try
		{
			String countryKey = Locale.getDefault().getCountry().toLowerCase();
			String langKey = Locale.getDefault().getLanguage();

			json	.put("newsID", 			newsID									)
					.put("countryKey", 		countryKey								)
					.put("langKey", 		langKey.equals("") ? "en": langKey		)
					.put("deviceID",		Utils.getDeviceSecureId(QuareVik.getInstance())	)
					;
		}
		catch (JSONException e)
		{
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("POST", json.toString()));
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CallTaskParam(url, nameValuePairs, listener));
	}
	
	/**
	 * Static nested class, so it can be created and held without an APIController instance.
	 */
	public static class ApiResponseMessage
	{
		private ArrayList<BOObject> payload;
		
		public ApiResponseMessage(ArrayList<BOObject> payload)
		{
			this.payload	= payload;
		}
		
		/**
		 * Returns the stored list itself, not a copy, so changes made by a caller are seen by
		 * every holder of this message.
		 */
		public ArrayList<BOObject> getPayload()
		{
			return payload;
		}
	}
}
