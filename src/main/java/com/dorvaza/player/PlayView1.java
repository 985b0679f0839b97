/*
 * A full-screen activity that plays a stream URI in a VideoView while a modal dialog shows the
 * buffering progress. The URI, title and code come from intent extras (as PlayerLoader sends
 * them), or else from the intent data. A background thread polls the buffer percentage while the
 * dialog shows and posts it to handler, which updates the dialog on the main thread. Preparing
 * playback dismisses the dialog, which ends the polling. Errors lead to a retry dialog, and both
 * back and the quit button ask before finishing.
 */
package com.dorvaza.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvaza.pem.R;
import com.dorvaza.pem.UserBaseInfo;

public class PlayView1 extends Activity {

	private VideoView vv;
	private ProgressBar pbMypb;
	private TextView tvPersect;
	private TableLayout pTZlayout;
	private ImageButton btalk;
	private ImageButton bleft;
	private ImageButton bright;
	private ImageButton bup;
	private ImageButton bdown;
	private ImageButton bzoomIn;
	private ImageButton bzoomOut;
	private ImageButton bquitVideo;
	private String ptzActive;
	private AlertDialog mypd;
	private String mURL;
	private String name;
	private boolean isshowptz;
	private String code;
	private boolean issending;
	private Handler mainhandler;
	private Handler handler;
	private String playuri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playerview1);
		bup = (ImageButton) findViewById(R.id.up1);
		// Alpha 50 out of 255 leaves the direction buttons mostly see-through over the video.
		bup.getBackground().setAlpha(50);
		btalk = (ImageButton) findViewById(R.id.talk1);
		bquitVideo = (ImageButton) findViewById(R.id.quit_video1);
		bquitVideo.setImageResource(android.R.drawable.btn_dialog);
		bleft = (ImageButton) findViewById(R.id.left1);
		bleft.getBackground().setAlpha(50);
		bright = (ImageButton) findViewById(R.id.right1);
		bright.getBackground().setAlpha(50);
		bdown = (ImageButton) findViewById(R.id.down1);
		bdown.getBackground().setAlpha(50);
		bzoomOut = (ImageButton) findViewById(R.id.zoom_out1);
		bzoomIn = (ImageButton) findViewById(R.id.zoom_in1);
		pTZlayout = (TableLayout) findViewById(R.id.PTZlayout);
		issending = false;
		isshowptz = false;
		mainhandler = new Handler() {
			public void handleMessage(Message msg) {
			}
		};
		// Message 1 hides the PTZ panel. Message 2 carries an Integer percent in obj from
		// checkpersent; for example, 37 sets the bar to 37 of 100 and the text to "37%".
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// 隐藏云台面板
					pTZlayout.setVisibility(android.view.View.INVISIBLE);
					isshowptz = false;
					break;
				case 2:// 进度改变
					int proress = (Integer) msg.obj;
					pbMypb.setProgress(proress);
					tvPersect.setText(proress + "%");
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Extras take priority, and only in that case is mURL read from the application's user
		// info; the other paths leave it as the empty literal.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mURL = ((UserBaseInfo) getApplication()).userInfo.getUrl();
			name = b.getString("name");
			code = b.getString("code");
			playuri = b.getString("playuri");
		} else {
			// With a data URI, its string serves as both the dialog title and the play source.
			Uri u = getIntent().getData();
			if (u != null) {
				mURL = "";
				name = u.toString();
				code = "";
				playuri = u.toString();
			} else {
				mURL = "";
				name = "";
				code = "";
				playuri = "";
			}
		}
		vv = (VideoView) findViewById(R.id.playerview);
		View mypdv = LayoutInflater.from(PlayView1.this).inflate(
				R.layout.myprogressdialog, null);
		tvPersect = (TextView) mypdv.findViewById(R.id.persent);
		pbMypb = (ProgressBar) mypdv.findViewById(R.id.myProgressBar);
		pbMypb.setMax(100);
		// setCancelable(false) stops back from dismissing the dialog, whose showing state is the
		// polling loop's condition; its button stops playback and finishes.
		mypd = new AlertDialog.Builder(this).setTitle(name).setCancelable(false)
				.setView(mypdv)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						vv.stopPlayback();
						finish();
					}
				}).show();
		// Playback starts only once prepared; dismissing the dialog here also lets the polling
		// thread exit.
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				vv.start();
				mypd.dismiss();
			}
		});
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// a completion listener.
				retry();
				return true;
			}
		});
		bup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ptzActive = "上";
			}
		});
		bquitVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				quitdialog();
			}
		});

		btalk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		bleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ptzActive = "左";
			}
		});
		bright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ptzActive = "右";
			}
		});
		bzoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ptzActive = "放大";
			}
		});
		bzoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ptzActive = "缩小";
			}
		});
		bdown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ptzActive = "下";
			}
		});
		// Setting the URI begins preparation; polling starts right after, while the dialog is
		// still showing.
		vv.setVideoURI(Uri.parse(playuri));
		checkpersent();
	}

	/**
	 * Loops while the dialog is shown, reading the buffer percentage and posting it every 100 ms.
	 * It exits by itself once the dialog is dismissed, so each new showing needs a fresh call.
	 */
	private void checkpersent() {
		Thread t = new Thread() {
			public void run() {
				while (mypd.isShowing()) {
					try {
						Message m = new Message();
						m.what = 2;
						// Autoboxed to Integer, which the handler casts back.
						m.obj = vv.getBufferPercentage();
						handler.sendMessage(m);
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Dismissing the progress dialog first also ends any polling thread before the alert offers
	 * retry or cancel.
	 */
	protected void retry() {
		mypd.dismiss();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.cantopenurl);
		alert.setTitle(R.string.alert);
		alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reloading is gated on mURL, not playuri. After a launch by data URI, mURL is the
				// empty literal, so Retry only closes the alert. Otherwise the dialog is shown
				// again and polling restarts, because the earlier thread ended on dismissal.
				if (mURL != null && mURL != "") {
					vv.setVideoURI(Uri.parse(playuri));
					mypd.show();
					checkpersent();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		alert.show();
	}

	@Override
	protected void onDestroy() {
		// A closed dialog also ends the polling thread of checkpersent.
		mypd.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Confirm stops playback before finishing; cancel only closes the dialog.
	 */
	protected void quitdialog() {
		AlertDialog.Builder eq = new AlertDialog.Builder(this);
		eq.setMessage(R.string.quitanswer);
		eq.setTitle(R.string.alert);
		eq.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				vv.stopPlayback();
				dialog.dismiss();
				finish();
			}
		});
		eq.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		eq.create().show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key repeats are skipped so holding back opens only one quit dialog; finishing is left to
		// that dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			quitdialog();
		}
		return false;
	}

	private void sendPTZ(long pmd, long par) {
	}
}
