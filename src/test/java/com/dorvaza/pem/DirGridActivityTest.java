/*
 * Exercises DirGridActivity, the platform-1 grid of modules, directories and channels, against
 * pemstub.StubServer, using the helpers of DevListActivityTest. screen logs in through
 * Session.platformLogin and hands the returned modules to the application. It then waits in loaded
 * until the header's progress bar is no longer visible, which the tests treat as every request
 * answered. Some tests reach DirGridView's dataHandler and DirListItemView's handler by
 * reflection. They deliver late replies directly and check that stale replies leave the current
 * view untouched.
 */
package com.dorvaza.pem;

import static com.dorvaza.pem.DevListActivityTest.*;
import static com.dorvaza.pem.Session.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvaza.contentframe.DirGridView;
import com.dorvaza.contentframe.DirListItemView;
import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.ChannelOfDirEntity;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.entity.DirTreeEntity;
import com.dorvaza.entity.LoginEntity;
import com.dorvaza.entity.SearchEntity;
import com.dorvaza.message.PushMessageService;
import com.dorvaza.network.NetFileSDKCaller;
import com.dorvaza.network.NetOperationLoader;
import com.dorvaza.network.NetSDKCaller;
import com.dorvaza.player.PEMPlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The platform edition's directory grid (DirGridActivity). */
@RunWith(RobolectricTestRunner.class)
public class DirGridActivityTest {
	private UserBaseInfo app;

	@Before
	public void setUp() {
		pemstub.StubServer.start();
		app = (UserBaseInfo) RuntimeEnvironment.getApplication();
		// What the system gives: the phone's device id and the push service's binder.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// The push service's binder is registered for bindService, so a bind to PushMessageService
		// gets a real binder under Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushMessageService.class),
				Robolectric.buildService(PushMessageService.class).create().get().onBind(null));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void platformLoginShowsModulesAndToolsAndPlaysAChannel() throws Exception {
		Activity a = fromLogin(app, 1, "alice", "alice123", DirGridActivity.class);
		loaded(a);
		assertEquals(Arrays.asList("Live video", "Recordings", "地图", "收藏", "录像与截图", "设置", "关于"), names(a));
		// The module tree is fetched as well: a directory below the top level is already known to
		// getModules.
		assertNotNull("module tree fetched", app.getModules().getDirInfo("d-east-1"));
		Session.portraitShot(a, "dirgrid.png");
		open(a, "Live video");
		assertEquals(Arrays.asList("East campus", "West campus"), names(a));
		open(a, "East campus");
		loaded(a);
		assertEquals(Arrays.asList("Building 1", "Main gate", "Side gate"), names(a));
		// play opens the item and returns the intent it started. Platform channels use
		// NetSDKCaller and are identified by the server's channel id.
		assertEquals(PEMPlayView.class.getName(), play(a, "Main gate").getComponent().getClassName());
		assertEquals(NetSDKCaller.class, app.getPlayCaller());
		assertEquals("101", app.playList.childCha.get(app.index).id);
	}

	@Test
	public void modulesOpenTheirScreensAndCallers() throws Exception {
		Activity a = screen("demo", "DEMO_PASSWORD");
		open(a, "Recordings");
		open(a, "Today");
		loaded(a);
		play(a, "Morning round");
		assertEquals(NetFileSDKCaller.class, app.getPlayCaller());
		// The chosen caller is saved in preferences as well as in the application.
		assertEquals("stored for the next start", NetFileSDKCaller.class, PEMPreferences.getInstence(app).getPlayCaller());
		// Two back steps leave the recording folder and the module, returning to the top grid.
		back(a);
		back(a);
		Intent web = play(a, "Portal");
		assertEquals(WebUI.class.getName(), web.getComponent().getClassName());
		// A web module opens WebUI with a data string ending in the portal page's path on the
		// server.
		assertTrue(web.getDataString().endsWith("/files/portal.html"));
		assertEquals(MapListActivity.class.getName(), play(a, "地图").getComponent().getClassName());
		assertEquals(ImageGrid.class.getName(), play(a, "录像与截图").getComponent().getClassName());
		assertEquals(PreferenceActivity.class.getName(), play(a, "设置").getComponent().getClassName());
	}

