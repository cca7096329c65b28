package de.quarevik.app;

import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import static org.junit.Assert.*;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResBScratchTest extends AppTestBase {
	View main() { return activity.findViewById(R.id.fragmentsContainerMain); }
	void shot(String f) throws Exception {
		View d = activity.getWindow().getDecorView();
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(d.getWidth(), d.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		d.draw(new android.graphics.Canvas(b));
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
	}
	@Test
	public void screens() throws Exception {
		launch();
		int[] ls = {R.layout.fragment_login, R.layout.fragment_register, R.layout.fragment_pwforgotten, R.layout.fragment_changepw, R.layout.fragment_changemail, R.layout.fragment_settings, R.layout.fragment_settings_account, R.layout.fragment_myappzapp, R.layout.view_developer_name_listitem, R.layout.fragment_app_details, R.layout.snippet_app_details_tab, R.layout.fragment_app_details_tab_details, R.layout.snippet_app_details_activity, R.layout.fragment_gallery, R.layout.fragment_developer_details, R.layout.view_news_listitem, R.layout.fragment_news_app, R.layout.fragment_webview};
		for (int l : ls) { View v = activity.getLayoutInflater().inflate(l, null); System.out.println("OK " + activity.getResources().getResourceEntryName(l) + " " + v.getClass().getSimpleName()); }
		for (int t : new int[]{9, 16, 8, 1001, 1005}) {
			activity.onMenuItemSelected(t, "x"); idle();
			shot("/tmp/resB-menu" + t + ".png");
			System.out.println("MENU " + t + ": " + texts(main()));
		}
		activity.onAppSelected(101);
		waitUntil(() -> main().findViewById(R.id.appTabDetailsContainer) != null);
		idle();
		ViewPager p = (ViewPager) main().findViewById(R.id.appTabPager);
		System.out.println("PAGER h=" + p.getHeight() + " details h=" + main().findViewById(R.id.appTabDetailsContainer).getMeasuredHeight());
		shot("/tmp/resB-details.png");
		System.out.println("DETAILS: " + texts(main()));
		main().findViewById(R.id.appDeveloperApps).performClick();
		idle(); waitUntil(() -> main().findViewById(R.id.devName) != null); idle(); idle();
		shot("/tmp/resB-dev.png");
		System.out.println("DEV: " + texts(main()));
		activity.onMenuItemSelected(24, "About"); idle();
		System.out.println("ABOUT: " + texts(main()));
	}
}
