/*
 * Exercises ImageViewer as opened from ImageGrid, using two snapshot images made by
 * SnapshotsTest.image. Touch helpers feed MotionEvents straight to the Gallery and step the main
 * looper and clock by hand, so taps, double taps and swipes run in virtual time. For upload tests,
 * platformUser stores a platform-1 user and reruns the application's onCreate so it reads that
 * user. It also opens a session on pemstub.StubServer. The footer then offers upload, details and
 * delete, while other platforms offer details and delete only. Results are read from toasts and
 * from the header's MyProgress bar.
 */
package com.dorvaza.pem;

import static com.dorvaza.pem.SnapshotsTest.image;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.dorvaza.contentframe.BaseFooterItemView;
import com.dorvaza.contentframe.MyProgress;
import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.contentframe.myiv;
import com.dorvaza.entity.SidEntity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.GregorianCalendar;

/** The image viewer, opened from the snapshots screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
	private ActivityController<ImageViewer> c;
	private Gallery g;
	private File a, b;

	@Before
	public void files() throws Exception {
		a = image("a.jpg", 64, 48);
		b = image("b.jpg", 100, 60);
		// Calendar months count from zero, and the details text shows the hour in twelve-hour
		// form. The expected details string below relies on both.
		a.setLastModified(new GregorianCalendar(2020, 4, 6, 15, 7).getTimeInMillis());
	}

	/** A platform-1 user as Login stores him, read as at the app's start, with a session (logged in if login). */
	private void platformUser(String url, boolean login) throws Exception {
		UserBaseInfo app = (UserBaseInfo) RuntimeEnvironment.getApplication();
		PEMPreferences p = PEMPreferences.getInstence(app);
		p.setPlatform(1);
		p.setUserNow(new JSONObject().put("uri", url).put("name", "admin").put("pwd", "12345")
				.put("remember", true).put("auto", false).toString());
		// onCreate runs again so the application reads the user just stored. Without login, only a
		// SidEntity request runs.
		app.onCreate();
		if (login)
			Session.platformLogin(app.mNetOperationLoader, "admin", "12345");
		else
			new SidEntity().getContent(app.mNetOperationLoader);
	}

	/** Taps the image in the snapshots screen and opens the viewer it asks for. */
	private void open(File f) {
		ImageGrid grid = Robolectric.buildActivity(ImageGrid.class).setup().get();
		GridView gv = (GridView) grid.findViewById(R.id.snapimagegrid);
		// Clicks the adapter item equal to the file. The grid then starts the viewer, and that
		// intent is replayed to build it.
		for (int i = 0; i < gv.getAdapter().getCount(); i++)
			if (gv.getAdapter().getItem(i).equals(f))
				gv.performItemClick(null, i, 0);
		Intent in = shadowOf(grid).getNextStartedActivity();
		c = Robolectric.buildActivity(ImageViewer.class, in).setup();
		g = (Gallery) c.get().findViewById(R.id.mygalery1);
	}

	private String shown() {
		// Gallery items are path strings, and only the file name is compared.
		return new File((String) g.getSelectedItem()).getName();
	}

	private boolean zoomed() {
		return ((myiv) g.getSelectedView()).isScale();
	}

	private View footer(int i) {
		return ((BaseFooterItemView) ((LinearLayout) c.get().findViewById(R.id.basefooter)).getChildAt(i)).button;
	}

	private void touch(long down, long t, int action, float x) {
		// Every event is at y 200 with meta state 0, so only x and the times vary.
		MotionEvent e = MotionEvent.obtain(down, t, action, x, 200, 0);
		g.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(long t) {
		touch(t, t, MotionEvent.ACTION_DOWN, 160);
		// Down and up come 30 ms apart at the same point.
		touch(t, t + 30, MotionEvent.ACTION_UP, 160);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses a button of the open dialog; upload's OK runs alone, before any answer comes in. */
	private static void press(int which) {
		// Idles first so the dialog is shown. After the click, exactly one main-looper task runs,
		// so later answers stay queued until the test waits for them.
		ShadowLooper.idleMainLooper();
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private MyProgress bar() {
		ViewGroup h = (ViewGroup) c.get().findViewById(R.id.baseheader);
		for (int i = 0; i < h.getChildCount(); i++)
			if (h.getChildAt(i) instanceof MyProgress)
				return (MyProgress) h.getChildAt(i);
		return null;
	}

	private static String waitToast() throws InterruptedException {
		// Polls at most 100 times at 50 ms, about 5 s, and returns null if no toast appeared.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private void swipe() {
		// towards the other of the two images
		float dx = g.getSelectedItemPosition() == 0 ? -40 : 40;
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, 160);
		// Three moves of 40 px each, 120 px in all, then a release at the last point.
		for (int i = 1; i <= 3; i++)
			touch(t, t + 10 * i, MotionEvent.ACTION_MOVE, 160 + dx * i);
		touch(t, t + 40, MotionEvent.ACTION_UP, 160 + dx * 3);
		// the gallery's motion reposts itself at once, so the clock is moved on by hand
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		// Runs at most 1000 tasks, each followed by 10 ms of virtual time, about 10 s at most.
		for (int i = 0; i < 1000 && !l.isIdle(); i++) {
			l.runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
	}

	private void doubleTap() {
		long t = SystemClock.uptimeMillis();
		tap(t);
		// The second tap starts 100 ms after the first.
		tap(t + 100);
	}

	@Test
	public void swipeZoomDetailsUploadAndDelete() throws Exception {
		pemstub.StubServer.start();
		platformUser("127.0.0.1", true);
		open(a);
		assertEquals("a.jpg", shown());
		View footerBar = c.get().findViewById(R.id.basefooter);
		assertEquals(View.GONE, footerBar.getVisibility());
		tap(SystemClock.uptimeMillis());
		// Idles 500 ms, so with no second tap the first counts as a single tap and the footer
		// shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("a single tap shows the footer", View.VISIBLE, footerBar.getVisibility());
		Session.shot(c.get().getWindow().getDecorView(), "viewer.png");
		swipe();
		assertEquals("b.jpg", shown());
		ZoomControls zoom = (ZoomControls) c.get().findViewById(R.id.zoomControl);
		// Child 1 of the ZoomControls is the zoom-in button.
		zoom.getChildAt(1).performClick();
		assertTrue(zoomed());
		doubleTap();
		assertFalse("a double tap on a zoomed image resets it", zoomed());
		footer(1).performClick();
		// The details message starts with the file name on its own line.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("b.jpg\n"));
		// upload after confirmation: the bar follows the bytes, the server's answer is a toast
		footer(0).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.baseheadbutton2).getVisibility());
		// The bar's maximum is the file's byte length. After the toast, the progress equals that
		// length and the bar hides.
		assertEquals(b.length(), bar().getMax());
		assertEquals("上传成功", waitToast());
		assertEquals(b.length(), bar().getProgress());
		assertEquals(View.INVISIBLE, bar().getVisibility());
		footer(2).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// A confirmed delete removes the file and leaves one image in the gallery.
		assertFalse(b.exists());
		assertEquals(1, g.getAdapter().getCount());
	}

	@Test
	public void zoomGestureAndBackUndoZoomBeforeLeaving() {
		open(a);
		ZoomControls zoom = (ZoomControls) c.get().findViewById(R.id.zoomControl);
		// Child 0 zooms out. Any scale other than the initial one counts as zoomed.
		zoom.getChildAt(0).performClick();
		assertTrue("zoomed out counts as zoomed", zoomed());
		View back = c.get().findViewById(R.id.basebackbutton);
		// While zoomed, back only resets the zoom and the viewer stays open.
		back.performClick();
		assertFalse(zoomed());
		assertFalse(c.get().isFinishing());
		doubleTap();
		assertTrue(zoomed());
		swipe();
		assertEquals("a drag moves the zoomed image instead of changing image", "a.jpg", shown());
		back.performClick();
		// The first back undoes the double-tap zoom, and the second finishes the viewer.
		back.performClick();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void detailsTextAndDeleteNeedsConfirmation() {
		open(a);
		footer(0).performClick(); // not platform 1: details and delete only
		assertEquals(2, ((LinearLayout) c.get().findViewById(R.id.basefooter)).getChildCount());
		// The size is whole kilobytes from integer division, so for example 2047 bytes shows as 1.
		assertEquals("a.jpg\n图片大小:" + a.length() / 1024 + "KB\n长：64px\n宽：48px\n截图日期：\n2020年05月06日03:07",
				shadowOf(dialog()).getMessage().toString());
		footer(1).performClick();
		// Cancelling the delete keeps the file and both images.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.exists());
		assertEquals(2, g.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			footer(1).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			// Two confirmed deletes empty the gallery. The idle between them lets the gallery lay
			// out its new selection.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the next frame lays out
		}
		assertEquals(0, g.getAdapter().getCount());
		assertEquals(Gallery.INVALID_POSITION, g.getSelectedItemPosition());
		// with no image left, details and delete find nothing to act on
		footer(0).performClick();
		footer(1).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void uploadReadsTheServersWholeAnswer() throws Exception {
		pemstub.StubServer.start();
		platformUser("127.0.0.1", true);
		// The body is about 25,000 characters (5,000 × 5), so the success toast shows the upload
		// read the whole reply.
		HttpServer s = Session.answering("{\"error\":0,\"note\":\"" + "kept ".repeat(5000) + "\"}");
		try {
			open(a);
			((UserBaseInfo) RuntimeEnvironment.getApplication()).userInfo.setUrl("127.0.0.1:" + s.getAddress().getPort());
			footer(0).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals("上传成功", waitToast());
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void uploadFailsWithoutSessionOrServer() throws Exception {
		pemstub.StubServer.start();
		platformUser("127.0.0.1", false);
		open(a);
		// The first pass has no login, and the second points at a port with no server. The toast
		// is reset so each pass sees only its own result.
		for (String url : new String[] { "127.0.0.1", "127.0.0.1:1" }) {
			((UserBaseInfo) RuntimeEnvironment.getApplication()).userInfo.setUrl(url);
			ShadowToast.reset();
			footer(0).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals("上传失败", waitToast());
			assertEquals(View.INVISIBLE, bar().getVisibility());
		}
	}

	@Test
	public void closeCancelsUploadAndAnotherMayStart() throws Exception {
		pemstub.StubServer.start();
		platformUser("127.0.0.1", true);
		// a large image: trailing bytes after the JPEG data keep it decodable
		try (FileOutputStream o = new FileOutputStream(a, true)) {
			// Appends 4 << 20 = 4,194,304 zero bytes, so the upload is still running when close is
			// pressed.
			o.write(new byte[4 << 20]);
		}
		open(a);
		footer(0).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, bar().getVisibility());
		View close = c.get().findViewById(R.id.baseheadbutton2);
		// Close hides the bar and itself and resets the progress to zero.
		close.performClick();
		assertEquals(View.INVISIBLE, bar().getVisibility());
		assertEquals(View.INVISIBLE, close.getVisibility());
		assertEquals(0, bar().getProgress());
		// Waits 1 s so that a late answer would have arrived.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertNull("a cancelled upload reports nothing", ShadowToast.getTextOfLatestToast());
		footer(0).performClick();
		// A new upload can still be asked for after the cancel.
		assertEquals("你确定要上传这张图片吗?", shadowOf(dialog()).getMessage());
	}
}
