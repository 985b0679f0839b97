/*
 * Drives the Login activity under Robolectric against the server that pemstub.StubServer starts,
 * covering the activation-key dialog, standard, demo and platform login, remembered users and the
 * options menu. Each test first writes the "pem" shared preferences that decide which path start()
 * takes. It then types into the form and taps through tap(), which waits for a toast or a started
 * activity and returns the started intent. Waits go through Session.until, so the asserts after
 * them see the result of the background request. The nested Carriers provider records the APN rows
 * that login writes, so the APN test can check them after login and again after destroy.
 */
package com.dorvaza.pem;

import static com.dorvaza.pem.Session.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvaza.network.NetOperationLoader;
import com.dorvaza.player.PEMPlayView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The login screen, activation, standard, demo and platform login, saved users, menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
	/**
	 * The same "pem" store Login reads at start; tests write it before start() so the activity
	 * sees it in onCreate.
	 */
	private SharedPreferences prefs;
	/**
	 * Controller of the latest started Login; tests that restart the activity destroy it through
	 * this before calling start() again, which replaces it.
	 */
	private ActivityController<Login> c;

	@Before
	public void setUp() {
		// Started before every test so every login path has a server to answer.
		pemstub.StubServer.start();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pem", Context.MODE_PRIVATE);
	}

	/** What a user whose activation once succeeded has stored. */
	private void activated(int platform, int regPlatform) {
		// With activecode present no key dialog opens; platform picks standard (0) or platform (1)
		// login, and regplatform decides whether the version-switch item shows, which
		// menu_versionSwitchOnlyForRegisteredPlatform2 checks with 2.
		prefs.edit().putString("activecode", "granted-code").putInt("platform", platform)
				.putInt("regplatform", regPlatform).commit();
	}

	/**
	 * Stores the user Login treats as current; with auto true, start() logs in without a tap,
	 * which job2 relies on.
	 */
	private void savedUser(String uri, String name, String pwd, boolean auto) throws Exception {
		prefs.edit().putString("usernow", new JSONObject().put("uri", uri).put("name", name).put("pwd", pwd)
				.put("remember", true).put("auto", auto).toString()).commit();
	}

	private Login start() {
		// setup() runs create, start and resume; idling the main looper afterwards lets posted
		// work, such as the version toast or an auto-login, run before the test looks.
		c = Robolectric.buildActivity(Login.class).setup();
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	/**
	 * Replaces any earlier text, so one activity can be tried with several inputs in turn.
	 */
	private static void type(Login a, String uri, String user, String pwd) {
		((TextView) a.findViewById(R.id.act_uri)).setText(uri);
		((TextView) a.findViewById(R.id.ACT_username)).setText(user);
		((TextView) a.findViewById(R.id.ET_password)).setText(pwd);
	}

	/** Taps a login button and waits for the toast or the next screen. */
	private static Intent tap(Login a, int button) throws InterruptedException {
		// The count is taken before the click so a toast already shown, such as the version toast
		// from start(), does not end the wait at once.
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(button).performClick();
		until(() -> ShadowToast.shownToastCount() > toasts || shadowOf(a).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, so the result is null when the tap only
		// produced a toast, which the failure tests assert.
		return shadowOf(a).getNextStartedActivity();
	}

	private static String started(Intent i) {
		// Returns null for a null intent, so failure paths can be checked with assertNull and
		// successes compared to a class name.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void job1_loginScreen() throws Exception {
		activated(0, 0);
		Login a = start();
		for (int id : new int[] { R.id.act_uri, R.id.ACT_username, R.id.ET_password, R.id.cb_remember, R.id.autologin,
				R.id.login, R.id.test })
			assertTrue(a.findViewById(id).isShown());
		assertEquals("当前为：标准版", ShadowToast.getTextOfLatestToast());
		assertNull("activated: no key dialog", ShadowAlertDialog.getLatestAlertDialog());
		Session.portraitShot(a, "login-h.png");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.quitanswer), shadowOf(quit).getMessage());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's handler runs through the looper, so isFinishing is only checked
		// after idling.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	public void job2_activationRefusedThenCancelPinsDemoAndAutoLogs() throws Exception {
		// No activation code is stored here, so start() opens the key dialog over a saved demo
		// user with auto-login on.
		savedUser("", "demo", "DEMO_PASSWORD", true);
		Login a = start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		TextView descript = (TextView) d.findViewById(R.id.inputkeystr);
		((TextView) d.findViewById(R.id.keyfield)).setText("ABCD-1234");
		d.findViewById(R.id.keybok).performClick();
		// The refusal text is set after the server answers; the wait ends when the suffix appears,
		// then the whole text is compared.
		until(() -> descript.getText().toString().endsWith(",请更换激活码"));
		assertEquals("activation code ABCD-1234 is not valid for PEM,请更换激活码", descript.getText().toString());
		// A refused code stores nothing and the dialog stays open for another try.
		assertNull(prefs.getString("activecode", null));
		assertTrue(d.isShowing());
		// Counted before cancel so the later wait sees only the login toast that cancelling leads
		// to.
		int toasts = ShadowToast.shownToastCount();
		d.findViewById(R.id.keybc).performClick();
		assertFalse(d.isShowing());
		AutoCompleteTextView uri = (AutoCompleteTextView) a.findViewById(R.id.act_uri);
		assertEquals("m.demo-server.example", uri.getText().toString());
		// Cancelling without activation locks the address field to the demo server, both disabled
		// and unfocusable, and then the saved auto-login runs.
		assertFalse(uri.isEnabled() || uri.isFocusable());
		until(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(DevListActivity.class.getName(), started(shadowOf(a).getNextStartedActivity()));
	}

	@Test
	public void activationFromMenu_networkErrorShowsErrnoAndCancelOnlyCloses() throws Exception {
		activated(0, 0);
		Login a = start();
		// ActiveURL is static and shared with later tests, so the old value is kept and restored
		// in the finally block.
		String url = NetOperationLoader.ActiveURL;
		NetOperationLoader.ActiveURL = "http://127.0.0.1:9/apicode.php";
		try {
			shadowOf(a).clickMenuItem(Login.SRC_ID);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			TextView descript = (TextView) d.findViewById(R.id.inputkeystr);
			d.findViewById(R.id.keybok).performClick();
			until(() -> descript.getText().toString().startsWith("网络错误"));
			assertEquals("网络错误-99", descript.getText().toString());
			// A failed re-activation keeps the code already granted.
			assertEquals("granted-code", prefs.getString("activecode", null));
			d.findViewById(R.id.keybc).performClick();
			assertFalse(d.isShowing());
			// Unlike job2, cancelling here leaves the address field usable because the app is
			// already activated.
			assertTrue(a.findViewById(R.id.act_uri).isEnabled());
		} finally {
			NetOperationLoader.ActiveURL = url;
		}
	}

	@Test
	public void job3_standardLogin() throws Exception {
		activated(0, 0);
		Login a = start();
		type(a, "127.0.0.1", "alice", "alice123");
		assertEquals(DevListActivity.class.getName(), started(tap(a, R.id.login)));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// A successful login clears the password field.
		assertEquals("", ((TextView) a.findViewById(R.id.ET_password)).getText().toString());
	}

	@Test
	public void standardLogin_wrongPasswordOrNoServerShowsStateCodeText() throws Exception {
		activated(0, 0);
		Login a = start();
		type(a, "127.0.0.1", "alice", "wrong");
		assertNull(tap(a, R.id.login));
		assertEquals("用户名或密码不对", ShadowToast.getTextOfLatestToast());
		// With no server on port 9 the request fails with code -601, and the toast shows its
		// StateCode.translate text.
		type(a, "127.0.0.1:9", "alice", "alice123");
		assertNull(tap(a, R.id.login));
		assertEquals(com.dorvaza.network.StateCode.translate(-601), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void standardLogin_addressChecksAndButtonsStayUsable() throws Exception {
		activated(0, 0);
		Login a = start();
		// 70000 exceeds the largest port, 65535, and "a:b:c" has more than one colon; both are
		// refused with the address toast, and the loop shows the same activity keeps accepting
		// taps.
		for (String bad : new String[] { "127.0.0.1:70000", "a:b:c" }) {
			type(a, bad, "alice", "alice123");
			assertNull(tap(a, R.id.login));
			assertEquals(bad, "请输入正确的地址", ShadowToast.getTextOfLatestToast());
		}
		type(a, "127.0.0.1:6888", "alice", "alice123");
		assertEquals(DevListActivity.class.getName(), started(tap(a, R.id.login)));
	}

	@Test
	public void cancelledLoginDropsTheServersAnswer() throws Exception {
		// Runs once for standard (0) and once for platform (1) login, each on a freshly started
		// activity.
		for (int platform = 0; platform <= 1; platform++) {
			activated(platform, platform);
			Login a = start();
			type(a, "127.0.0.1", "alice", "alice123");
			a.findViewById(R.id.login).performClick();
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive button of the progress dialog cancelled the pending request; 60 rounds
			// of 25 ms give a late answer about 1.5 s to arrive, and it must still start no
			// activity.
			for (int i = 0; i < 60; i++) {
				Thread.sleep(25);
				ShadowLooper.idleMainLooper();
			}
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void job4_demoLogin() throws Exception {
		activated(0, 0);
		Login a = start();
		Intent next = tap(a, R.id.test);
		assertEquals(DevListActivity.class.getName(), started(next));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// Demo login marks the application state as a test session under user demo.
		UserBaseInfo u = (UserBaseInfo) a.getApplication();
		assertTrue(u.isTest);
		assertEquals("demo", u.userInfo.getName());
		// The demo account's PTZ channel plays with PTZ hidden.
		Activity list = Robolectric.buildActivity(DevListActivity.class, next).setup().get();
		// The device list loads in the background, so the test waits for the Gate group before
		// opening it and then the Main gate channel.
		until(() -> DevListActivityTest.names(list).contains("Gate"));
		DevListActivityTest.open(list, "Gate");
		DevListActivityTest.open(list, "Main gate");
		// Asserting the channel's ptz flag first shows that the hidden control below is not caused
		// by the channel lacking PTZ.
		assertTrue(u.playList.childCha.get(u.index).ptz);
		ActivityController<PEMPlayView> player = Robolectric.buildActivity(PEMPlayView.class,
				shadowOf(list).getNextStartedActivity()).setup();
		// Called by hand with null to run the player's surface setup, after which the PTZ control
		// is checked.
		player.get().surfaceCreated(null);
		assertEquals(View.GONE, player.get().findViewById(R.id.c_ptz).getVisibility());
		player.pause().stop().destroy();
	}

	@Test
	public void job5_platformLogin() throws Exception {
		activated(1, 1);
		Login a = start();
		assertEquals("当前为：平台版", ShadowToast.getTextOfLatestToast());
		type(a, "127.0.0.1", "alice", "alice123");
		// Platform login leads to DirGridActivity instead of the device list and stores the module
		// tree.
		assertEquals(DirGridActivity.class.getName(), started(tap(a, R.id.login)));
		UserBaseInfo u = (UserBaseInfo) a.getApplication();
		// The root module takes the app's software name; the server's tree gives two children, the
		// first "Live video".
		assertEquals(a.getString(R.string.softwarename), u.getModules().name);
		assertEquals("Live video", u.getModules().childDir.get(0).name);
		assertEquals(2, u.getModules().childDir.size());
	}

	@Test
	public void platformLogin_wrongPasswordAndNoServer() throws Exception {
		activated(1, 1);
		Login a = start();
		type(a, "127.0.0.1", "alice", "wrong");
		assertNull(tap(a, R.id.login));
		// Platform login puts the server's error code and message in its toast, and a missing
		// server gives a plain connection-failure toast.
		assertEquals("登录失败：1,wrong user name or password", ShadowToast.getTextOfLatestToast());
		type(a, "127.0.0.1:9", "alice", "alice123");
		assertNull(tap(a, R.id.login));
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job6_savedUserAndAutoLoginOnNextStart() throws Exception {
		activated(0, 0);
		Login a = start();
		type(a, "127.0.0.1", "alice", "alice123");
		((CheckBox) a.findViewById(R.id.cb_remember)).setChecked(true);
		((CheckBox) a.findViewById(R.id.autologin)).setChecked(true);
		assertNotNull(tap(a, R.id.login));
		// The first activity is destroyed before a second start(), so the next Login reads the
		// saved user from preferences.
		c.pause().stop().destroy();
		Login next = start();
		assertEquals("127.0.0.1", ((TextView) next.findViewById(R.id.act_uri)).getText().toString());
		assertEquals("alice123", ((TextView) next.findViewById(R.id.ET_password)).getText().toString());
		// The second start logs in with the remembered user without any tap.
		until(() -> shadowOf(next).peekNextStartedActivity() != null);
		assertEquals(DevListActivity.class.getName(), started(shadowOf(next).getNextStartedActivity()));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedUsers_choosingANameFillsPasswordAndBoxes() throws Exception {
		activated(0, 0);
		// Two saved users and two saved addresses; only alice has a password and both boxes set,
		// and no usernow is stored.
		prefs.edit().putString("userlist", "[{\"name\":\"alice\",\"uri\":\"\",\"pwd\":\"alice123\",\"rem\":true,\"auto\":true},"
				+ "{\"name\":\"admin\",\"uri\":\"\",\"pwd\":\"\",\"rem\":false,\"auto\":false}]")
				.putString("urllist", "[\"127.0.0.1\",\"m.demo-server.example\"]").commit();
		Login a = start();
		AutoCompleteTextView user = (AutoCompleteTextView) a.findViewById(R.id.ACT_username);
		assertEquals(2, user.getAdapter().getCount());
		assertEquals(2, ((AutoCompleteTextView) a.findViewById(R.id.act_uri)).getAdapter().getCount());
		// The trailing space is kept on purpose: choosing item 0 must still fill alice's password
		// and boxes.
		user.setText("alice ");
		// The listener is called directly with null views, so it can only use the position or the
		// typed text.
		user.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("alice123", ((TextView) a.findViewById(R.id.ET_password)).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.cb_remember)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.autologin)).isChecked());
		assertNull("no auto-login without a current user", shadowOf(a).getNextStartedActivity());
	}

	/** The framework's own options menu, as the window builds it. */
	private static Menu menu(Login a) {
		// Create then prepare, in the window's order, so items that onPrepareOptionsMenu shows or
		// hides report their final visibility.
		Menu m = new com.android.internal.view.menu.MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	@Test
	public void job7_menuHelpAboutAndApnBroughtUpBeforeLogin() throws Exception {
		activated(0, 0);
		Login a = start();
		Menu m = menu(a);
		for (int id : new int[] { Login.SRC_ID, Login.ABOUT_ID, Login.HELP_ID, Login.vpdn_ID })
			assertTrue(m.findItem(id).isVisible());
		shadowOf(a).clickMenuItem(Login.HELP_ID);
		assertEquals("建设中...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(a).clickMenuItem(Login.ABOUT_ID);
		assertEquals(a.getString(R.string.about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Registers Carriers under the telephony authority so the APN writes reach the list
		// checked below.
		Robolectric.setupContentProvider(Carriers.class, "telephony");
		// The row below is expected to hold this operator string as numeric, split into mcc (first
		// three digits) and mnc (the rest).
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
		shadowOf(a).clickMenuItem(Login.vpdn_ID);
		AlertDialog apn = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) apn.findViewById(R.id.apnenable)).setChecked(true);
		((CheckBox) apn.findViewById(R.id.apnaspemuser)).setChecked(true);
		((TextView) apn.findViewById(R.id.apnname)).setText("cmnet");
		// Confirming stores apnenable; the APN row itself is only written when the login below
		// runs.
		apn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(prefs.getBoolean("apnenable", false));
		type(a, "127.0.0.1", "alice", "alice123");
		assertEquals(DevListActivity.class.getName(), started(tap(a, R.id.login)));
		assertEquals(1, Carriers.rows.size());
		ContentValues row = Carriers.rows.get(0);
		assertEquals("pem|cmnet|alice|alice123|46001|460|01", row.getAsString("name") + "|" + row.getAsString("apn") + "|"
				+ row.getAsString("user") + "|" + row.getAsString("password") + "|" + row.getAsString("numeric") + "|"
				+ row.getAsString("mcc") + "|" + row.getAsString("mnc"));
		// The new row becomes the preferred APN, and its id is also saved under apnid.
		assertEquals(row.getAsString("_id"), String.valueOf(Carriers.preferred));
		assertEquals(row.getAsString("_id"), prefs.getString("apnid", null));
		c.pause().stop().destroy();
		assertTrue("onDestroy takes the APN down", Carriers.rows.isEmpty());
	}

	@Test
	public void menu_versionSwitchOnlyForRegisteredPlatform2() throws Exception {
		activated(1, 1);
		// Registered platform 1 hides the switch; only regplatform 2 shows it, whatever the
		// current platform.
		assertFalse(menu(start()).findItem(Login.SHIFT_ID).isVisible());
		activated(0, 2);
		Login a = start();
		assertTrue(menu(a).findItem(Login.SHIFT_ID).isVisible());
		shadowOf(a).clickMenuItem(Login.SHIFT_ID);
		// Switching from standard goes to platform and stores platform 1, and the next login
		// follows the platform path.
		assertEquals("当前为：平台版", ShadowToast.getTextOfLatestToast());
		assertEquals(1, prefs.getInt("platform", 0));
		type(a, "127.0.0.1", "alice", "alice123");
		assertEquals(DirGridActivity.class.getName(), started(tap(a, R.id.login)));
	}

	/** The phone's APN table (content://telephony/carriers) as the system keeps it. */
	public static class Carriers extends ContentProvider {
		/**
		 * Static so the test can read what Login wrote through the resolver; onCreate clears it on
		 * each registration, while next and preferred carry over between tests.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();
		static int preferred = -1, next = 1;

		@Override
		public boolean onCreate() {
			rows.clear();
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			// Copied so adding _id leaves the caller's values unchanged; ids start at 1 and grow
			// by one per insert.
			v = new ContentValues(v);
			v.put("_id", next++);
			rows.add(v);
			return Uri.withAppendedPath(uri, v.getAsString("_id"));
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cur = new MatrixCursor(new String[] { "_id", "name" });
			for (ContentValues v : rows)
				if (v.getAsString("_id").equals(uri.getLastPathSegment()))
					cur.addRow(new Object[] { v.getAsInteger("_id"), v.getAsString("name") });
			return cur;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			// Only the preferred-APN path is acknowledged: it records apn_id as preferred and
			// reports one row changed.
			if (!uri.getPath().endsWith("/preferapn"))
				return 0;
			preferred = v.getAsInteger("apn_id");
			return 1;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			int n = rows.size();
			// A "name like" selection drops the first character of the argument and removes rows
			// whose name ends with the rest; any other selection removes by _id, and the return is
			// the number removed.
			if (s.startsWith("name like"))
				rows.removeIf(v -> v.getAsString("name").endsWith(a[0].substring(1)));
			else
				rows.removeIf(v -> v.getAsString("_id").equals(a[0]));
			return n - rows.size();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
