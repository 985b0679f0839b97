/*
 * Robolectric tests for PEMPlayView on an 800x480 landscape mdpi screen. SystemSurface gives each
 * SurfaceView a Holder that backs the surface with a bitmap of the view's size, copies each posted
 * frame into shown, and counts posts. It calls the surface callbacks only when a test calls
 * create. Each test first puts on the app the state a list screen leaves (playList, index and the
 * caller class) through device or platform. It then starts the activity, creates the surface, and
 * waits on frame counts, view states, toasts, or lines the SDK prints, which setUp copies into
 * log.
 */
package com.dorvaza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvaza.contentframe.DevConfig;
import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.entity.ChannelOfDirEntity;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.network.BaseSDKCaller;
import com.dorvaza.network.FileSDkCaller;
import com.dorvaza.network.NetFileSDKCaller;
import com.dorvaza.network.NetOperationLoader;
import com.dorvaza.network.NetSDKCaller;
import com.dorvaza.network.SDKRuner;
import com.dorvaza.network.SingleSDKCaller;
import com.dorvaza.pem.ImageGrid;
import com.dorvaza.pem.R;
import com.dorvaza.pem.Session;
import com.dorvaza.pem.UserBaseInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The live player, recording playback and platform file playback on PEMPlayView,
 * started with the state DevListView, DirGridView, WebUIView or the snapshots screen leave.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = PEMPlayViewTest.SystemSurface.class)
