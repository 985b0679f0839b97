/*
 * Exercises DevListActivity, the device list reached through SingleSDKCaller, against
 * pemstub.StubServer. DirGridActivityTest shares the static helpers. names reads the grid
 * adapter's items as DirInfo or ChaInfo names, open clicks an item found by its name, footer
 * returns a footer item's button, and back sends the back key. screen resets the UserBaseInfo
 * application, then sets its user and login caller before starting the activity. Every test
 * therefore starts from the same application state.
 */
package com.dorvaza.pem;

import static com.dorvaza.pem.Session.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dorvaza.contentframe.BaseFooterItemView;
import com.dorvaza.contentframe.DevConfig;
import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.network.SingleSDKCaller;
import com.dorvaza.player.PEMPlayView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The standard edition's device list (DevListActivity). */
@RunWith(RobolectricTestRunner.class)
public class DevListActivityTest {
	private UserBaseInfo app;

	@Before
	public void setUp() {
		pemstub.StubServer.start();
		// The Robolectric application is the app's UserBaseInfo. The screens read and write its
		// user, callers and play list, which the tests assert on.
		app = (UserBaseInfo) RuntimeEnvironment.getApplication();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void standardLoginListsDevicesBrowsesAndPlays() throws Exception {
		Activity a = fromLogin(app, 0, "alice", "alice123", DevListActivity.class);
		// Devices load off the main thread, so the wait ends only when both top-level entries are
		// in the grid.
		until(() -> names(a).size() == 2);
		assertEquals(Arrays.asList("Gate", "Lab"), names(a));
		Session.portraitShot(a, "devlist.png");
		open(a, "Gate");
		assertEquals(Arrays.asList("Main gate", "Side gate"), names(a));
		open(a, "Main gate");
		// Opening a channel starts the player and leaves the chosen device in playList, with index
		// pointing at that channel.
		assertEquals(PEMPlayView.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(SingleSDKCaller.class, app.getPlayCaller());
		assertEquals("dev-gate", app.playList.phy);
		assertEquals("gate-1", app.playList.childCha.get(app.index).phy);
	}

	@Test
	public void configFailureIsReportedAndReloadLoadsAgain() throws Exception {
		// This user has no configuration to download, so a toast and an empty grid follow.
		Activity a = screen("empty", "empty1");
		until(() -> "登陆用户无配置信息可下载".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(names(a).isEmpty());
		a = screen("admin", "wrong");
		until(() -> "未登录".equals(ShadowToast.getTextOfLatestToast()));
		// The password is corrected in userInfo, and footer item 2 reloads with it. The reload
		// yields one device.
		app.userInfo.setPwd("12345");
		footer(a, 2).performClick();
		// b is a final copy for the lambda, because a was reassigned above and cannot be captured.
		Activity b = a;
		until(() -> names(b).size() == 1);
		assertEquals("Lab", names(a).get(0));
	}

	@Test
	public void localSearchMatchesNamesAndPlaysFromResults() throws Exception {
		Activity a = screen("alice", "alice123");
		until(() -> names(a).size() == 2);
		footer(a, 3).performClick();
		EditText text = a.findViewById(R.id.searchtext);
		// Matching respects case: the capitalised text finds only the device, and the lower-case
		// text finds only its two channels. Each change of text filters at once, without a wait.
		text.setText("Gate");
		assertEquals(Arrays.asList("Gate"), names(a));
		text.setText("gate");
		assertEquals(Arrays.asList("Main gate", "Side gate"), names(a));
		open(a, "Main gate");
		assertEquals(PEMPlayView.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("search", app.playList.id);
		// The player takes the device from the channel id in search results.
		assertEquals("dev-gate::gate-1", app.playList.childCha.get(app.index).id);
		// Back leaves the search results and shows the root list again.
		back(a);
		assertEquals(Arrays.asList("Gate", "Lab"), names(a));
	}

	@Test
	public void backGoesUpThenLogsOutAtTheRoot() throws Exception {
		Activity a = screen("alice", "alice123");
		until(() -> names(a).size() == 2);
		open(a, "Lab");
		assertEquals(Arrays.asList("Bench"), names(a));
		back(a);
		assertEquals(Arrays.asList("Gate", "Lab"), names(a));
		assertFalse(a.isFinishing());
		// Back at the root logs out, and the activity finishes once that completes.
		back(a);
		until(a::isFinishing);
	}

	@Test
	public void configEncodedDecodesBackToTheSameDevices() throws Exception {
		screen("alice", "alice123");
		SingleSDKCaller c = new SingleSDKCaller(app);
		// Reads the caller's raw configuration bytes as UTF-8 text and decodes them into devices.
		// The second decode then checks that encode keeps names, device ids and first channel ids.
		ArrayList<DirInfo> devs = DevConfig.decode(new String(c.getCfg(), "UTF-8"));
		c.quit();
		List<String> before = new ArrayList<String>(), after = new ArrayList<String>();
		for (DirInfo d : devs)
			before.add(d.name + "=" + d.phy + " " + d.childCha.get(0).phy);
		for (DirInfo d : DevConfig.decode(DevConfig.encode(devs)))
			after.add(d.name + "=" + d.phy + " " + d.childCha.get(0).phy);
		assertEquals("[Gate=dev-gate gate-1, Lab=dev-lab lab-1]", before.toString());
		assertEquals(before, after);
	}

	@Test
	public void favouritesWithoutTheFavouriteModuleChangeNothing() {
		// After reset the application has no favourite module, so add and remove leave the id
		// unmarked.
		app.reset(); // the standard edition has no favourite module
		ChaInfo ci = new ChaInfo();
		ci.id = "dev-gate::gate-1";
		app.addToFavourite(ci);
		app.removeFavourite(ci.id);
		assertFalse(app.isFavourite(ci.id));
	}

	/** The state after a standard login: the user's address and the SDK caller. */
	private Activity screen(String user, String pwd) {
		// Login itself is skipped. The user and the login caller are set directly before the
		// screen starts.
		app.reset();
		app.userInfo.setUrl("127.0.0.1");
		app.userInfo.setName(user);
		app.userInfo.setPwd(pwd);
		app.setLoginCaller(SingleSDKCaller.class);
		return Robolectric.buildActivity(DevListActivity.class).setup().get();
	}

	/** Login with what an activated user has stored (auto-login on), then the screen it starts. */
	static Activity fromLogin(UserBaseInfo app, int platform, String user, String pwd, Class<?> screen) throws Exception {
		// Stores an activation code, the platform and a current user with the remember and auto
		// flags, so Login signs in without input and starts the next screen. The test waits for
		// that start, checks its target, and builds the screen from the same intent.
		PEMPreferences p = PEMPreferences.getInstence(app);
		p.setActiveCode("granted-code");
		p.setPlatform(platform);
		p.setUserNow(new JSONObject().put("uri", "127.0.0.1").put("name", user).put("pwd", pwd)
				.put("remember", true).put("auto", true).toString());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup().get();
	}

	static List<String> names(Activity a) {
		GridView g = a.findViewById(R.id.dirgridlayout);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			Object o = g.getAdapter().getItem(i);
			// Directory items are DirInfo and all other items are cast to ChaInfo, so any other
			// item type would fail the cast.
			l.add(o instanceof DirInfo ? ((DirInfo) o).name : ((ChaInfo) o).name);
		}
		return l;
	}

	static void open(Activity a, String name) {
		int i = names(a).indexOf(name);
		// Fails with the missing name as the message. Both the position and the id passed to
		// performItemClick are the index, and a null view is passed.
		assertTrue(name, i >= 0);
		((GridView) a.findViewById(R.id.dirgridlayout)).performItemClick(null, i, i);
	}

	static View footer(Activity a, int i) {
		return ((BaseFooterItemView) ((LinearLayout) a.findViewById(R.id.basefooter)).getChildAt(i)).button;
	}

	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

}
