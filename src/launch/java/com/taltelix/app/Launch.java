package com.taltelix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: starts the stand-in web API server, launches MainActivity in Robolectric as
 * a device would after its user granted the permissions, saves a picture of the splash to
 * target/splash.png, agrees to the legal documents and pages through the start guide of a first
 * launch as its user would, saves a picture of the map to target/screen.png and prints the texts
 * shown on each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		MainActivity activity = AppRunner.launch().get();
		AppRunner.idle(1000);
		print(activity, "target/splash.png");
		AppRunner.passFirstLaunch(activity);
		AppRunner.waitFor(() -> App.mMap != null && !App.mMap.getMarkers().isEmpty(), 20000);
		AppRunner.idle(3000);
		print(activity, "target/screen.png");
		System.out.println("== the map shows " + App.mMap.getMarkers().size() + " station markers");
	}

	private static void print(MainActivity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + file + " shows: " + String.join(" | ", AppRunner.shownTexts(activity)));
	}
}