public class PEMPlayViewTest {
	/** The system's side of a SurfaceView: a surface of the view's size that canvases lock on. */
	@Implements(SurfaceView.class)
	public static class SystemSurface extends ShadowSurfaceView {
		/**
		 * One holder per shadowed view, so repeated getHolder calls share the same callback list.
		 */
		final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			// Links the holder to its view on every call, so create can size the bitmap from that
			// view.
			holder.view = realView;
			return holder;
		}
	}

	static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<Callback>();
		View view;
		Bitmap bitmap, shown;
		Surface surface;
		volatile int posts;

		/** What the system does once the window is laid out: surfaceCreated, then surfaceChanged. */
		void create() {
			// The view must already be laid out, since a zero width or height makes createBitmap
			// throw.
			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			surface = new Surface(new SurfaceTexture(0));
			// Iterates over copies, so a callback that adds or removes callbacks does not break
			// the loop.
			for (Callback c : new ArrayList<Callback>(callbacks))
				c.surfaceCreated(this);
			for (Callback c : new ArrayList<Callback>(callbacks))
				c.surfaceChanged(this, PixelFormat.RGB_565, bitmap.getWidth(), bitmap.getHeight());
		}

		public void addCallback(Callback c) { callbacks.add(c); }
		public void removeCallback(Callback c) { callbacks.remove(c); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int w, int h) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean on) {}
		/**
		 * Returns null until create runs, which tells drawing code that there is no surface yet.
		 */
		public Canvas lockCanvas() { return bitmap == null ? null : new Canvas(bitmap); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		/**
		 * shown is a copy, so checks see a whole frame even while the next one is drawn. posts is
		 * volatile because frames are posted from the player's thread.
		 */
		public void unlockCanvasAndPost(Canvas canvas) { shown = bitmap.copy(Bitmap.Config.ARGB_8888, false); posts++; }
		public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		public Surface getSurface() { return surface; }
	}

	private UserBaseInfo app;
	/**
	 * A StringBuffer, because SDK threads append while the test thread reads and clears it.
	 */
	private final StringBuffer log = new StringBuffer();
	private PrintStream out;

	@Before
	public void setUp() {
		pemstub.StubServer.start();
		app = (UserBaseInfo) RuntimeEnvironment.getApplication();
		out = System.out;
		// Each byte still goes to the console and is also added to log as one char, so only ASCII
		// lines match reliably. The true flag enables auto-flush.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				log.append((char) b);
			}
		}, true));
	}

	@After
	public void tearDown() {
		System.setOut(out);
	}

	/** The stored settings of a logged-in user, read as the app reads them at its start. */
	private void user(String uri, String name, String pwd, int platform) throws Exception {
		// Writes the "pem" preferences directly, then reruns onCreate so the app derives its user,
		// platform and loader from them.
		app.getSharedPreferences("pem", 0).edit().putString("usernow", "{\"uri\":\"" + uri + "\",\"name\":\"" + name
				+ "\",\"pwd\":\"" + pwd + "\",\"remember\":true,\"auto\":false}").putInt("platform", platform).commit();
		app.onCreate(); // read as at the app's start
	}

	/** Standard edition: a device of the SDK's config, as DevListView hands it to the player. */
	private void device(String name, String pwd, String dev, String cha) throws Exception {
		// Platform 0 selects the standard edition.
		user("127.0.0.1", name, pwd, 0);
		SingleSDKCaller c = new SingleSDKCaller(app);
		DirInfo pl = null;
		// The last device with that name wins. pl stays null if none matches.
		for (DirInfo d : DevConfig.decode(new String(c.getCfg(), "UTF-8")))
			if (d.name.equals(dev))
				pl = d;
		// This caller is only used to read the config, and it quits before the player starts its
		// own.
		c.quit();
		play(pl, cha, SingleSDKCaller.class);
	}

	/** Platform: getsid and login as Login does, tools as DirGridActivity, a directory as DirGridView. */
	private void platform(String module, String dir, String cha, Class<?> caller) throws Exception {
		user("127.0.0.1", "demo", "DEMO_PASSWORD", 1);
		app.setModules(Session.platformLogin(app.mNetOperationLoader, "demo", "DEMO_PASSWORD").modules);
		// The channel list for dir comes from the server through the logged-in loader.
		app.creatTools();
		ChannelOfDirEntity chas = new ChannelOfDirEntity(dir);
		chas.getContent(app.mNetOperationLoader);
		DirInfo pl = new DirInfo();
		pl.name = dir;
		pl.childCha = chas.channels;
		pl.id = dir;
		pl.pId = module;
		play(pl, cha, caller);
	}

	private void play(DirInfo pl, String cha, Class<?> caller) {
		app.playList = pl;
		// index is left at its old value when no channel has the name; with repeated names the
		// last one wins.
		for (int i = 0; i < pl.childCha.size(); i++)
			if (pl.childCha.get(i).name.equals(cha))
				app.index = i;
		app.setPlayCaller(caller);
	}

	private PEMPlayView start(Intent intent) {
		PEMPlayView pv = Robolectric.buildActivity(PEMPlayView.class, intent).setup().get();
		// The surface is created only after setup, as the system does after layout. Until then
		// lockCanvas returns null.
		holder(pv).create();
		return pv;
	}

	private static Holder holder(Activity a) {
		return ((SystemSurface) Shadow.extract(a.findViewById(R.id.npmsurface))).holder;
	}

	private static void waitFor(Callable<Boolean> c) throws Exception {
		// Polls every 50 ms for up to 10 s, idling the main looper between checks.
		for (long end = System.currentTimeMillis() + 10000; !c.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits until n more frames are drawn on the surface. */
	private static void frames(final Holder h, int n) throws Exception {
		// Counts from this moment, so frames drawn before the call do not count.
		final int to = h.posts + n;
		waitFor(() -> h.posts >= to);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static File pem() {
		return new File(Environment.getExternalStorageDirectory(), "PEM");
	}

	@Test
	public void job10_channelFromDeviceListPlaysWithSpeedSnapshotRecordingAndFullScreen() throws Exception {
		device("demo", "DEMO_PASSWORD", "Hall", "Lobby");
		final PEMPlayView pv = start(new Intent());
		final Holder h = holder(pv);
		frames(h, 3);
		// up to ten 352x288x2 byte frames a second, shown in KB/S with one decimal
		waitFor(() -> text(pv, R.id.c_netspeed).matches("\\d{3,4}\\.\\dKB/S") && !shown(pv, R.id.c_loading));
		assertEquals("Hall/Lobby", text(pv, R.id.c_title));
		assertFalse(shown(pv, R.id.ptzfav));
		assertFalse(Color.BLACK == h.shown.getPixel(400, 5)); // 352x288 fitted to the 480 px height
		screenshot(pv, h);
		assertEquals(R.drawable.toreal, shadowOf(((ImageButton) pv.findViewById(R.id.c_fullscreen)).getDrawable()).getCreatedFromResId());

		pv.findViewById(R.id.c_fullscreen).performClick(); // native size, centred
		frames(h, 2);
		// At native size the 288 px picture is centred in the 480 px height, leaving 96 black rows
		// above it. Row 5 is black while the middle row 240 is picture.
		assertEquals(Color.BLACK, h.shown.getPixel(400, 5));
		assertFalse(Color.BLACK == h.shown.getPixel(400, 240));
		pv.findViewById(R.id.c_fullscreen).performClick();
		frames(h, 2);
		assertFalse(Color.BLACK == h.shown.getPixel(400, 5));

		pv.findViewById(R.id.c_cap).performClick();
		// The toast text minus its prefix is the saved path.
		String jpg = ShadowToast.getTextOfLatestToast().toString().replace("截图保存在", "");
		frames(h, 2);
		assertTrue(jpg.startsWith(pem().getAbsolutePath() + "/") && jpg.matches(".*/\\d{14}\\.jpg"));
		// The snapshot keeps the source width of 352.
		assertEquals(352, jpeg(new File(jpg)).outWidth);

		File rcf = record(pv, h);
		assertTrue(rcf.getName().matches("Lobby_\\d{14}\\.rcf"));
		// At least a 12-byte header plus 5 whole frames of 352x288 at 2 bytes a pixel: 12 + 5 ×
		// 202752 = 1013772 bytes.
		assertTrue(rcf.length() >= 12 + 5 * 352 * 288 * 2);
		// The thumbnail sits next to the recording, under the same name without ".rcf", and keeps
		// the source height.
		assertEquals(288, jpeg(new File(rcf.getPath().replace(".rcf", ""))).outHeight);
	}

	private static BitmapFactory.Options jpeg(File f) throws Exception {
		byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the size and type are decoded, not the pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(b, 0, b.length, o);
		assertEquals("image/jpeg", o.outMimeType);
		return o;
	}

	private File record(PEMPlayView pv, Holder h) throws Exception {
		pv.findViewById(R.id.c_recorde).performClick();
		File rcf = new File(ShadowToast.getTextOfLatestToast().toString().replace("录像保存在", ""));
		frames(h, 6);
		pv.findViewById(R.id.c_recorde).performClick();
		final long[] len = { -1 };
		// Finished when two reads 300 ms apart give the same length. len starts at -1, so the
		// first read never counts as stable.
		waitFor(() -> { long l = rcf.length(); boolean same = l == len[0]; len[0] = l; Thread.sleep(300); return same; });
		return rcf;
	}

	private void screenshot(Activity a, Holder h) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		// the system composes the surface under the window, and the views above it on top
		View sv = a.findViewById(R.id.pemsurface);
		ViewGroup p = (ViewGroup) sv.getParent();
		int[] xy = new int[2];
		h.view.getLocationInWindow(xy);
		c.drawBitmap(h.shown, xy[0], xy[1], null);
		for (int i = p.indexOfChild(sv) + 1; i < p.getChildCount(); i++) {
			View v = p.getChildAt(i);
			if (v.getVisibility() != View.VISIBLE)
				continue;
			v.getLocationInWindow(xy);
			c.save();
			c.translate(xy[0], xy[1]);
			v.draw(c);
			c.restore();
		}
		File f = new File(System.getProperty("build.dir", "target"), "player.png");
		try (FileOutputStream fo = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
	}

	@Test
	public void ptzButtonsPresetAndFlingOnThePanel() throws Exception {
		device("demo", "DEMO_PASSWORD", "Gate", "Main gate");
		PEMPlayView pv = start(new Intent());
		frames(holder(pv), 2);
		// This device's channel has PTZ, so its buttons show while the panel stays hidden until
		// c_ptz is clicked.
		assertTrue(shown(pv, R.id.c_ptz) && shown(pv, R.id.c_pp) && !shown(pv, R.id.pemptz));
		pv.findViewById(R.id.c_ptz).performClick();
		assertTrue(shown(pv, R.id.pemptz));
		View up = pv.findViewById(R.id.p_up);
		// A press sends param 4 to the camera and the release sends param 0. Both are waited for
		// in the SDK's printed log.
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		waitFor(() -> log.indexOf("ptz dev-gate/gate-1 cmd 0 param 4 ") >= 0);
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> log.indexOf("ptz dev-gate/gate-1 cmd 0 param 0 ") >= 0);
		log.setLength(0); // a touch that a parent takes over stops the camera too
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		waitFor(() -> log.indexOf("cmd 0 param 4 ") >= 0);
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		waitFor(() -> log.indexOf("cmd 0 param 0 ") >= 0);
		// c_pp sends its own command as soon as it is clicked.
		pv.findViewById(R.id.c_pp).performClick();
		waitFor(() -> log.indexOf("ptz dev-gate/gate-1 cmd 5 param 4 ") >= 0);

		log.setLength(0);
		long t = SystemClock.uptimeMillis();
		assertTrue(pv.onFling(ev(100), ev(300), 800, 50)); // rightwards: the camera turns left
		waitFor(() -> log.indexOf("cmd 2 param 4 ") >= 0);
		// Runs the main looper to 1 ms short of 1500 ms after the fling, so the stop must not have
		// been sent yet. One more millisecond then releases it.
		ShadowLooper.idleMainLooper(t + 1499 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
		// Gives the SDK thread time to print a stop if one had been sent early.
		Thread.sleep(500);
		assertTrue(log.indexOf("cmd 2 param 0 ") < 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		waitFor(() -> log.indexOf("cmd 2 param 0 ") >= 0);
	}

	private static MotionEvent ev(float x) {
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 200, 0);
	}

	@Test
	public void flingSwitchesChannelWithWrapAroundAndSkipsDisabledOne() throws Exception {
		device("demo", "DEMO_PASSWORD", "Gate", "Main gate");
		final PEMPlayView pv = start(new Intent());
		Holder h = holder(pv);
		frames(h, 2);
		assertFalse(pv.onFling(ev(100), ev(150), -800, 0)); // too short
		assertTrue(pv.onFling(ev(300), ev(100), -800, 0)); // back from 0 wraps to the last one
		// Wrapping back lands on the side gate, which is disabled; the loading text names it and
		// the capture buttons hide.
		waitFor(() -> text(pv, R.id.c_loadingtext).equals("Gate/Side gate不可用"));
		assertTrue(shown(pv, R.id.c_loading) && !shown(pv, R.id.c_cap) && !shown(pv, R.id.c_recorde));
		// No posts in the second 400 ms window means drawing has stopped for the disabled channel.
		Thread.sleep(400);
		int n = h.posts;
		Thread.sleep(400);
		assertEquals(n, h.posts);
		assertTrue(pv.onFling(ev(100), ev(300), 800, 0)); // on from the last wraps to 0
		// The title changes at once, before any frame of the new channel arrives.
		assertEquals("Gate/Main gate", text(pv, R.id.c_title));
		frames(h, 2);
		waitFor(() -> !shown(pv, R.id.c_loading));
	}

	@Test
	public void shiftRunsOnTheWorkerThreadAndReports() throws Exception {
		user("127.0.0.1", "demo", "DEMO_PASSWORD", 0);
		final List<Integer> done = new ArrayList<Integer>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				done.add(m.what);
			}
		};
		// Both caller types run shift through SDKRuner on its worker thread and must each send
		// message 10 to the main-looper handler.
		for (BaseSDKCaller c : new BaseSDKCaller[] { new SingleSDKCaller(app), new NetSDKCaller(app) }) {
			c.devname = c.chaname = "none";
			new SDKRuner(h, c).execute(BaseSDKCaller.shift);
		}
		waitFor(() -> done.size() == 2);
		assertEquals("[10, 10]", done.toString());
	}

	@Test
	public void realLinkPortAboveShortRangeOrMissing() throws Exception {
		user("127.0.0.1", "demo", "DEMO_PASSWORD", 1);
		final List<Integer> errors = new ArrayList<Integer>();
		// The first reply gives port 40000, above the signed 16-bit range, and the second gives no
		// port. Masking with 0xffff reads the stored value as unsigned, so 40000 must come back.
		for (String port : new String[] { "40000", "" }) {
			HttpServer s = Session.answering("{\"errno\":0,\"output\":{\"tcsip\":\"127.0.0.1\",\"tcsport\":\"" + port
					+ "\",\"devname\":\"dev-gate\",\"channelname\":\"gate-1\"}}");
			// The loader points at the one-reply server, so play's link request receives this
			// body.
			app.mNetOperationLoader = new NetOperationLoader("127.0.0.1:" + s.getAddress().getPort());
			NetSDKCaller c = new NetSDKCaller(app);
			c.setOnErrorListener((sdk, code, e) -> errors.add(code));
			c.play();
			s.stop(0);
			c.quit();
			if (!port.isEmpty())
				assertEquals(40000, c.port & 0xffff);
		}
		// Only the last error is checked, which is the one from the round without a port.
		assertEquals(-1010, (int) errors.get(errors.size() - 1)); // 参数错误
	}

	@Test
	public void pemLinkLogsInWithItsOwnAccount() throws Exception {
		// no stored user: the link's account is the one logged in
		final PEMPlayView pv = start(new Intent().setData(Uri.parse( // as WebUIView.tryAction
				"pem://demo@DEMO_PASSWORD:127.0.0.1:6888/dev-gate?v=gate-1&title=Main%20gate&ptz=1")));
		frames(holder(pv), 2);
		assertEquals("Main gate", text(pv, R.id.c_title));
		assertTrue(shown(pv, R.id.c_ptz) && !shown(pv, R.id.ptzfav));
	}

	@Test
	public void sdkErrorShowsStateCodeTextAndCloses() throws Exception {
		// admin's account holds no dev-gate: the SDK answers -201
		final PEMPlayView pv = start(new Intent().setData(Uri.parse("pem://admin@12345:127.0.0.1/dev-gate?v=gate-1")));
		waitFor(() -> pv.isFinishing());
		assertEquals("设备不存在", ShadowToast.getTextOfLatestToast());
		assertEquals("设备不存在", text(pv, R.id.c_loadingtext));
	}

	@Test
	public void favouriteButtonAddsAndRemovesPlatformChannel() throws Exception {
		platform("Channel", "d-east", "Main gate", NetSDKCaller.class);
		PEMPlayView pv = start(new Intent());
		frames(holder(pv), 2);
		assertTrue(shown(pv, R.id.ptzfav));
		// The id checked is the one the server lists for this channel.
		assertFalse(app.isFavourite("101"));
		pv.findViewById(R.id.ptzfav).performClick();
		assertTrue(app.isFavourite("101"));
		// Favourites are stored per server as text that holds each id in quotes.
		assertTrue(PEMPreferences.getInstence(app).getFavourite("127.0.0.1").contains("\"101\""));
		pv.findViewById(R.id.ptzfav).performClick();
		assertFalse(app.isFavourite("101"));
		assertFalse(PEMPreferences.getInstence(app).getFavourite("127.0.0.1").contains("\"101\""));
	}

	@Test
	public void job11_recordingFromSnapshotsScreenPlaysToItsEnd() throws Exception {
		device("demo", "DEMO_PASSWORD", "Gate", "Main gate");
		PEMPlayView live = start(new Intent());
		frames(holder(live), 2);
		File rcf = record(live, holder(live));
		live.finish();

		ImageGrid grid = Robolectric.buildActivity(ImageGrid.class).setup().get();
		GridView gv = (GridView) grid.findViewById(R.id.snapimagegrid);
		int pos = -1;
		for (int i = 0; i < gv.getAdapter().getCount(); i++)
			if (rcf.equals(gv.getAdapter().getItem(i)))
				pos = i;
		gv.performItemClick(null, pos, pos);
		Intent next = shadowOf(grid).getNextStartedActivity();
		// The snapshots screen, not this test, sets FileSDkCaller for the tapped recording.
		assertEquals(FileSDkCaller.class, app.getPlayCaller());

		final PEMPlayView pv = start(next);
		final Holder h = holder(pv);
		assertEquals("录像/" + rcf.getName(), text(pv, R.id.c_title));
		assertFalse(shown(pv, R.id.c_ptz) || shown(pv, R.id.c_recorde) || shown(pv, R.id.c_netspeed));
		// Frames are counted from the file size: a 12-byte header, then 320x240 at 2 bytes =
		// 153600 bytes each. For example, a 921612-byte file holds 6 frames.
		final long frames = (rcf.length() - 12) / (320 * 240 * 2);
		waitFor(() -> h.posts == frames);
		// Waits longer to confirm that playback stops at the file's end with no extra posts.
		Thread.sleep(500);
		assertEquals(frames, h.posts);
	}

	@Test
	public void job12_localFileChannelPlaysItsRealLinkThroughMediaPlayer() throws Exception {
		final MediaPlayer[] mp = new MediaPlayer[1];
		// Catches the MediaPlayer the app creates, so its shadow state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mp[0] = player);
		// Gives the clip's link a 3000 ms length and no preparation delay, so the shadow player
		// can prepare and start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("http://127.0.0.1/files/clip1.mp4")),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		platform("LocalFile", "d-rec", "Morning round", NetFileSDKCaller.class);
		PEMPlayView pv = start(new Intent());
		waitFor(() -> mp[0] != null && shadowOf(mp[0]).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(Uri.parse("http://127.0.0.1/files/clip1.mp4"), shadowOf(mp[0]).getSourceUri());
		// The player must draw on the test's Holder, read here from the player's private field.
		assertSame(holder(pv), ReflectionHelpers.getField(mp[0], "mSurfaceHolder"));
		waitFor(() -> !shown(pv, R.id.c_loading));
		assertFalse(shown(pv, R.id.c_cap) || shown(pv, R.id.c_recorde) || shown(pv, R.id.ptzfav) || shown(pv, R.id.c_netspeed));
		// A successful start shows no toast at all.
		assertTrue(ShadowToast.shownToastCount() == 0);
	}

	@Test
	public void fileChannelWithoutLinkReportsAndBackCloses() throws Exception {
		platform("LocalFile", "d-rec", "Morning round", NetFileSDKCaller.class);
		// An id the server does not know, so the link lookup fails and the error toast appears.
		app.playList.childCha.get(app.index).id = "299"; // gone from the server since the list came
		final PEMPlayView pv = start(new Intent());
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		pv.findViewById(R.id.c_back).performClick();
		assertTrue(pv.isFinishing());
	}
}
