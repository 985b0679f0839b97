/*
 * Drives the RTSP player through Robolectric: each test calls PlayerLoader.startRtspPlay from a
 * plain caller activity, launches the PlayView1 intent that call recorded, then acts on the player
 * by firing the shadow VideoView's listeners by hand and pressing dialog buttons. play() fills c,
 * player and video, so it must run before a test uses them. ShadowDialog.getLatestDialog gives
 * whichever dialog was made last, so tests fetch it again after each step that opens a new one.
 * Each dialog click is followed by idling the main looper so the work it posted has run before the
 * asserts.
 */
package com.dorvaza.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.dorvaza.pem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** PlayerLoader.startRtspPlay opens PlayView1; the system's VideoView is Robolectric's shadow. */
@RunWith(RobolectricTestRunner.class)
public class RtspPlayTest {
	/**
	 * A loopback address is enough, since the shadow VideoView only records the URI and never
	 * connects; prepared and error events are fired by the tests.
	 */
	static final String URL = "rtsp://127.0.0.1:554/live/gate-1";
	/**
	 * JUnit builds a new instance per test method, so each test gets its own caller and
	 * getNextStartedActivity sees only that test's intents.
	 */
	private Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
	private ActivityController<PlayView1> c;
	private PlayView1 player;
	private ShadowVideoView video;

	/** Starts the player as a caller does and opens the activity it asked for. */
	private AlertDialog play(String url) {
		PlayerLoader.startRtspPlay(caller, url, "Main gate", "gate-1");
		// Pops the intent startRtspPlay recorded; it is null when the URL was refused, which is
		// why otherSchemesAreRefused does not go through play().
		Intent i = shadowOf(caller).getNextStartedActivity();
		assertEquals(PlayView1.class.getName(), i.getComponent().getClassName());
		c = Robolectric.buildActivity(PlayView1.class, i).setup();
		player = c.get();
		video = shadowOf((VideoView) player.findViewById(R.id.playerview));
		// The player must show its buffering dialog while it is set up, so at this point the
		// latest dialog is that one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static MediaPlayer mp() {
		return new MediaPlayer();
	}

	@Test
	public void playsRtspStreamOnceBuffered() {
		// The trailing CR LF must be stripped before the URI is set, since the next assert expects
		// the bare URL.
		AlertDialog buffering = play(URL + "\r\n");
		assertEquals(URL, video.getVideoURIString());
		assertTrue(buffering.isShowing());
		assertEquals("Main gate", shadowOf(buffering).getTitle());
		assertNotNull(buffering.findViewById(R.id.myProgressBar));
		// Playback has to wait for onPrepared, so the video must not be in START yet.
		assertNotEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// Reporting the stream as prepared must start the video and dismiss the buffering dialog.
		video.getOnPreparedListener().onPrepared(mp());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertFalse(buffering.isShowing());
	}

	@Test
	public void closedWhileBufferingEndsTheBufferPolling() {
		AlertDialog buffering = play(URL);
		// Runs the activity through to destruction while still buffering; the dialog must be gone
		// afterwards, and the assert message ties a showing dialog to the polling loop still
		// running.
		c.pause().stop().destroy();
		assertFalse("the polling loop runs while this shows", buffering.isShowing());
	}

	@Test
	public void otherSchemesAreRefused() {
		PlayerLoader.startRtspPlay(caller, "http://127.0.0.1/live/gate-1", "Main gate", "gate-1");
		// The toast text is compared exactly, so it must match the player's message character for
		// character.
		assertEquals("视频链接格式错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(caller).getNextStartedActivity());
	}

	/**
	 * The cast needs the test application to be UserBaseInfo; the address it sets is in place
	 * before the player starts.
	 */
	@Test
	public void errorOffersRetryAndCancelCloses() {
		((com.dorvaza.pem.UserBaseInfo) caller.getApplication()).userInfo.setUrl("127.0.0.1");
		AlertDialog buffering = play(URL);
		// onError must return true, meaning the player handled the error, so VideoView does not
		// show its own error dialog.
		assertTrue(video.getOnErrorListener().onError(mp(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertFalse(buffering.isShowing());
		AlertDialog err = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("无法打开该视频地址", shadowOf(err).getMessage());
		assertEquals("重试", err.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		err.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Retry must bring back the buffering dialog and set the same URI again.
		assertTrue(buffering.isShowing());
		assertEquals(URL, video.getVideoURIString());
		video.getOnErrorListener().onError(mp(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// The second error makes a new dialog, so it is fetched again before its Cancel button is
		// pressed.
		err = (AlertDialog) ShadowDialog.getLatestDialog();
		err.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Cancel on the error dialog must close the player.
		assertTrue(player.isFinishing());
	}

	@Test
	public void quitAsksFirst() {
		play(URL);
		video.getOnPreparedListener().onPrepared(mp());
		// Back goes straight to onKeyDown rather than through dispatch, so only the activity's own
		// key handling is tested.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要退出吗？", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Declining must leave the player open and the video still playing.
		assertFalse(player.isFinishing());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// The on-screen quit button must raise the same question; accepting it stops the video
		// before the activity finishes.
		player.findViewById(R.id.quit_video1).performClick();
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertTrue(player.isFinishing());
	}
}