	@Test
	public void serverSearchShowsRepliesInOrder() throws Exception {
		Activity a = screen("alice", "alice123");
		// Footer item 4 opens the server search. Both texts are set at once, so only the reply to
		// the second may stay.
		footer(a, 4).performClick();
		EditText text = a.findViewById(R.id.searchtext);
		text.setText("campus");
		text.setText("gate");
		loaded(a);
		assertEquals(Arrays.asList("Main gate", "Side gate"), names(a));
		// A late reply to an earlier search does not replace the newer results.
		SearchEntity late = new SearchEntity();
		// A reply with errno 0 and one empty channel. It is posted on the view's dataHandler with
		// what 7 and arg1 0, and the shown names must not change.
		late.errno = 0;
		late.search.childCha.add(new ChaInfo());
		Field f = DirGridView.class.getDeclaredField("dataHandler");
		f.setAccessible(true);
		((Handler) f.get(view(a))).obtainMessage(7, 0, 0, late).sendToTarget();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Main gate", "Side gate"), names(a));
		// Replies for a directory's channels and a module's tree, asked before the search, keep it.
		ChannelOfDirEntity chas = new ChannelOfDirEntity("d-west");
		chas.errno = 0;
		DirTreeEntity tree = new DirTreeEntity("Live video", "Channel");
		tree.errno = 0;
		((Handler) f.get(view(a))).obtainMessage(4, chas).sendToTarget();
		((Handler) f.get(view(a))).obtainMessage(3, tree).sendToTarget();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Main gate", "Side gate"), names(a));
		assertTrue(a.findViewById(R.id.searchbar).isShown());
		assertNotEquals("该收藏已经失效", ShadowToast.getTextOfLatestToast());
		back(a);
		// Back from the search restores the seven top-level entries.
		assertEquals(7, names(a).size());
	}

	@Test
	public void favouriteButtonAddsAndRemovesAndDeleteModeRemovesFromFavourites() throws Exception {
		Activity a = screen("alice", "alice123");
		DirGridView v = view(a);
		open(a, "Live video");
		// At module level the favourite button is not clickable.
		assertFalse("a module is no favourite", v.fav.button.isClickable());
		open(a, "West campus");
		loaded(a);
		// The first tap adds the open directory. The icon changes, and the id is stored in
		// preferences under the server address.
		v.fav.button.performClick();
		assertTrue(v.isFavourite);
		assertEquals(R.drawable.fav1, shadowOf(v.fav.button.getDrawable()).getCreatedFromResId());
		assertTrue(PEMPreferences.getInstence(app).getFavourite("127.0.0.1").contains("d-west"));
		v.fav.button.performClick();
		assertFalse(v.isFavourite || app.isFavourite("d-west"));
		assertEquals(R.drawable.fav0, shadowOf(v.fav.button.getDrawable()).getCreatedFromResId());
		// A third tap adds the directory back, so the favourites list has an entry for the rest of
		// the test.
		v.fav.button.performClick();
		footer(a, 2).performClick();
		open(a, "收藏");
		assertEquals(Arrays.asList("West campus"), names(a));
		open(a, "West campus");
		assertEquals(Arrays.asList("Bench"), names(a));
		footer(a, 2).performClick();
		open(a, "收藏");
		// In the favourites list the button shows the delete icon, and a tap enters delete mode.
		assertEquals(R.drawable.delete0, shadowOf(v.fav.button.getDrawable()).getCreatedFromResId());
		v.fav.button.performClick();
		back(a);
		// Back leaves delete mode but stays in the favourites list.
		assertEquals("delete mode left, still in favourites", "zSKM001_favourite", v.getNowId());
		v.fav.button.performClick();
		// In delete mode, tapping a favourite removes it from the application and from preferences
		// instead of opening it, so the grid empties.
		open(a, "West campus");
		assertTrue(names(a).isEmpty());
		assertFalse(app.isFavourite("d-west"));
		assertFalse(PEMPreferences.getInstence(app).getFavourite("127.0.0.1").contains("d-west"));
		// Still in delete mode, the home button leaves it too: a module tapped there opens.
		footer(a, 2).performClick();
		open(a, "Live video");
		assertEquals(Arrays.asList("East campus", "West campus"), names(a));
	}

