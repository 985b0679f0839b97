package com.dorvaza.pem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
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
import com.dorvaza.entity.DirInfo;
import com.dorvaza.entity.LoginEntity;
import com.dorvaza.entity.SidEntity;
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

/** Jobs 18 (map tool) and 19 (web module) for a platform user logged in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapWebTest {
	private UserBaseInfo app;

	@Before
	public void server() {
		pemstub.StubServer.start();
		app = (UserBaseInfo) RuntimeEnvironment.getApplication();
	}

	/** What Login leaves: platform 1, the user stored, a session on the loader and the modules. */
	private void login(String user, String pwd) {
		PEMPreferences p = PEMPreferences.getInstence(app);
		p.setPlatform(1);
		app.userInfo.setUrl("127.0.0.1");
		app.userInfo.setName(user);
		app.userInfo.setPwd(pwd);
		p.setUserNow(app.userInfo.toJsonObject().toString());
		app.mNetOperationLoader = new NetOperationLoader("127.0.0.1");
		SidEntity sid = new SidEntity();
		sid.getContent(app.mNetOperationLoader);
		LoginEntity le = new LoginEntity();
		le.username = user;
		le.password = pwd;
		le.rand = sid.rand;
		le.getContent(app.mNetOperationLoader);
		assertEquals(0, le.errno);
		app.setModules(le.modules);
	}

	private MapListActivity openMap() throws InterruptedException {
		MapListActivity a = Robolectric.buildActivity(MapListActivity.class).setup().get();
		View bar = a.findViewById(R.id.baseheaderprogressBar);
		for (int i = 0; i < 200 && bar.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNotEquals(View.VISIBLE, bar.getVisibility());
		return a;
	}

	private static GeoPoint gp(double lat, double lng) {
		return new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static MapListView frame(Activity a) {
		return (MapListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void search(MapListActivity a, String key) {
		frame(a).search.button.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		findEdit(d.getWindow().getDecorView()).setText(key);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static EditText findEdit(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = findEdit(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	/** Job 18: markers of the located channels, locate, tap, balloon, search, play. */
	@Test
	public void mapTool() throws Exception {
		login("demo", "DEMO_PASSWORD");
		MapListActivity a = openMap();
		MapView map = (MapView) a.findViewById(R.id.bmapsView);
		// demo sees Main gate (101) and Lobby (103) located, Side gate and Stairs are not
		GeoPoint gate = gp(39.9087, 116.3975), lobby = gp(39.9101, 116.4012);
		assertEquals((gate.getLatitudeE6() + lobby.getLatitudeE6()) / 2, map.getMapCenter().getLatitudeE6());
		assertEquals(lobby.getLongitudeE6() - gate.getLongitudeE6(), map.getLongitudeSpan());
		TextView title = (TextView) a.findViewById(R.id.balloon_item_title);
		View balloon = a.findViewById(R.id.balloon_main_layout);
		assertFalse(balloon.isShown());

		Point p = map.toPixels(lobby);
		tap(map, p.x, p.y - 4);
		assertTrue(balloon.isShown());
		assertEquals("Lobby", title.getText().toString());
		assertEquals(lobby.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
		SnapshotsTest.shot(a, "map.png");

		frame(a).locate.button.performClick();
		assertEquals((gate.getLongitudeE6() + lobby.getLongitudeE6()) / 2, map.getMapCenter().getLongitudeE6());

		search(a, "gate");
		assertEquals("Main gate", title.getText().toString());
		balloon.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PEMPlayView.class.getName(), next.getComponent().getClassName());
		assertEquals(NetSDKCaller.class, app.getPlayCaller());
		assertEquals("101", app.playList.childCha.get(app.index).id);
		assertEquals(2, app.playList.childCha.size());
	}
}
