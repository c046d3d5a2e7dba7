package com.ixralor.goods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.ixralor.goods.listsprovider.ListProvider;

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
		}
		System.setProperty("goods.local", "127.0.0.1:" + s_server.port());
		return s_server;
	}

	/**
	 * From the launcher: e-mail sign-in, through the registration dialog for a new address; returns
	 * the started ActivityShowcase.
	 */
	static ActivityShowcase signIn(String email, String pass) throws Exception {
		server();
		newProcess();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.onWindowFocusChanged(true);
		waitFor(() -> protocol.initStatus.initIfNeeded(), 40000);
		// the providers' buttons fade in after INIT_STATUS
		waitFor(() -> {
			View b = login.findViewById(R.id.actLoginButEmail);
			if (b != null)
				b.performClick();
			return login.findViewById(R.id.actLoginEmailETLogin) != null;
		}, 40000);
		((EditText) login.findViewById(R.id.actLoginEmailETLogin)).setText(email);
		((EditText) login.findViewById(R.id.actLoginEmailETPass)).setText(pass);
		login.findViewById(R.id.actLoginEmailButOk).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.cb) != null) {
				((CheckBox) d.findViewById(R.id.cb)).setChecked(true);
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			// started screens are queued for the whole application: one an earlier launcher started with
			// the token now dropped is not this sign-in's
			Intent i = shadowOf(login).getNextStartedActivity();
			next[0] = i != null && protocol.getKToken() != null ? i : next[0];
			return next[0] != null;
		}, 40000);
		return Robolectric.buildActivity(ActivityShowcase.class, next[0]).setup().get();
	}

	/**
	 * The app's statics outlive a test in this JVM: forgets the previous test's activities and signs
	 * out, as a new process would start.
	 */
	static void newProcess() throws Exception {
		endProcess();
		sqlcontroller.logout();
	}

	/** The process ends: its pools stop and its activities are forgotten; the stored token stays. */
	static void endProcess() throws Exception {
		Field users = controller.class.getDeclaredField("s_users");
		users.setAccessible(true);
		controller c = controller.get();
		if (c != null) {
			// the last user leaving stops the pools, so no request of the old process goes out later
			for (Object u : ((Collection<?>) users.get(null)).toArray())
				c.unregisterUser((controllerUser) u);
			c.shutdownPoolCmdCache();
			sqlcontroller.getHelperCmdCache().getWritableDatabase().delete("cache_command", null, null);
		}
		// the replies of the workers' last tasks are taken while the old token holds (what these ask for
		// then finds no pool), not by the next process without a token
		stopWorkers();
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof controller.worker), 5000);
		shadowOf(Looper.getMainLooper()).idle();
		for (String[] f : new String[][]{{"controller", "s_users"}, {"contextManager", "s_activities"}, {"contextManager", "s_contextes"}}) {
			Field x = Class.forName("com.ixralor.goods." + f[0]).getDeclaredField(f[1]);
			x.setAccessible(true);
			((Collection<?>) x.get(null)).clear();
		}
		protocol.setKtoken(null);
		Field task = ListProvider.class.getDeclaredField("mUserTask");
		task.setAccessible(true);
		task.set(null, null);
		ListProvider.isLocked = false;
	}

	/** Each test has its own application and controller, whose pools outlive it: every worker stops. */
	static void stopWorkers() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof controller.worker) {
				((controller.worker) t).setCanceled(true);
				t.interrupt();
			}
	}

	/** Another phone: one request on the wire, its reply. */
	static JSONObject ask(JSONObject q) throws Exception {
		try (Socket s = new Socket("127.0.0.1", server().port())) {
			s.getOutputStream().write((q + "\n").getBytes(StandardCharsets.UTF_8));
			return new JSONObject(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
		}
	}

	static JSONObject ask(String ktoken, String action, Object... kv) throws Exception {
		JSONObject q = new JSONObject().put("action", action).put("ktoken", ktoken);
		for (int i = 0; i < kv.length; i += 2)
			q.put((String) kv[i], kv[i + 1]);
		return ask(q);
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
