package com.ixralor.goods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.GoodsServer;

/**
 * Test helpers: the server replacement on loopback with the setting pointing at it, and the
 * main looper run while the app's threads work.
 */
class phone {
	static GoodsServer s_server;

	static GoodsServer server() throws Exception {
		if (s_server == null) {
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			s_server = GoodsServer.start(port);
			System.setProperty("goods.local", "127.0.0.1:" + port);
		}
		return s_server;
	}

	static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean())
				return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	static List<String> texts(View v) {
		List<String> ret = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
			return ret;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			ret.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				ret.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return ret;
	}

	static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}
}
