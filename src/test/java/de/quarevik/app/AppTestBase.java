/*
 * Launches FragmentActivityMain through a Robolectric ActivityController and keeps the controller
 * and activity in fields that the other helpers read, so launch() or start() must run first. The
 * wait helpers advance the main looper in small steps while sleeping in real time. This lets the
 * app's background threads finish and their posted results run on the main thread. The view
 * helpers walk view trees to read texts and to find menu entries by title.
 */
package de.quarevik.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.quarevik.app.activities.FragmentActivityMain;
import de.quarevik.app.views.MenuItemView;

/**
 * Starts the app as the launcher does and waits for what runs on background threads.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<FragmentActivityMain> controller;
	protected FragmentActivityMain activity;

	/** Launches the main activity as a tap on the launcher icon does and waits until the splash is gone. */
	protected FragmentActivityMain launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	protected FragmentActivityMain launch(Intent intent) {
		start(intent);
		// The splash going GONE marks the end of start-up, and idle() then runs what start-up
		// posted last.
		waitUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
		idle();
		return activity;
	}

	/** Starts the main activity with the intent, not waiting for the start-up. */
	protected void start(Intent intent) {
		// An installed app is signed; the start logs its certificate's hash.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				"de.quarevik.app").signatures = new Signature[] { new Signature("0102") };
		// setup() drives the activity through create, start, resume and visible in one call, so
		// start-up code has already run when it returns, though the splash may still show.
		controller = Robolectric.buildActivity(FragmentActivityMain.class, intent).setup();
		activity = controller.get();
	}

	/** The screen shown in the main container. */
	protected Fragment shown() {
		// Null while no fragment is in the main container; callers test it with instanceof, which
		// is false for null.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainerMain);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps an entry of the side menu by its id. */
	protected void tap(int id) {
		((ViewGroup) activity.findViewById(id)).getChildAt(0).performClick();
		idle();
	}

	/** Taps the menu entry below root whose title is the text. */
	protected static void tap(View root, String title) {
		MenuItemView item = find(root, title);
		assertNotNull("no entry " + title, item);
		item.getChildAt(0).performClick();
	}

	/** The menu entry below the view whose title is the text, or null. */
	protected static MenuItemView find(View v, String title) {
		// A MenuItemView matches only when its menuTitle text equals the title exactly. The search
		// is depth first, so the first match in child order wins.
		if (v instanceof MenuItemView && title.equals(((TextView) v.findViewById(R.id.menuTitle)).getText().toString()))
			return (MenuItemView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MenuItemView found = find(((ViewGroup) v).getChildAt(i), title);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Runs the main looper, letting the clock go on, until the condition holds (at most 60 s). */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = java.time.Instant.now().toEpochMilli() + 60000; // the wall clock: the sandbox's System time moves with idleFor
		try {
			// Any Exception from the condition, such as a view not yet present, ends the wait at
			// once as an AssertionError, which is why conditions guard each step with &&. The
			// timeout's own AssertionError is an Error and passes through unwrapped.
			while (!condition.call()) {
				assertTrue("timed out waiting", java.time.Instant.now().toEpochMilli() < end);
				// Each round advances the looper clock by 50 ms and runs what is due, then sleeps
				// 20 ms of real time for background threads.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets pending background calls finish and runs what they posted. */
	protected static void idle() {
		// Ten rounds of 50 ms looper time and 30 ms sleep take about 300 ms of real time; an
		// interrupt ends them early.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The texts of all visible TextViews below the view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is INVISIBLE or GONE is skipped along with all its children, so hidden
		// panels contribute no texts; empty TextViews add nothing.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
