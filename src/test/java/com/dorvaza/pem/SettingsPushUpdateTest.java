/*
 * Robolectric tests for the settings screen, the push message flow and the update check, run
 * against pemstub.StubServer on the loopback host. Each test first sets up the state Login would
 * leave: either only a stored user (user), or a real platform login with PushMessageService bound
 * (session). It then drives activities and broadcasts and reads back what PEMPreferences stores.
 * Stored message lists are keyed by server address joined with user name. The service made in
 * session is destroyed after every test, so its polling does not carry into the next test.
 */
package com.dorvaza.pem;

import static com.dorvaza.pem.Session.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvaza.Update.UpdateService;
import com.dorvaza.contentframe.BaseFooterItemView;
import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.message.PushMessageItem;
import com.dorvaza.message.PushMessageService;
import com.dorvaza.network.NetOperationLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** Settings, push messages and the update check for a platform user on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPushUpdateTest {
	private UserBaseInfo app;
	private PEMPreferences prefs;
	private PushMessageService push;

	@Before
	public void server() {
		pemstub.StubServer.start();
		// app is the Robolectric application cast to UserBaseInfo, and the whole class reaches the
		// app through it.
		app = (UserBaseInfo) RuntimeEnvironment.getApplication();
		prefs = PEMPreferences.getInstence(app);
	}

	@After
	public void stopPolling() {
		// push is still null in tests that only call user, because only session creates the
		// service.
		if (push != null)
			push.onDestroy();
	}

	/** What Login leaves: platform 1, the user stored and the loader for the server. */
	private void user(String url, String name, String pwd) {
		prefs.setPlatform(1);
		// Values are pasted into the JSON without escaping, so they must contain no quotes or
		// backslashes.
		prefs.setUserNow("{\"uri\":\"" + url + "\",\"name\":\"" + name + "\",\"pwd\":\"" + pwd
				+ "\",\"remember\":true,\"auto\":false}");
		// userInfo is read back from what was just stored, so the app object and the preferences
		// agree.
		app.userInfo = prefs.getUserLoginInfo();
		app.mNetOperationLoader = new NetOperationLoader(url);
	}

	/** A platform session on the stand-in, the phone's device id, and PushMessageService ready to bind. */
	private void session(String name, String pwd, String imei) {
		user("127.0.0.1", name, pwd);
		// The login runs for real against the server, so the modules come from its reply and not
		// from the test.
		app.setModules(Session.platformLogin(app.mNetOperationLoader, name, pwd).modules);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		push = Robolectric.buildService(PushMessageService.class).create().get();
		// Robolectric does not create services on bindService by itself. This maps the component
		// to the created service's binder, so any bind to PushMessageService connects to push.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PushMessageService.class), push.onBind(null));
	}

	private static void idle() {
		// Runs only what is already due on the main looper, without waiting for other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager nm() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private ArrayList<PushMessageItem> stored(String tag) {
		// The tag is the server address followed directly by the user name, with no separator.
		return PushMessageItem.FromJson(prefs.getMessageList(tag));
	}

	/** Messages as the service broadcasts them, each "from|text|time|type". */
	private static String json(String... ms) throws Exception {
		JSONArray a = new JSONArray();
		for (String m : ms) {
			// Fields are split on '|', so no field may contain one, and the fourth must parse as
			// an int or parseInt throws.
			String[] f = m.split("\\|");
			a.put(new JSONObject().put("from", f[0]).put("message", f[1]).put("sendtime", f[2])
					.put("messagetype", Integer.parseInt(f[3])));
		}
		return a.toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> ArrayList<T> find(View v, Class<T> type, ArrayList<T> out) {
		// Walks the tree depth first, adding each parent before its children and the children in
		// index order.
		if (type.isInstance(v))
			out.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	private static ListView list(Activity a) {
		// Takes the first ListView found; the message screens hold one.
		return find(a.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
	}

	/** The message list's footer buttons: 0 refresh, 1 search. */
	private static View footer(Activity a, int i) {
		// i counts footer items in the order they appear in the layout tree.
		return find(a.getWindow().getDecorView(), BaseFooterItemView.class, new ArrayList<BaseFooterItemView>()).get(i).button;
	}

	private static void back(Activity a) {
		// Calls onKeyDown directly instead of dispatching the event, so only the activity's own
		// back handling runs.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The context menu choice of MessageListView (group 10) on a row. */
	private static RoboMenuItem menu(int id, final int row) {
		RoboMenuItem m = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The row is given as both position and id, and the view is null, so the handler
				// under test may only use those numbers.
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		};
		m.setGroupId(10);
		return m;
	}


	// ---- settings ----

	@Test
	public void settingsSavedOnBackAndPushServiceRestarted() throws Exception {
		session("demo", "DEMO_PASSWORD", "860000000000015");
		// The defaults show as 200 in both the field and the bar, and the field and bar follow
		// each other at once.
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		EditText time = a.findViewById(R.id.cachetime);
		SeekBar bar = a.findViewById(R.id.cachetimeseeker);
		assertEquals("200", time.getText().toString());
		assertEquals(200, bar.getProgress());
		// The bar moves as soon as the text is set, with no looper idle needed.
		time.setText("350");
		assertEquals(350, bar.getProgress());
		Session.portraitShot(a, "settings.png");
		a.findViewById(R.id.preabout).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		back(a);
		// The back key is what saves the value and finishes the screen.
		assertEquals(350, prefs.getCacheTime());
		assertTrue(a.isFinishing());
		// the restarted service registers with the server and polls: demo's type-1 message arrives
		until(() -> stored("127.0.0.1demo").size() == 1);
	}

	@Test
	public void cacheTimeFieldAndBarStayInStepWithinBounds() {
		user("127.0.0.1", "demo", "DEMO_PASSWORD");
		prefs.setPushMessage(false);
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		EditText time = a.findViewById(R.id.cachetime);
		SeekBar bar = a.findViewById(R.id.cachetimeseeker);
		// Each bad value (not a number, above 1000, below 0) leaves both controls at 200 and shows
		// the range toast.
		for (String bad : new String[] { "abc", "1001", "-1" }) {
			time.setText(bad);
			assertEquals("200", time.getText().toString());
			assertEquals(200, bar.getProgress());
			assertEquals("请输入0-1000之间的数字", ShadowToast.getTextOfLatestToast());
		}
		time.setText("1000");
		assertEquals(1000, bar.getProgress());
		// Simulates a drag by the user (fromUser true) to check the bar-to-field direction.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 640, true);
		assertEquals("640", time.getText().toString());
		// Empty text is taken as 0 rather than rejected like the values above, and 0 is what gets
		// saved on back.
		time.setText("");
		assertEquals(0, bar.getProgress());
		back(a);
		assertEquals(0, prefs.getCacheTime());
		// push switched off: nothing bound, no receiver
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(PushMessageService.PUSH_MESSAGE_ACTION)));
	}

	@Test
	public void clearDialogCancelKeepsAndOkClearsStoredData() throws Exception {
		user("127.0.0.1", "demo", "DEMO_PASSWORD");
		prefs.setCacheTime(500);
		prefs.setPushMessage(false);
		// One message is stored first, so the OK branch can be seen emptying the list.
		prefs.setMessageList("127.0.0.1demo", json("Gate|x|2024-01-01 00:00:00|1"));
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		EditText time = a.findViewById(R.id.cachetime);
		CheckBox pm = a.findViewById(R.id.pushmessage);
		assertFalse(pm.isChecked());
		a.findViewById(R.id.clearprefer).performClick();
		// After Cancel, idling runs any posted work before checking that nothing changed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(500, prefs.getCacheTime());
		a.findViewById(R.id.clearprefer).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK resets the shown controls too, not only the stored values: the field returns to 200
		// and the push box is checked again.
		assertEquals("200", time.getText().toString());
		assertTrue(pm.isChecked());
		assertEquals(200, prefs.getCacheTime());
		// The stored message list becomes an empty array and the stored user is cleared.
		assertEquals("[]", prefs.getMessageList("127.0.0.1demo"));
		assertEquals("", prefs.getUserNow());
	}

	// ---- push messages ----

	@Test
	public void pushMessagesStoredNotifiedAndListed() throws Exception {
		session("demo", "DEMO_PASSWORD", "860000000000016");
		// Opening DirGridActivity is enough to start the push service. Its first poll stores the
		// server's one message for this user.
		Robolectric.buildActivity(DirGridActivity.class).setup();
		until(() -> stored("127.0.0.1demo").size() == 1);
		assertEquals("Motion at the main gate", stored("127.0.0.1demo").get(0).message);
		// The notification is looked up under the apnname string id, and its count reflects the
		// one new message.
		Notification n = nm().getNotification(R.string.apnname);
		assertEquals(1, n.number);
		assertEquals(MessageListActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		MessageListActivity m = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		ListView lv = list(m);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Gate", ((PushMessageItem) lv.getAdapter().getItem(0)).from);
	}

	@Test
	public void newMessagesKeptPerServerAndUserOnceNewestFirst() throws Exception {
		session("demo", "DEMO_PASSWORD", "860000000000026");
		app.startPushMessageService();
		// The server's message is stored by the first poll before the test broadcasts its own.
		until(() -> stored("127.0.0.1demo").size() == 1);
		// Of the three items, the first repeats the stored one, the second is new with type 1, and
		// the third has type 2. Only the new type-1 item is added, giving two, newest first, so
		// the 10:00 item sits above the 08:00 one.
		String extra = json("Gate|Motion at the main gate|2024-05-01 08:00:00|1",
				"Gate|Gate left open|2024-05-01 10:00:00|1", "Hall|Fan on|2024-05-01 11:00:00|2");
		Intent in = new Intent(PushMessageService.PUSH_MESSAGE_ACTION).putExtra(PushMessageItem.class.toString(), extra);
		app.sendBroadcast(in);
		idle();
		ArrayList<PushMessageItem> l = stored("127.0.0.1demo");
		assertEquals(2, l.size());
		assertEquals("Gate left open", l.get(0).message);
		assertEquals("Motion at the main gate", l.get(1).message);
		assertEquals(1, nm().getNotification(R.string.apnname).number);
		assertEquals(2, updates()); // the server's message, then these
		// the same messages again: nothing new, no further update broadcast
		app.sendBroadcast(in);
		idle();
		assertEquals(2, stored("127.0.0.1demo").size());
		assertEquals(2, updates());
		// another user, then another server: lists of their own
		app.userInfo.setName("alice");
		app.sendBroadcast(in);
		idle();
		app.userInfo.setUrl("localhost");
		app.sendBroadcast(in);
		idle();
		assertEquals(2, stored("127.0.0.1alice").size());
		assertEquals(2, stored("localhostalice").size());
		assertEquals(2, stored("127.0.0.1demo").size());
	}

	private int updates() {
		// Robolectric keeps every broadcast sent since the test began, so this count only grows
		// during a test.
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (PushMessageService.PUSH_MESSAGE_UPDATED.equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void messageListSearchesAndDeletes() throws Exception {
		// Only local data is used here, with no login or service. Two of the three messages match
		// "Gate": one by sender and one by text.
		user("127.0.0.1", "demo", "DEMO_PASSWORD");
		prefs.setMessageList("127.0.0.1demo", json("Gate|Motion at the main gate|2024-05-01 08:00:00|1",
				"Lab|Gate left open|2024-05-01 07:00:00|1", "Hall|Lobby online|2024-05-01 06:00:00|1"));
		MessageListActivity a = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		ListView lv = list(a);
		assertEquals(3, lv.getAdapter().getCount());
		Session.portraitShot(a, "messages.png");
		// Footer 1 opens the search bar.
		footer(a, 1).performClick();
		lv.layout(0, 0, 480, 700); // the list, told of the switch, lays out the same messages
		assertEquals(3, lv.getAdapter().getCount());
		((EditText) a.findViewById(R.id.searchtext)).setText("Gate");
		assertEquals(2, lv.getAdapter().getCount()); // sender Gate, text "Gate left open"
		// Menu 12 removes only row 0 of the current result, both from the list shown and from
		// storage: 3 stored messages become 2.
		a.onContextItemSelected(menu(12, 0));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(2, stored("127.0.0.1demo").size());
		a.onContextItemSelected(menu(11, 0)); // all of the search result
		assertEquals(0, lv.getAdapter().getCount());
		// Only the message matching neither sender nor text is left.
		assertEquals("Lobby online", stored("127.0.0.1demo").get(0).message);
		back(a); // closes the search bar only
		assertFalse(a.isFinishing());
		assertEquals(1, lv.getAdapter().getCount());
		footer(a, 1).performClick(); // "Gate" again, over the messages left
		assertEquals(0, lv.getAdapter().getCount());
		((EditText) a.findViewById(R.id.searchtext)).setText("");
		assertEquals(1, lv.getAdapter().getCount());
		back(a);
		// With the search bar closed, menu 11 applies to the whole list and clears storage.
		a.onContextItemSelected(menu(11, 0));
		assertEquals(0, stored("127.0.0.1demo").size());
	}

	@Test
	public void refreshButtonFetchesAndListReloadsOnBroadcast() throws Exception {
		// This user has one server message of its own that has not been fetched yet, so the list
		// opens empty.
		session("alice", "alice123", "860000000000036");
		MessageListActivity a = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		ListView lv = list(a);
		assertEquals(0, lv.getAdapter().getCount());
		// Footer 0 is refresh. Idling lets the reply and the update broadcast it causes reload the
		// list.
		footer(a, 0).performClick();
		idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Bench light left on", ((PushMessageItem) lv.getAdapter().getItem(0)).message);
	}

	// ---- update ----

	@Test
	public void newerVersionDialogDownloadsAndInstalls() throws Exception {
		session("demo", "DEMO_PASSWORD", "860000000000017");
		Robolectric.buildActivity(DirGridActivity.class).setup();
		// DirGridActivity starts the update check, and the server reports version 2, so the dialog
		// comes from a background reply.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("127.0.0.1的新版本(2)\n2.0: faster channel switching"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent si = shadowOf(app).getNextStartedService(); // the bound push service comes first
		// Skips the first started service when it is not UpdateService.
		if (!si.getComponent().getClassName().equals(UpdateService.class.getName()))
			si = shadowOf(app).getNextStartedService();
		assertEquals("http://127.0.0.1/files/PEM_update.apk", si.getStringExtra("url"));
		UpdateService us = Robolectric.buildService(UpdateService.class, si).create().get();
		us.onStartCommand(si, 0, 1); // not idling first: a quick download may end before its notification is read
		// The notification object is kept, so its views can still be read after the service
		// cancels it.
		Notification n = nm().getNotification(R.layout.update);
		until(() -> shadowOf(us).isStoppedBySelf());
		// Inflating the remote views shows the last progress written, which must be the full 100
		// at the end.
		View v = n.contentView.apply(app, null);
		assertEquals(100, ((ProgressBar) v.findViewById(R.update_id.pbDownload)).getProgress());
		assertEquals("100%", ((TextView) v.findViewById(R.update_id.tvProcess)).getText().toString());
		// The notification is cancelled once the download finishes.
		assertNull(nm().getNotification(R.layout.update));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, whose length must equal the 20000
		// bytes the server sends.
		assertEquals(20000, new File(install.getData().getPath()).length());
	}

	@Test
	public void noDialogUnlessNewerAndFailedDownloadInstallsNothing() throws Exception {
		user("127.0.0.1", "demo", "DEMO_PASSWORD");
		prefs.setPushMessage(false);
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		// An installed version of 2 is not older than the server's 2, so no dialog may appear.
		// Setting it to 1 below makes the dialog appear.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		app.checkUpdate(a);
		// A fixed one-second wait (40 rounds of 25 ms), because until cannot wait for something
		// that must not happen.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			idle();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;
		app.checkUpdate(a);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// A file the server does not have, so the download fails.
		Intent si = new Intent(app, UpdateService.class).putExtra("url", "http://127.0.0.1/files/missing.apk");
		UpdateService us = Robolectric.buildService(UpdateService.class, si).create().startCommand(0, 1).get();
		until(() -> shadowOf(us).isStoppedBySelf());
		assertEquals("下载更新失败", ShadowToast.getTextOfLatestToast());
		// After the failure, no install activity is started and the progress notification is
		// removed.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(nm().getNotification(R.layout.update));
	}
}
