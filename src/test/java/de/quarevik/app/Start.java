/*
 * Launches the app, draws its whole window into an ARGB bitmap and writes it as a PNG to
 * target/screenshot.png. It then prints every text in the main fragment container and asserts
 * nothing. NATIVE graphics mode makes the drawing produce real pixels.
 */
package de.quarevik.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host, Robolectric (README: `mvn -B test -Dtest=Start`): the backend
 * stand-in is up, the launcher activity starts, and when the start-up is done the screen is
 * written to target/screenshot.png and its texts are printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
	@Test
	public void start() throws Exception {
		launch();
		View screen = activity.getWindow().getDecorView();
		// The size comes from the decor view after launch, so the window must already be laid out;
		// a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
		System.out.println("The screen shows:");
		for (String text : texts(activity.findViewById(R.id.fragmentsContainerMain)))
			System.out.println("  " + text);
	}
}
