/*
 * Drives CTAuthorize's operator check under Robolectric against pemstub.StubServer. CheckAuth
 * shows a registration dialog, unless PEMPreferences holds a registration for the current SIM
 * subscriber id. In that case it shows a waiting dialog while the server is asked whether that
 * registration is billed. Results come back through the Callback, which records each call in
 * heard. Replies arrive off the main thread, so the until helper polls and drains the main looper
 * until a toast or callback appears. The SMS code the server sends is captured from standard
 * output and typed back into the dialog.
 */
package com.dorvaza.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.entity.CtAuthorizeEntity;
import com.dorvaza.pem.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Operator registration and billing check against the stand-in on auth.example. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CTAuthorizeTest {
	private Activity a;
	private final List<String> heard = new ArrayList<String>();
	private final CTAuthorize.Callback cb = new CTAuthorize.Callback() {
		public void authorized(boolean ok, CtAuthorizeEntity e) {
			heard.add("authorized " + ok + " " + e.State);
		}

		public void cancelAuth() {
			heard.add("cancel");
		}
	};

	@Before
	public void sim() {
		pemstub.StubServer.start();
		a = Robolectric.buildActivity(Activity.class).setup().get();
		sim("460030000000001");
	}

	private void sim(String imsi) {
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
	}

	/**
	 * Each round checks the condition first and returns at once if it holds. Otherwise it fails
	 * once 15 s have passed, drains the main looper, sleeps 20 ms and checks again.
	 */
	static void until(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void toast(final String text) throws Exception {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void heard(final String what) throws Exception {
		until(() -> heard.contains(what));
	}

	private static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	/** Asks for a code as the user does; the stand-in "sends" the SMS to stdout, read back here. */
	private String smsCode(AlertDialog d, String phone) throws Exception {
		// Standard output is swapped only while the code is requested. It is restored in finally,
		// so a failed wait does not leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sms, true));
		try {
			type(d, R.id.phonenumber, phone);
			d.findViewById(R.id.getcode).performClick();
			// Waiting for the success toast means the server has already printed the code before
			// the buffer is read.
			toast("验证码获取成功，请查看您的短信");
		} finally {
			System.setOut(out);
		}
		// The phone number is part of the pattern, so a code printed for another number is not
		// picked up.
		Matcher m = Pattern.compile("SMS to " + phone + ": code (\\d+)").matcher(sms.toString());
		assertTrue(sms.toString(), m.find());
		return m.group(1);
	}

	@Test
	public void registersThenAuthorisesOnceOrdered() throws Exception {
		new CTAuthorize(a, cb).CheckAuth();
		AlertDialog reg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请注册", shadowOf(reg).getTitle());
		String code = smsCode(reg, "13300000001");
		com.dorvaza.pem.Session.shot(reg.getWindow().getDecorView(), "j-telcomreg.png");
		type(reg, R.id.regcode, code);
		reg.findViewById(R.id.regphone).performClick();
		toast("注册成功");
		PEMPreferences p = PEMPreferences.getInstence(a);
		assertEquals("460030000000001", p.getCTAuthRegIMSI());
		// The registration id is kept as text so the server can be told to mark exactly that
		// registration as billed.
		String id = String.valueOf(p.getCTAuthRegId());
		// the operator has not billed this registration: refused, and the dialog returns
		heard("authorized false 1");
		// The refusal shows a new registration dialog instance, not the first one again.
		assertNotSame(reg, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("请注册", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		// stored registration for this SIM: authorised at once, no dialog
		pemstub.StubServer.markOrdered(id);
		// The dialog is dismissed first, so the waiting dialog of the next CheckAuth becomes the
		// latest dialog.
		ShadowDialog.getLatestDialog().dismiss();
		new CTAuthorize(a, cb).CheckAuth();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals("验证中", shadowOf(wait).getTitle());
		heard("authorized true 0");
		// After success the waiting dialog closes, and no other dialog follows it.
		assertFalse(wait.isShowing());
		assertSame(wait, ShadowDialog.getLatestDialog());
	}

	@Test
	public void registrationOfAnotherSimIsNotUsed() throws Exception {
		PEMPreferences p = PEMPreferences.getInstence(a);
		// A registration stored for a different subscriber id is ignored, so CheckAuth asks for
		// registration again.
		p.setCTAuthRegId(1000);
		p.setCTAuthRegIMSI("460030000000002");
		new CTAuthorize(a, cb).CheckAuth();
		assertEquals("请注册", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void wrongOrMissingCodeIsRefused() throws Exception {
		sim("460030000000002");
		new CTAuthorize(a, cb).CheckAuth();
		AlertDialog reg = (AlertDialog) ShadowDialog.getLatestDialog();
		// Registering before any code has been requested is refused with a toast.
		reg.findViewById(R.id.regphone).performClick();
		assertEquals("请重新获取验证码", ShadowToast.getTextOfLatestToast());

		String code = smsCode(reg, "13300000002");
		// The typed code always differs from the one sent: if the real code happens to be 123456,
		// the other value is used.
		type(reg, R.id.regcode, code.equals("123456") ? "654321" : "123456");
		reg.findViewById(R.id.regphone).performClick();
		toast("wrong code");
		assertTrue(reg.isShowing());
		// A wrong code leaves the dialog open, and the stored registration id stays -1.
		assertEquals(-1, PEMPreferences.getInstence(a).getCTAuthRegId());

		// a number the operator does not know, or one not matching this SIM
		type(reg, R.id.phonenumber, "13399999999");
		reg.findViewById(R.id.getcode).performClick();
		toast("number not registered with the operator");
		type(reg, R.id.phonenumber, "13300000001");
		reg.findViewById(R.id.getcode).performClick();
		toast("key does not match this phone");
		assertTrue(heard.isEmpty());
	}

	@Test
	public void backWhileVerifyingCancelsAndDropsTheAnswer() throws Exception {
		PEMPreferences p = PEMPreferences.getInstence(a);
		p.setCTAuthRegId(1000); // a registration the operator does not know: refused
		p.setCTAuthRegIMSI("460030000000001");
		new CTAuthorize(a, cb).CheckAuth();
		Dialog wait = ShadowDialog.getLatestDialog();
		// Back on the waiting dialog cancels the check. The loop then drains the looper for about
		// 1.5 s (60 × 25 ms), so a late refusal has time to arrive. Only the cancel is recorded,
		// and no registration dialog appears.
		wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		for (int i = 0; i < 60; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("[cancel]", heard.toString());
		assertSame("no registration dialog again", wait, ShadowDialog.getLatestDialog());
	}

	@Test
	public void cancelTellsTheCallback() {
		new CTAuthorize(a, cb).CheckAuth();
		AlertDialog reg = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button closes the dialog and reports cancelAuth exactly once.
		reg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(reg.isShowing());
		assertEquals("[cancel]", heard.toString());
	}
}
