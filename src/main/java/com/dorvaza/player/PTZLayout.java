/*
 * A panel of six buttons that drive pan, tilt and zoom through a shared BaseSDKCaller. Pressing a
 * button starts a command and releasing it stops the same command. A fling starts one direction
 * and schedules its stop 1500 ms later through the handler. Every command is written into the
 * caller's ptzcmd and param fields and then run by a new SDKRuner, so setCaller must be called
 * before any touch or fling.
 */
package com.dorvaza.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dorvaza.network.BaseSDKCaller;
import com.dorvaza.network.SDKRuner;
import com.dorvaza.pem.R;

import dorvaza.pem.sdk.PEMSDK;

public class PTZLayout extends LinearLayout implements
		GestureDetector.OnGestureListener {

	private BaseSDKCaller caller;
	/**
	 * Offset added to a command's int value to form the what of its delayed stop message; the
	 * handler reverses it by comparing against arg1.
	 */
	public static final int Flingstop = 1001;
	/**
	 * Fling stops are posted with what = command + Flingstop and arg1 = command. A message whose
	 * what does not equal arg1 + Flingstop is ignored, including any that SDKRuner posts here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == msg.arg1 + Flingstop) {
				if (msg.obj instanceof PEMSDK.PTZCommand) {
					stopPTZ((PEMSDK.PTZCommand) msg.obj);
				}
			}
		}
	};
	private ImageButton bup;
	private ImageButton bleft;
	private ImageButton bright;
	private ImageButton bdown;
	private ImageButton bzoomOut;
	private ImageButton bzoomIn;

	public PTZLayout(Context context) {
		this(context, null);
	}

	public PTZLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.ptzlayout, this, true);
		bup = (ImageButton) findViewById(R.id.p_up);
		bleft = (ImageButton) findViewById(R.id.p_left);
		bright = (ImageButton) findViewById(R.id.p_right);
		bdown = (ImageButton) findViewById(R.id.p_down);
		bzoomOut = (ImageButton) findViewById(R.id.p_out);
		bzoomIn = (ImageButton) findViewById(R.id.p_in);
		// Each listener returns true so the button receives the whole touch sequence, including
		// the ACTION_UP that stops the command.
		bup.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sendPTZ(PEMSDK.PTZCommand.CMD_UP, v, event);
				return true;
			}
		});
		bdown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sendPTZ(PEMSDK.PTZCommand.CMD_DOWN, v, event);
				return true;
			}
		});
		bleft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sendPTZ(PEMSDK.PTZCommand.CMD_LEFT, v, event);
				return true;
			}
		});
		bright.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sendPTZ(PEMSDK.PTZCommand.CMD_RIGHT, v, event);
				return true;
			}
		});
		bzoomIn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sendPTZ(PEMSDK.PTZCommand.PARAM_DEFAULT_ZOOM_IN, v, event);
				return true;
			}
		});
		bzoomOut.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sendPTZ(PEMSDK.PTZCommand.PARAM_DEFAULT_ZOOM_OUT, v, event);
				return true;
			}
		});
	}

	public void setCaller(BaseSDKCaller caller) {
		this.caller = caller;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The larger velocity component picks the axis, and equal magnitudes go horizontal. A zero
		// component on the chosen axis sends nothing. A rightward swipe (positive X) sends
		// CMD_LEFT, and a downward swipe (positive Y) sends CMD_UP.
		float x = Math.abs(velocityX);
		float y = Math.abs(velocityY);
		if (x >= y) {
			if (velocityX > 0)
				sendFlingPTZ(PEMSDK.PTZCommand.CMD_LEFT);// left
			else if (velocityX < 0)
				sendFlingPTZ(PEMSDK.PTZCommand.CMD_RIGHT);// right
		} else {
			if (velocityY > 0)
				sendFlingPTZ(PEMSDK.PTZCommand.CMD_UP);// up
			else if (velocityY < 0)
				sendFlingPTZ(PEMSDK.PTZCommand.CMD_DOWN);// down
		}
		return true;
	}

	/**
	 * Pending stops for this command are removed first, so repeated flings in one direction keep
	 * it moving, and only the stop from the last fling fires, 1500 ms after it.
	 */
	private void sendFlingPTZ(PEMSDK.PTZCommand ptzcmd) {
		startPTZ(ptzcmd);
		handler.removeMessages(ptzcmd.toInt() + Flingstop);
		Message m = handler.obtainMessage(ptzcmd.toInt() + Flingstop,
				ptzcmd.toInt(), 0);
		// The handler reads the command back from obj to know what to stop.
		m.obj = ptzcmd;
		handler.sendMessageDelayed(m, 1500);
	}

	/**
	 * Only ACTION_DOWN and ACTION_UP (or a cancelled touch) send commands; other actions are
	 * ignored.
	 */
	private void sendPTZ(PEMSDK.PTZCommand code, View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			startPTZ(code);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setPressed(false);
			stopPTZ(code);
			break;
		}
	}

	/**
	 * Zoom buttons are sent as CMD_ZOOM, with the zoom value as param; directions are sent as
	 * themselves with the default speed.
	 */
	private void startPTZ(PEMSDK.PTZCommand code) {
		if (code == PEMSDK.PTZCommand.PARAM_DEFAULT_ZOOM_IN) {
			caller.ptzcmd = PEMSDK.PTZCommand.CMD_ZOOM;
			caller.param = PEMSDK.PTZCommand.PARAM_DEFAULT_ZOOM_IN.toInt();
		} else if (code == PEMSDK.PTZCommand.PARAM_DEFAULT_ZOOM_OUT) {
			caller.ptzcmd = PEMSDK.PTZCommand.CMD_ZOOM;
			caller.param = PEMSDK.PTZCommand.PARAM_DEFAULT_ZOOM_OUT.toInt();
		} else {
			caller.ptzcmd = code;
			caller.param = PEMSDK.PTZCommand.PARAM_DEFAULT_SPEED.toInt();
		}
		// A new runner is made for each command and given the shared caller, so the fields set
		// just above must be in place before execute.
		SDKRuner runer = new SDKRuner(handler, caller);
		runer.execute(BaseSDKCaller.PTZCtorl);
	}

	/**
	 * Uses the same command mapping as startPTZ but always sends PARAM_DEFAULT_STOP, so a stop
	 * must name the command that was started.
	 */
	private void stopPTZ(PEMSDK.PTZCommand code) {
		if (code == PEMSDK.PTZCommand.PARAM_DEFAULT_ZOOM_IN) {
			caller.ptzcmd = PEMSDK.PTZCommand.CMD_ZOOM;
		} else if (code == PEMSDK.PTZCommand.PARAM_DEFAULT_ZOOM_OUT) {
			caller.ptzcmd = PEMSDK.PTZCommand.CMD_ZOOM;
		} else {
			caller.ptzcmd = code;
		}
		caller.param = PEMSDK.PTZCommand.PARAM_DEFAULT_STOP.toInt();
		SDKRuner runer = new SDKRuner(handler, caller);
		runer.execute(BaseSDKCaller.PTZCtorl);
	}

	/**
	 * Sends CMD_VIEW with pp passed through unchecked as its parameter.
	 */
	public void prePlaceView(int pp) {
		caller.ptzcmd = PEMSDK.PTZCommand.CMD_VIEW;
		caller.param = pp;
		SDKRuner runer = new SDKRuner(handler, caller);
		runer.execute(BaseSDKCaller.PTZCtorl);
	}
}