	@Test
	public void listRowReusedForADirectoryDropsTheChannelLook() throws Exception {
		// The same row first shows a channel whose state is 0, then two directories in turn.
		DirListItemView row = new DirListItemView(Robolectric.buildActivity(Activity.class).setup().get());
		ChaInfo off = new ChaInfo();
		off.name = "Side gate";
		off.state = 0;
		row.setData(off);
		DirInfo east = new DirInfo(), west = new DirInfo();
		east.name = "East campus";
		east.icoId = "http://127.0.0.1/files/east.png";
		west.name = "West campus";
		row.setData(east);
		row.setData(west);
		// east's icon arrives once the row shows west
		Field f = DirListItemView.class.getDeclaredField("handler");
		f.setAccessible(true);
		// The bitmap message carries east's icon URL and arrives after the row moved on to west,
		// so the row keeps the default directory icon.
		Message m = ((Handler) f.get(row)).obtainMessage(1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		m.getData().putString("url", east.icoId);
		m.sendToTarget();
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.dir, shadowOf(row.icon.getDrawable()).getCreatedFromResId());
		// The channel look is gone as well: the arrow shows, the icon has full alpha and the text
		// is black.
		assertEquals(View.VISIBLE, row.arraw.getVisibility());
		assertEquals(255, row.icon.getImageAlpha());
		assertEquals(0xff000000, row.maintv.getCurrentTextColor());
	}

	@Test
	public void backGoesUpThenLogsOutAtTheRoot() throws Exception {
		Activity a = screen("alice", "alice123");
		open(a, "Live video");
		back(a);
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
		ChannelOfDirEntity e = new ChannelOfDirEntity("d-east");
		// After logout the server rejects the old session. The request repeats until it answers
		// 401, which shows the logout reached the server.
		until(() -> {
			e.getContent(app.mNetOperationLoader);
			return e.errno == 401;
		});
	}

	/** The state after a platform login: a session and the user's modules. */
	private Activity screen(String user, String pwd) throws Exception {
		PEMPreferences.getInstence(app).setPlatform(1);
		app.userInfo.setUrl("127.0.0.1");
		app.userInfo.setName(user);
		app.reset();
		// A new loader for the server address replaces the application's loader, and the login
		// runs on it.
		app.mNetOperationLoader = new NetOperationLoader("127.0.0.1");
		LoginEntity e = Session.platformLogin(app.mNetOperationLoader, user, pwd);
		e.modules.name = "PEM";
		app.setModules(e.modules);
		Activity a = Robolectric.buildActivity(DirGridActivity.class).setup().get();
		loaded(a);
		return a;
	}

	/** Waits until every request of the screen is answered. */
	private static void loaded(Activity a) throws InterruptedException {
		// Any visibility other than VISIBLE counts as done, so both GONE and INVISIBLE end the
		// wait.
		until(() -> a.findViewById(R.id.baseheaderprogressBar).getVisibility() != View.VISIBLE);
	}

	private static Intent play(Activity a, String name) {
		open(a, name);
		return shadowOf(a).getNextStartedActivity();
	}

	private static DirGridView view(Activity a) {
		// setContentView puts the DirGridView as the first child of the content frame.
		return (DirGridView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}
}
