/*
 * Receives push messages through the GCM base service, turns each one into a typed Push object and
 * posts a status-bar notification that opens the main activity. onMessage picks a Push subclass
 * from the "type" extra and fills it from the intent extras. It then either fetches the optional
 * image first or goes straight to showNotification; the image download's success callback ends in
 * showNotification in every case. onRegistered sends the current registration ID to the webservice
 * and marks it registered on the server only after a successful reply.
 */
package de.quarevik.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.fenvenia.util.Log;

import de.quarevik.app.activities.FragmentActivityMain;
import de.quarevik.app.api.APIController;
import de.quarevik.app.api.ImageWorker;
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Accepted values of the "type" extra; the match is exact and case-sensitive.
	 */
	private static final String PUSH_TYPE_UPDATE = "Update";
	private static final String PUSH_TYPE_PRICE_DROP = "PriceDrop";
	private static final String PUSH_TYPE_NEWS = "News";
	private static final String TAG = GCMIntentService.class.getSimpleName();

	public GCMIntentService() {
		super(Configuration.GCM_SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "onError " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage " + intent.getAction() + " Extras: " + intent.getExtras().toString());
		Push push = null;
		// A missing "type" or any other value returns without a notification; for example
		// "PriceDrop" yields a PushPriceDropAlert whose type becomes PRICE_DROP.
		String type = intent.getStringExtra("type");
		if (PUSH_TYPE_UPDATE.equals(type)) {
			push = new PushUpdateAlert();
		} else if (PUSH_TYPE_PRICE_DROP.equals(type)) {
			push = new PushPriceDropAlert();
		} else if (PUSH_TYPE_NEWS.equals(type)) {
			push = new PushNews();
		} else {
			return;
		}

		// Must run before showNotification, because it is what sets push.type, which the
		// notification switch reads.
		push.initWithBundle(intent.getExtras());

		Log.d(TAG, "Received C2DM message: , " + type);
		@SuppressWarnings("unused")
		String mes = getString(R.string.push_notification_new_price_alert);

		// An "imageurl" extra holds back the notification until the image download reports back.
		if (push.bigImageUrl != null) {
			this.downloadBigImage(context, push);
		} else {
			this.showNotification(context, null, push);
		}

	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d(TAG, "onRegistered " + regId);
		// Clears the server flag first, so the new ID counts as unregistered until the webservice
		// confirms it.
		GCMRegistrar.setRegisteredOnServer(context, false);
		this.registerPushToken(context);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d(TAG, "onUnregistered " + regId);
	}

	private void registerPushToken(final Context context) {
		QuareVik.getInstance().getWebservice()
				.updatePushToken(GCMRegistrar.getRegistrationId(context), new APIController.ApiCallFinishListener() {

					@Override
					public void onApiCallFinish(APIController.ApiResponseMessage message) {
						// The first payload entry is read as the call's result; only a successful
						// result sets the flag, so a failed reply or an exception leaves it false.
						BOResult result = (BOResult) message.getPayload().get(0);
						if (result.isSuccessful()) {
							GCMRegistrar.setRegisteredOnServer(context, true);
						}
					}

					@Override
					public void onApiCallException(Exception e) {
					}
				});
	}

	private void downloadBigImage(final Context context, final Push push) {
		QuareVik.getInstance().getImageFetcher()
				.getImage(push.bigImageUrl, false, new ImageWorker.ApiBitmapCallFinishListener() {

					@Override
					public void onApiCallFinish(ImageWorker.ApiBitmapResponseMessage message) {
						Log.d(TAG, "Bitmap read: " + message.getUrl());
						// The URL check ties the reply to this push; a mismatch or a missing
						// bitmap still posts the notification, only without a large icon.
						if (message.getUrl().equals(push.bigImageUrl) && message.getBitmap() != null) {
							Resources res = context.getResources();
							// The image is stretched to the platform's large notification icon
							// size, ignoring its aspect ratio, without filtering (last argument
							// false).
							int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
							int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

							Bitmap scaledImage = Bitmap.createScaledBitmap(message.getBitmap(), width, height, false);

							GCMIntentService.this.showNotification(context, scaledImage, push);
						} else {
							GCMIntentService.this.showNotification(context, null, push);
						}

					}

					@Override
					public void onApiCallException(Exception e, String imageUrl) {
						Log.d(TAG, "image exception");
						// Only an exception for this push's own URL posts the fallback
						// notification without an image.
						if (imageUrl.equals(push.bigImageUrl)) {
							GCMIntentService.this.showNotification(context, null, push);
						}
					}
				});
	}

	private void showNotification(final Context context, final Bitmap largeImage, final Push push) {

		// The stored count grows by one for each shown notification: a stored 2 becomes 3 and the
		// notification shows 3, while the first one (0 to 1) shows no number.
		int countPushs = QuareVik.getInstance().getAlertCount() + 1;
		QuareVik.getInstance().storeAlertCount(countPushs);

		// Pattern in milliseconds: no delay, vibrate 100, pause 100, vibrate 200.
		long[] vibrationPattern = new long[] { 0, 100, 100, 200 };

		// Title and message pass through Html.fromHtml, so markup in them is rendered; the LED is
		// on for 200 ms and off for 3000 ms.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notification)
				.setTicker(Html.fromHtml(push.title + " - " + push.message))
				.setContentTitle(Html.fromHtml(push.title)).setContentText(Html.fromHtml(push.message))
				.setAutoCancel(true).setVibrate(vibrationPattern)
				.setLights(Color.parseColor("#507da6"), 200, 3000).setDefaults(Notification.DEFAULT_SOUND);

		// Every notification is posted under the same ID, so each new push replaces the previous
		// one and the number carries the running total.
		if (countPushs > 1) {
			mBuilder.setNumber(countPushs);
		}
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(push.message)));

		if (largeImage != null) {
			mBuilder.setLargeIcon(largeImage);
		}

		// Creates an Intent for the Activity
		Intent notificationIntent = new Intent(this, FragmentActivityMain.class);

		// News pushes open the news list, plus a detail page when requested; price-drop and update
		// pushes fall to default and open the alerts screen.
		switch (push.type) {
		case NEWS:
			notificationIntent.putExtra(FragmentActivityMain.EXTRA_OPEN_FRAGMENT, FragmentActivityMain.EXTRA_OPEN_NEWS_LIST);
			// openDetailPage counts as true only for the text "true", ignoring case; a missing value
			// gives false.
			if (((PushNews) push).openNewsDetails) {
				notificationIntent.putExtra(FragmentActivityMain.EXTRA_NEWS_ID, ((PushNews) push).newsId);
			}
			break;
		default:
			notificationIntent.putExtra(FragmentActivityMain.EXTRA_OPEN_FRAGMENT, FragmentActivityMain.EXTRA_OPEN_ALERTS);
		}

		// Sets the Activity to start in a new task, clearing activities above it
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so this push's
		// extras, not a previous push's, reach the activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		mBuilder.setContentIntent(contentIntent);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		mNotificationManager.notify(R.string.push_notification_title, mBuilder.build());
	}

	/**
	 * Builds a notification through the older Notification constructor and setLatestEventInfo,
	 * with a fixed title resource, default sound and vibration and the alerts screen as target; it
	 * is posted under the app_name ID, not the ID showNotification uses.
	 */
	private void showOldNotification(Context context, String title, String text) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		int icon = R.drawable.ic_notification;
		CharSequence tickerText = title;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = context.getString(R.string.push_notification_title);
		CharSequence contentText = text;
		Intent notificationIntent = new Intent(context, FragmentActivityMain.class);
		notificationIntent.putExtra(FragmentActivityMain.EXTRA_OPEN_FRAGMENT, FragmentActivityMain.EXTRA_OPEN_ALERTS);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(R.string.app_name, notification);
	}

	/**
	 * Fields parsed from the push extras; type stays null until a subclass's initWithBundle sets
	 * it.
	 */
	private static abstract class Push {

		protected void initWithBundle(Bundle bundle) {
			// A missing title or message reads as empty; a missing image URL stays null.
			this.title = bundle.getString("title", "");
			this.message = bundle.getString("message", "");
			this.bigImageUrl = bundle.getString("imageurl");
		}

		public String title;
		public String message;
		public String bigImageUrl;
		public Type type;

		enum Type {
			PRICE_DROP, UPDATE, NEWS
		}
	}

	/**
	 * Also reads the "bundleID" extra into appId, which is null when the extra is absent.
	 */
	private static class PushAlert extends Push {
		public String appId;

		@Override
		protected void initWithBundle(Bundle bundle) {
			super.initWithBundle(bundle);
			this.appId = bundle.getString("bundleID");
		}
	}

	private static class PushPriceDropAlert extends PushAlert {

		@Override
		protected void initWithBundle(Bundle bundle) {
			super.initWithBundle(bundle);
			this.type = Type.PRICE_DROP;
		}
	}

	private static class PushUpdateAlert extends PushAlert {
		@Override
		protected void initWithBundle(Bundle bundle) {
			super.initWithBundle(bundle);
			this.type = Type.UPDATE;
		}
	}

	/**
	 * Also reads "newsID", which showNotification forwards only when openNewsDetails is true.
	 */
	private static class PushNews extends Push {
		public String newsId;
		public boolean openNewsDetails;

		@Override
		protected void initWithBundle(Bundle bundle) {
			super.initWithBundle(bundle);
			this.type = Type.NEWS;
			this.newsId = bundle.getString("newsID");
			this.openNewsDetails = Boolean.valueOf(bundle.getString("openDetailPage"));
		}
	}

}
