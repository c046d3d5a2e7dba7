package com.ixralor.goods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the server replacement on loopback, then the launcher on the phone;
 * it saves target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@BeforeClass
	public static void local() throws Exception {
		phone.server();
	}

	@Test
	public void start() throws Exception {
		ActivityController<ActivityLogin> c = Robolectric.buildActivity(ActivityLogin.class).setup();
		c.get().onWindowFocusChanged(true);
		phone.waitFor(() -> false, 3000);
		Activity a = c.get();
		shot(a, "target/start.png");
		System.out.println("ON SCREEN: " + phone.texts(a));
		Activity next = shadowOf(a).getNextStartedActivity() == null ? null : a;
		System.out.println("NEXT: " + next);
	}

	static void shot(Activity a, String file) throws Exception {
		View v = a.getWindow().getDecorView().getRootView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
