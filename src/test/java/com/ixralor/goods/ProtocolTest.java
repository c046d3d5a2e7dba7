/*
 * Tests the transport from protocol's request builders through the controller queue to the local
 * server from phone.server, and checks what reaches a pakhandler and on which thread. hdr records
 * each callback as a word in got and keeps the last package and JSON. await polls that list for a
 * word. The tests cover a plain request, a photo upload with progress, photo and icon fetches (a
 * repeated icon fetch is served locally), a refused port, a silent server, and workers that
 * survive throwing tasks.
 */
package com.ixralor.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The transport: builders through controller to the server replacement, replies to the handler on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	static class hdr extends controller.pakhandler {
		final List<String> got = new ArrayList<>();
		JSONObject json;
		controller.pakkage pak;

		@Override
		protected void onCompletedJson(controller.pakkage p, JSONObject j) {
			pak = p;
			json = j;
			// Records the thread the reply came on, so waiting for "completed" fails when the
			// reply is not delivered on the main looper.
			got.add(Looper.myLooper() == Looper.getMainLooper() ? "completed" : "completed off the UI thread");
		}

		@Override
		protected void onProgress(controller.pakkage p, int progress, int total) {
			got.add("progress");
		}

		@Override
		protected void onTimeout(controller.pakkage p) {
			got.add("timeout");
		}

		@Override
		protected void onRefused(controller.pakkage p) {
			got.add("refused");
		}
	}

	@BeforeClass
	public static void local() throws Exception {
		phone.server();
	}

	static hdr await(hdr h, String what, long ms) throws Exception {
		// Uses the callbacks seen so far as the failure message.
		assertTrue(h.got.toString(), phone.waitFor(() -> h.got.contains(what), ms));
		return h;
	}

	@Test
	public void repliesComeByEachTransportAndFromTheCache() throws Exception {
		phone.signIn("proto@mail.example", "secret77");
		hdr h = new hdr();
		protocol.sendRetrievePassword(h, "proto@mail.example");
		assertTrue(protocol.isErrorCodeOk(await(h, "completed", 20000).json));

		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		h = new hdr();
		protocol.sendPhoto(h, "4006381333931", true, f.getPath(), protocol.phototype.good);
		assertTrue(protocol.isErrorCodeOk(await(h, "completed", 20000).json));
		assertTrue(h.got.contains("progress"));

		// The user's own photo token: the id is u: followed by the user token, and u holds a date
		// of 0.
		JSONObject pt = new JSONObject().put("id", "u:" + sqlcontroller.getUsertoken()).put("u", new JSONObject().put("$date", 0));
		h = new hdr();
		controller.add(protocol.getPhotoPak(null, pt.getString("id"), h));
		assertTrue(await(h, "completed", 20000).json.has("img"));
		h = new hdr();
		controller.add(protocol.getIconPakFromPtoken(null, pt, h));
		assertEquals(controller.pakkage.GOTFROM_NETWORK, await(h, "completed", 20000).pak.gotFrom);
		h = new hdr();
		controller.add(protocol.getIconPakFromPtoken(null, pt, h));
		// The same icon request asked a second time is answered locally instead of over the
		// network.
		assertEquals(controller.pakkage.GOTFROM_LOCAL, await(h, "completed", 20000).pak.gotFrom);
	}

	@Test
	public void refusedAddressAndSilentServer() throws Exception {
		phone.signIn("proto2@mail.example", "secret77");
		int port;
		// Binds an ephemeral port and closes it again, which leaves a port where connections are
		// refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		try (ServerSocket silent = new ServerSocket(0)) {
			controller.hostResolver.setPortOverride(port);
			hdr h = new hdr();
			protocol.sendRetrievePassword(h, "proto2@mail.example");
			await(h, "refused", 60000);
			List<Socket> held = new ArrayList<>();
			// Accepts connections and keeps them without ever replying, so the request must end in
			// timeout rather than refused.
			new Thread(() -> {
				try {
					while (true)
						held.add(silent.accept());
				} catch (Exception e) {
				}
			}).start();
			controller.hostResolver.setPortOverride(silent.getLocalPort());
			h = new hdr();
			protocol.sendRetrievePassword(h, "proto2@mail.example");
			await(h, "timeout", 60000);
		} finally {
			// Restores the local server's port even when an await fails.
			controller.hostResolver.setPortOverride(phone.server().port());
		}
	}

	@Test
	public void workersOutliveATaskThatThrows() throws Exception {
		phone.signIn("proto3@mail.example", "secret77");
		// the LOW pool has two workers: each takes one failing task
		CountDownLatch taken = new CountDownLatch(2);
		for (int i = 0; i < 2; i++)
			controller.add(() -> {
				taken.countDown();
				throw new IllegalStateException("task fails");
			});
		// Both failing tasks have started, and a third task must still run afterwards.
		assertTrue(taken.await(5, TimeUnit.SECONDS));
		CountDownLatch ran = new CountDownLatch(1);
		controller.add(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
