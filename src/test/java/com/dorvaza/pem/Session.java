/*
 * Helpers the Robolectric tests share, none of which keeps state between calls. until polls a
 * condition while draining the main looper, so results that the app's own threads post back get
 * handled. platformLogin runs the two-step platform login on a given NetOperationLoader. answering
 * starts a small HTTP server that gives one fixed reply. shot and portraitShot render a view tree
 * to a PNG under the build folder.
 */
package com.dorvaza.pem;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorvaza.entity.LoginEntity;
import com.dorvaza.entity.SidEntity;
import com.dorvaza.network.NetOperationLoader;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for the app's background work, a platform login as Login makes it, screenshots. */
public final class Session {
	/** Runs the main looper until done holds, for 15 s at most. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps first so background threads can post, then idles the looper to run
		// what they posted. 600 rounds of 25 ms give the 15 s limit, not counting the time spent
		// idling.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		// The condition is checked once more after the loop, so one that turns true during the
		// last idle still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** getsid, then the MD5 login on the loader's session; the reply holds the user's modules. */
	public static LoginEntity platformLogin(NetOperationLoader loader, String user, String pwd) {
		SidEntity sid = new SidEntity();
		sid.getContent(loader);
		LoginEntity le = new LoginEntity();
		le.username = user;
		le.password = pwd;
		// The login needs the rand from the getsid reply, so the two requests must run in this
		// order on the same loader.
		le.rand = sid.rand;
		le.getContent(loader);
		assertEquals(0, le.errno);
		return le;
	}

	/** A server on a free port of this machine that answers every request with body and closes. */
	public static HttpServer answering(String body) throws IOException {
		// Port 0 lets the system pick a free port, which callers read back through
		// getAddress().getPort().
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// The content length sent is the byte count of the UTF-8 encoding, not the character
			// count.
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Connection", "close");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		return s;
	}

	/** Draws root at its size into the build folder as the PNG name. */
	public static File shot(View root, String name) throws IOException {
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The build.dir system property chooses the folder, and "target" is used when it is unset.
		File f = new File(System.getProperty("build.dir", "target"), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/** The window laid out as a 480x800 portrait screen, then drawn as shot does. */
	public static File portraitShot(Activity a, String name) throws IOException {
		View root = a.getWindow().getDecorView();
		// shot draws at the view's current size, so a window that has not been laid out must be
		// measured and laid out first. EXACTLY forces 480 by 800 whatever the layout asks for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return shot(root, name);
	}
}
