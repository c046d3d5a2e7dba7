package com.ixralor.goods;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the server replacement on loopback, then the launcher on the phone;
 * it saves target/start.png and prints the texts on screen. With -Dstart.email and
 * -Dstart.password it also signs in (registering a new address) and does the same for the next
 * screen (target/start-signed-in.png).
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
		Activity a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		a.onWindowFocusChanged(true);
		phone.waitFor(() -> protocol.initStatus.initIfNeeded(), 20000);
		shot(a, "target/start.png");
		System.out.println("ON SCREEN: " + phone.texts(a));
		String email = System.getProperty("start.email"), pass = System.getProperty("start.password");
		if (email != null && pass != null) {
			Activity sc = phone.signIn(email, pass);
			phone.waitFor(() -> false, 2000);
			shot(sc, "target/start-signed-in.png");
			System.out.println("SIGNED IN: " + phone.texts(sc));
		}
	}

	/**
	 * spawnControls fades the login controls in with one shared Animation; on the phone only the
	 * first of them drops it when it ends, the others keep the ended animation and a single software
	 * draw leaves them out. The shot clears it: the controls as they stand once faded in.
	 */
	static void shot(Activity a, String file) throws Exception {
		View v = a.getWindow().getDecorView().getRootView();
		settle(v);
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	private static void settle(View v) {
		v.clearAnimation();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				settle(((ViewGroup) v).getChildAt(i));
	}
}
