/*
 * Exercises the map tool (MapListActivity), the MyBounds box that frames the markers, and the
 * WebUI module for a platform user. login() writes into the application and preferences the state
 * a platform login leaves, using Session.platformLogin for the session and modules, so activities
 * can be built directly. openMap() then waits for the GPS fetch to end. The helpers tap, search
 * and frame drive the map's touch handling, its search dialog and its overlay buttons.
 */
package com.dorvaza.pem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.contentframe.WebUIView;
import com.dorvaza.entity.ChannelGPSEntity;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.map.MapListView;
import com.dorvaza.map.MyBounds;
import com.dorvaza.network.NetOperationLoader;
import com.dorvaza.network.NetSDKCaller;
import com.dorvaza.player.PEMPlayView;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


/** The map tool and a web module for a platform user logged in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapWebTest {
	/**
	 * The application object whose shared fields, such as userInfo, the loader, the modules and
	 * the play list, the activities read.
	 */
	private UserBaseInfo app;

	@Before
	public void server() {
		pemstub.StubServer.start();
		app = (UserBaseInfo) RuntimeEnvironment.getApplication();
	}

	/** What Login leaves: platform 1 (push messages off), the user stored, a session on the loader and the modules. */
	private void login(String user, String pwd) {
		PEMPreferences p = PEMPreferences.getInstence(app);
		p.setPlatform(1);
		p.setPushMessage(false);
		app.userInfo.setUrl("127.0.0.1");
		app.userInfo.setName(user);
		app.userInfo.setPwd(pwd);
		p.setUserNow(app.userInfo.toJsonObject().toString());
		// A new loader starts a fresh session; platformLogin logs it in, so later fetches carry
		// that session.
		app.mNetOperationLoader = new NetOperationLoader("127.0.0.1");
		app.setModules(Session.platformLogin(app.mNetOperationLoader, user, pwd).modules);
	}

	private MapListActivity openMap() throws InterruptedException {
		MapListActivity a = Robolectric.buildActivity(MapListActivity.class).setup().get();
		View bar = a.findViewById(R.id.baseheaderprogressBar);
		// Polls up to 200 times at 20 ms, about 4 s, until the header progress bar stops showing,
		// which happens whether the GPS fetch succeeds or fails.
		for (int i = 0; i < 200 && bar.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNotEquals(View.VISIBLE, bar.getVisibility());
		return a;
	}

	private static GeoPoint gp(double lat, double lng) {
		// Scales degrees to the microdegree integers GeoPoint takes, truncating, so expected
		// values are built the same way rather than typed as literals.
		return new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same spot 50 ms apart, which the map treats as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static MapListView frame(Activity a) {
		// The map frame is the first child of the content view; its search and locate buttons are
		// reached through it.
		return (MapListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void search(MapListActivity a, String key) {
		// Opens the search dialog, types the key into its first EditText and confirms; idling lets
		// the result reach the balloon or a toast.
		frame(a).search.button.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		findEdit(d.getWindow().getDecorView()).setText(key);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static EditText findEdit(View v) {
		// Depth-first search for the first EditText under v; null when there is none.
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = findEdit(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	/** Map: markers of the located channels, locate, tap, balloon, search, play. */
	@Test
	public void mapTool() throws Exception {
		login("demo", "DEMO_PASSWORD");
		MapListActivity a = openMap();
		MapView map = (MapView) a.findViewById(R.id.bmapsView);
		// demo sees Main gate (101) and Lobby (103) located, Side gate and Stairs are not
		GeoPoint gate = gp(39.9087, 116.3975), lobby = gp(39.9101, 116.4012);
		// With both markers placed, the map centres on their midpoint and spans exactly their
		// longitude difference.
		assertEquals((gate.getLatitudeE6() + lobby.getLatitudeE6()) / 2, map.getMapCenter().getLatitudeE6());
		assertEquals(lobby.getLongitudeE6() - gate.getLongitudeE6(), map.getLongitudeSpan());
		TextView title = (TextView) a.findViewById(R.id.balloon_item_title);
		View balloon = a.findViewById(R.id.balloon_main_layout);
		assertFalse(balloon.isShown());

		Point p = map.toPixels(lobby);
		// Taps four pixels above the lobby's projected point; the balloon opens with its title and
		// the map recentres on the lobby's longitude.
		tap(map, p.x, p.y - 4);
		assertTrue(balloon.isShown());
		assertEquals("Lobby", title.getText().toString());
		assertEquals(lobby.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
		ShadowLooper.idleMainLooper();
		Session.shot(a.getWindow().getDecorView(), "map.png");

		// Locate reframes on all markers, moving the centre back to the midpoint.
		frame(a).locate.button.performClick();
		assertEquals((gate.getLongitudeE6() + lobby.getLongitudeE6()) / 2, map.getMapCenter().getLongitudeE6());

		search(a, "gate");
		assertEquals("Main gate", title.getText().toString());
		// Tapping the balloon plays the channel the search found: id 101 through NetSDKCaller,
		// with the play list holding both located channels.
		balloon.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PEMPlayView.class.getName(), next.getComponent().getClassName());
		assertEquals(NetSDKCaller.class, app.getPlayCaller());
		assertEquals("101", app.playList.childCha.get(app.index).id);
		assertEquals(2, app.playList.childCha.size());
	}

	/** Points beyond the globe are dropped, the second point orders the box, later ones grow it. */
	@Test
	public void boundsRules() {
		MyBounds b = new MyBounds();
		// Latitude 90000001 lies past 90 degrees, so this point is dropped.
		b.insert(90000001, 100000000);
		assertEquals(28000000, b.centerX());
		assertEquals(104000000, b.centerY());
		// After these two points, left is 20000000, the centre is (20000000+30000000)/2 = 25000000
		// and (100000000+110000000)/2 = 105000000, and the latitude span is 10000000.
		b.insert(30000000, 110000000);
		b.insert(20000000, 100000000);
		assertEquals(20000000, b.getLeft());
		assertEquals(25000000, b.centerX());
		assertEquals(105000000, b.centerY());
		assertEquals(10000000, b.getLatSpanE6());
		// Growing by (40000000, 90000000) gives a latitude span of 40000000-20000000 and a
		// longitude span of 110000000-90000000, both 20000000.
		b.insert(40000000, 90000000);
		assertEquals(20000000, b.getLatSpanE6());
		assertEquals(20000000, b.getLonSpanE6());
		MyBounds line = new MyBounds(); // points on one meridian
		// Two points on one longitude still centre on that longitude and on the latitude midpoint,
		// 31000000.
		line.insert(30000000, 120000000);
		line.insert(32000000, 120000000);
		assertEquals(31000000, line.centerX());
		assertEquals(120000000, line.centerY());
	}

	/** One located channel centres the map; a name it doesn't hold; a refused fetch; a server that is not there. */
	@Test
	public void mapMissAndFailedFetch() throws Exception {
		login("admin", "12345"); // admin sees only Bench, at 31.2N 121.4E
		MapListActivity a = openMap();
		frame(a).locate.button.performClick();
		// With a single located channel, locate centres exactly on it.
		GeoPoint centre = ((MapView) a.findViewById(R.id.bmapsView)).getMapCenter(), bench = gp(31.2, 121.4);
		assertEquals(bench.getLatitudeE6() + "," + bench.getLongitudeE6(), centre.getLatitudeE6() + "," + centre.getLongitudeE6());
		search(a, "Lobby");
		assertFalse(a.findViewById(R.id.balloon_main_layout).isShown());
		assertEquals("没有找到：Lobby", ShadowToast.getTextOfLatestToast());
		ChannelGPSEntity none = new ChannelGPSEntity();
		// A reply without the channel array gives an empty list rather than an error.
		none.fromJson("{\"errno\":0,\"output\":{}}"); // an answer without the channel array
		assertEquals(0, none.channels.size());

		// A fresh loader with an empty cookie store is not logged in, so the fetch is refused and
		// the server's code and message appear in the toast.
		app.mNetOperationLoader = new NetOperationLoader("127.0.0.1");
		app.mNetOperationLoader.setCookieStore(new BasicCookieStore());
		openMap();
		assertEquals("获取GPS信息失败：401,not logged in", ShadowToast.getTextOfLatestToast());

		// With nothing answering on port 1, the fetch gives the network-failure toast.
		app.mNetOperationLoader = new NetOperationLoader("127.0.0.1:1");
		app.mNetOperationLoader.setCookieStore(new BasicCookieStore());
		openMap();
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
	}

	private static WebView web(WebUI w) {
		// The WebView belongs to the WebUIView that is the content view's first child.
		return ((WebUIView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0)).webView;
	}

	/** Web module: the portal module of the home grid: its page, the page title, a pem:// link, back. */
	@Test
	public void webModule() throws Exception {
		login("demo", "DEMO_PASSWORD");
		DirGridActivity home = Robolectric.buildActivity(DirGridActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.dirgridlayout);
		int pos = 0;
		// Steps through the grid to the DirInfo whose id is portal; clicking it starts WebUI with
		// the intent used below.
		while (!(grid.getAdapter().getItem(pos) instanceof DirInfo && "portal".equals(((DirInfo) grid.getAdapter().getItem(pos)).id)))
			pos++;
		grid.performItemClick(null, pos, pos);
		WebUI w = Robolectric.buildActivity(WebUI.class, shadowOf(home).getNextStartedActivity()).setup().get();
		WebView v = web(w);
		ShadowWebView sv = shadowOf(v);
		assertEquals("http://127.0.0.1/files/portal.html", sv.getLastLoadedUrl());

		// Calls the chrome client the way the WebView would when the page title arrives; the
		// header then shows it.
		sv.getWebChromeClient().onReceivedTitle(v, "Portal");
		assertEquals("Portal", ((TextView) w.findViewById(R.id.basetitle)).getText().toString());

		String link = "pem://demo@DEMO_PASSWORD:127.0.0.1:6888/dev-gate?v=gate-1&title=Main%20gate&ptz=1";
		assertTrue(sv.getWebViewClient().shouldOverrideUrlLoading(v, link));
		Intent play = shadowOf(w).getNextStartedActivity();
		assertEquals(PEMPlayView.class.getName(), play.getComponent().getClassName());
		assertEquals(link, play.getDataString());
		assertFalse(sv.getWebViewClient().shouldOverrideUrlLoading(v, "http://127.0.0.1/files/clip1.mp4"));

		// With two history entries, the first back goes back inside the WebView and keeps the
		// activity open; the second finishes it.
		sv.pushEntryToHistory("http://127.0.0.1/files/portal.html");
		sv.pushEntryToHistory("http://127.0.0.1/files/clip1.mp4");
		View back = w.findViewById(R.id.basebackbutton);
		back.performClick();
		assertEquals(1, sv.getGoBackInvocations());
		assertFalse(w.isFinishing());
		back.performClick();
		assertTrue(w.isFinishing());
	}

	/** An address without a scheme gets http:// in front. */
	@Test
	public void webAddressWithoutScheme() {
		Intent i = new Intent(app, WebUI.class).setData(Uri.parse("127.0.0.1/files/portal.html"));
		WebUI w = Robolectric.buildActivity(WebUI.class, i).setup().get();
		assertEquals("http://127.0.0.1/files/portal.html", shadowOf(web(w)).getLastLoadedUrl());
	}
}
