/*
 * Full-screen Android player screen that gets what to play either from a URL in the launching
 * intent or from the application's shared play list, then drives one BaseSDKCaller to play, stop,
 * record and switch channels. Playback waits for the surface: surfaceCreated calls prePlay, which
 * fits the controls and the caller fields to the current channel, and then an SDKRuner runs the
 * play command. The field index into playList.childCha is the shared cursor that prePlay, flings,
 * favourites and recording all read. isplayed gates stopping, recording, frame drawing and the
 * net-speed polling thread. A ChannelSwitcher thread stops and restarts the caller after each
 * switch.
 */
package com.dorvaza.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaza.contentframe.PEMHelper;
import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.network.BaseSDKCaller;
import com.dorvaza.network.FileSDkCaller;
import com.dorvaza.network.NetFileSDKCaller;
import com.dorvaza.network.PEMUrl;
import com.dorvaza.network.SDKRuner;
import com.dorvaza.network.SingleSDKCaller;
import com.dorvaza.network.StateCode;
import com.dorvaza.network.UrlSDkCaller;
import com.dorvaza.pem.R;
import com.dorvaza.pem.UserBaseInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Stack;

import dorvaza.pem.sdk.PEMSDK;

/**
 * Listens to the surface, to gestures and to the SDK's size, frame, error, completion and prepared
 * events. Error, prepared and size events reach the loading views by posting messages to the
 * handler.
 */
public class PEMPlayView extends Activity implements SurfaceHolder.Callback,
		PEMSDK.OnVideoSizeChangedListener,PEMSDK.OnFrameUpdateListener,
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,PEMSDK.OnErrorListener,PEMSDK.OnCompletionListener,PEMSDK.OnPreparedListener{

	/**
	 * Handler message codes, all negative; the same handler also gets the BaseSDKCaller.play reply
	 * from SDKRuner.
	 */
	public static final int SDKStoped = -1003;
	public static final int SetNetSpeed = -1002;
	public static final int DisLoading = -1001;
	public static final int SDKLineBreak=-1004;
	public static final int ControlDismiss = -1005;
	/**
	 * Set when play is issued or a frame size is reported; cleared by stop, by switchChannel and
	 * by a failed play reply.
	 */
	protected boolean isplayed=false;
	private Button back;
	private ImageButton recorde;
	private TextView netspeed;
	private ImageButton ptz;
	private ImageButton ptzfav;
	private TextView title;
	private ImageButton pp;
	private ImageButton cap;
	private ImageButton fullscreen;
	private PTZLayout ptzlayout;
    private DirInfo playList;
    private PEMSurfaceLayout pemSurface;
    private UserBaseInfo baseInfo;
    /**
     * One decimal place for the KB/S readout.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * Position in playList.childCha of the channel now on screen.
     */
    private int index;
    private RelativeLayout loadc;
    private TextView loadtext;
    private LinearLayout contorller;
    private BaseSDKCaller caller;
    private GestureDetector mGestureDetector;
    private NetSpeedGeter nsg;
    private ChannelSwitcher switcher;
    /**
     * Mirrors whether the current channel is a favourite; prePlay sets it only for the fallback
     * caller type, and the star button toggles it.
     */
    private boolean isfav=false;
    /**
     * While true, switchChannel does nothing and onPause stops the recording before stopping
     * playback.
     */
    protected boolean isRecorde;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            // A play reply with a non-zero arg1 shows the translated code and closes the player.
            case BaseSDKCaller.play:
            	if(msg.arg1!=0){
            		isplayed=false;
            		Toast.makeText(PEMPlayView.this, StateCode.translate(msg.arg1), Toast.LENGTH_SHORT).show();
            		finish();
            	}
				break;
			case SDKStoped:
				// The error text goes into the loading overlay only while that overlay is still
				// visible; the toast is always shown.
				String err = StateCode.translate(msg.arg1);
				if (loadc.isShown()) {
					loadtext.setText(err);
				}
				Toast.makeText(PEMPlayView.this,err, Toast.LENGTH_SHORT).show();
				break;
			case SetNetSpeed:
				// Example: arg1 = 2560 bytes gives 2560/1024 = 2.5 and shows "2.5KB/S"; the float
				// cast keeps the fraction that integer division would drop.
				netspeed.setText(decimalFormat.format((float)msg.arg1/1024)+"KB/S");
				break;
			case ControlDismiss:
				contorller.setVisibility(View.INVISIBLE);
				break;
			case DisLoading:
				loadc.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w=getWindow();
		// requestFeature must run before setContentView, or the window throws.
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		w.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pemplayerview);
		initUI();
		Uri url= getIntent().getData();
		baseInfo=(UserBaseInfo)getApplication();
		// A launching URL becomes a one-entry play list, so the rest of the screen treats both
		// launch paths alike.
		if(url!=null){
			PEMUrl u = PEMUrl.Decode(url.toString());
			if(u==null){
				Toast.makeText(PEMPlayView.this, "播放地址解析失败", Toast.LENGTH_SHORT).show();
				this.finish();
				return ;
			}
			//这里传入的数据解析为简单播放数据
			ArrayList<ChaInfo> cl=new ArrayList<ChaInfo>();
			ChaInfo ci=new ChaInfo();
			ci.phy=u.channel;
			ci.name=u.params.get("title");
			ci.audio=PEMHelper.getBoolean(u.params.get("audio"));
			ci.ptz=PEMHelper.getBoolean(u.params.get("ptz"));
			cl.add(ci);
			DirInfo di=new DirInfo();
			// A null list name makes prePlay build the title from the channel name alone.
			di.name=null;
			di.childCha=cl;
			di.phy=u.devname;
			playList=di;
			index = 0;
			// The URL supplies credentials and address directly, instead of the caller type chosen
			// from application state.
			caller=new UrlSDkCaller(baseInfo);
			caller.username=u.username;
			caller.password=u.password;
			caller.port=u.port;
			caller.ip=u.ip;
		}else{
			// Without a URL, the list, position and caller type come from the application object.
			playList = baseInfo.playList;
			index = baseInfo.index;
			caller=BaseSDKCaller.getCallerInstance(baseInfo.getPlayCaller(), baseInfo);
			if(caller instanceof NetFileSDKCaller){
				NetFileSDKCaller nfsCaller=(NetFileSDKCaller) caller;
				// This caller draws into the surface holder itself, so the holder type is set
				// before it is handed over.
				pemSurface.getHolder().setType(
						SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				nfsCaller.setDisplay(this, pemSurface.getHolder());
			}
		}
		// Only listeners are wired here; play starts later, in surfaceCreated.
		ptzlayout.setCaller(caller);
		pemSurface.setCallback(this);
        mGestureDetector = new GestureDetector(this, this);
        mGestureDetector.setOnDoubleTapListener(this);
        caller.setOnErrorListener(this);
        caller.setOnFrameUpdateListener(this);
        caller.setOnVideoSizeChangedListener(this);
        caller.setOnCompletionListener(this);
        caller.setOnPreparedListener(this);
	}

	private void initUI() {
		back = (Button) findViewById(R.id.c_back);
		netspeed = (TextView) findViewById(R.id.c_netspeed);
		pp = (ImageButton) findViewById(R.id.c_pp);
		fullscreen = (ImageButton) findViewById(R.id.c_fullscreen);
		title = (TextView) findViewById(R.id.c_title);
		cap=(ImageButton)findViewById(R.id.c_cap);
		ptz = (ImageButton) findViewById(R.id.c_ptz);
		loadc=(RelativeLayout)findViewById(R.id.c_loading);
		recorde=(ImageButton)findViewById(R.id.c_recorde);
		ptzlayout=(PTZLayout)findViewById(R.id.pemptz);
		ptzlayout.setVisibility(View.INVISIBLE);
		contorller=(LinearLayout)findViewById(R.id.pemcontrol);
		pemSurface=(PEMSurfaceLayout)findViewById(R.id.pemsurface);
		ptzfav=(ImageButton)findViewById(R.id.ptzfav);
		loadtext =(TextView)findViewById(R.id.c_loadingtext);
		ptzfav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The favourite entry is keyed by the current channel's id.
				if(isfav){
					baseInfo.removeFavourite(playList.childCha.get(index).id);
					isfav=false;
					ptzfav.setImageResource(R.drawable.scf);
				}else{
					baseInfo.addToFavourite(playList.childCha.get(index));
					isfav=true;
					ptzfav.setImageResource(R.drawable.scf2);
				}
			}
		});
		fullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon follows the state that switchFullScreen returns.
				if(pemSurface.switchFullScreen()){
					fullscreen.setImageResource(R.drawable.toreal);
				}else{
					fullscreen.setImageResource(R.drawable.tofull);
				}
			}
		});
		pp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ptzlayout.prePlaceView(playList.childCha.get(index).preset);
			}
		});
		cap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new capture is skipped while one is still running.
				if(!pemSurface.isCaptruing()){
					pemSurface.capture();
				}
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the caller before finishing; the later onPause stop then does nothing
				// because isplayed is already false.
				stop();
				PEMPlayView.this.finish();
			}
		});
		ptz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The PTZ panel's visibility also decides where onFling sends a swipe.
				if (ptzlayout.isShown()) {
					ptz.setImageResource(R.drawable.ytselector);
					ptzlayout.setVisibility(View.INVISIBLE);
				} else {
					ptz.setImageResource(R.drawable.yt2);
					ptzlayout.setVisibility(View.VISIBLE);
				}
			}
		});
		recorde.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recording toggles only while a stream is playing.
				if(isplayed){
					if(isRecorde){
						recordStop();
					}else{
						recordStart();
					}
				}
			}
		});
	}
	
	/**
	 * Starts recording to "<external storage>/PEM/<channel name>_<yyyyMMddkkmmss>.rcf" and takes a
	 * snapshot under the same base path. isRecorde is set without waiting for the command's reply.
	 */
	private void recordStart(){
		recorde.setImageResource(R.drawable.recorde2);
		Calendar calendar = Calendar.getInstance();
		String format="yyyyMMddkkmmss";
		String basefilepath;
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getAbsolutePath() + "/PEM/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The channel name passes through recordFileName, so any directory parts in it cannot move
		// the file out of PEM.
		basefilepath=dir.getAbsolutePath() + "/" + recordFileName(playList.childCha.get(index).name)+"_"+DateFormat.format(format, calendar);
		String filepath=basefilepath+".rcf";
		caller.filepath=filepath;
		SDKRuner runer=new SDKRuner(handler, caller);
		runer.execute(BaseSDKCaller.recordStart);
		pemSurface.capture(basefilepath);
		isRecorde=true;
		Toast.makeText(PEMPlayView.this, "录像保存在"+filepath, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Keeps only the last path segment: "a/b" gives "b", and a null name gives "null" through
	 * String.valueOf.
	 */
	private static String recordFileName(String name){
		return new File(String.valueOf(name)).getName();
	}
	
	private void recordStop(){
		recorde.setImageResource(R.drawable.recorde);
		SDKRuner runer=new SDKRuner(handler, caller);
		runer.execute(BaseSDKCaller.recordStop);
		isRecorde=false;
	}

	@Override
	protected void onPause() {
		// Recording stops first, while the caller is still playing. Then playback stops, and the
		// switcher thread ends and is dropped so a later switch builds a new one.
		if(isRecorde){
			recordStop();
		}
		stop();
		if(switcher!=null){
			switcher.stop();
			switcher=null;
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Releases the caller once; onPause has only stopped it.
		if(caller!=null){
			caller.quit();
		}
		super.onDestroy();
	}

	public void stop(){
		// The isplayed guard means repeated calls, for example back followed by onPause, stop the
		// caller only once.
		if(isplayed){
			caller.stop();
			isplayed=false;
		}
	}
	/**
	 * Builds a retry/cancel dialog. Retry reloads the current index through switchChannel, and
	 * cancel closes the player.
	 */
	private void showErrorDialog(int errorCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PEMPlayView.this);
		builder.setTitle(R.string.alert);
		builder.setPositiveButton(R.string.retry,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switchChannel(index);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		AlertDialog mErrorDialog = builder.create();
		mErrorDialog.setMessage(StateCode.translate(errorCode));
		if (!mErrorDialog.isShowing()) {
			mErrorDialog.show();
		}
	}

	/**
	 * Reuses one poller. The running flag keeps a second thread from starting while the first
	 * still loops.
	 */
	private void startNetSpeedGeter() {
		if (nsg == null) {
			nsg = new NetSpeedGeter();
		}
		if (!nsg.running) {
			Thread t = new Thread(nsg);
			t.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// Plays only if nothing is playing yet. The controls hide 2000 ms after play is issued.
		if (!isplayed) {
			if(prePlay()){
				SDKRuner runer=new SDKRuner(handler, caller);
				runer.execute(BaseSDKCaller.play);
				isplayed=true;
				handler.sendEmptyMessageDelayed(ControlDismiss, 2000);
			}
		}
	}

	/**
	 * Returns false for a disabled channel after hiding its controls. Otherwise it loads the
	 * channel into the caller's fields and shows or hides each control by caller type, preset, PTZ
	 * support and test mode.
	 */
	private boolean prePlay() {
		boolean playable;
		ChaInfo ci=playList.childCha.get(index);
		if(!ci.isEnable()){
			title.setText(playList.name+"/"+ci.name);
			ptz.setVisibility(View.GONE);
			cap.setVisibility(View.GONE);
			recorde.setVisibility(View.GONE);
			fullscreen.setVisibility(View.GONE);
			pp.setVisibility(View.GONE);
			loadtext.setText(playList.name+"/"+ci.name+"不可用");
			playable=false;
		}else{
			loadtext.setText(R.string.loading);
			cap.setVisibility(View.VISIBLE);
			recorde.setVisibility(View.VISIBLE);
			fullscreen.setVisibility(View.VISIBLE);
			// Example: list "Home" and channel "Door" give "Home/Door"; a null list name gives
			// "Door"; if both are null the title is hidden.
			if(playList.name==null){
				if(ci.name==null){
					title.setVisibility(View.GONE);
				}else{
					title.setText(ci.name);
				}
			}else{
				if(ci.name==null){
					title.setText(playList.name);
				}else{
					title.setText(playList.name+"/"+ci.name);
				}
			}
			caller.devname=playList.phy;
			// favourite and search lists carry the device name as the prefix of the channel id
			if(playList.id!=null&&(playList.id.equals(UserBaseInfo.FAVOURITE)||playList.id.equals(UserBaseInfo.SEARCH))){
				// Example: id "dev1::ch2" sets devname to "dev1".
				String[] s=ci.id.split("::");
				caller.devname=s[0];
			}
			caller.id=ci.id;
			caller.chaname=ci.phy;
			caller.isAudio=ci.audio;
			// The first caller type that matches decides which controls hide; only the final
			// fallback shows the favourite star.
			if(caller instanceof NetFileSDKCaller){
				ptz.setVisibility(View.GONE);
				recorde.setVisibility(View.GONE);
				netspeed.setVisibility(View.GONE);
				ptzfav.setVisibility(View.GONE);
				cap.setVisibility(View.GONE);
				fullscreen.setVisibility(View.GONE);
			}else if(caller instanceof UrlSDkCaller){
				ptzfav.setVisibility(View.GONE);
			}else if(caller instanceof FileSDkCaller){
				// The local-file caller always plays audio, whatever the channel flag says.
				caller.isAudio=true;
				ptz.setVisibility(View.GONE);
				recorde.setVisibility(View.GONE);
				netspeed.setVisibility(View.GONE);
				ptzfav.setVisibility(View.GONE);
			}else if (caller instanceof SingleSDKCaller){
				ptzfav.setVisibility(View.GONE);
			}else{
				isfav=baseInfo.isFavourite(playList.childCha.get(index).id);
				if(isfav){
					ptzfav.setVisibility(View.VISIBLE);
					ptzfav.setImageResource(R.drawable.scf2);
				}else{
					ptzfav.setVisibility(View.VISIBLE);
					ptzfav.setImageResource(R.drawable.scf);
				}
			}
			// A negative preset means the channel has no preset, so its button is hidden.
			if(ci.preset>=0){
				pp.setVisibility(View.VISIBLE);
			}else{
				pp.setVisibility(View.GONE);
			}
			// Test mode hides PTZ even for channels that support it.
			if(baseInfo.isTest){
				ptz.setVisibility(View.GONE);
			}else{
				if(ci.ptz){
					ptz.setVisibility(View.VISIBLE);
				}else{
					ptz.setVisibility(View.GONE);
				}
			}
			playable=true;
		}
		return playable;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes through the gesture detector, which calls the callbacks
		// below.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// A double tap toggles the control bar.
		if(contorller.isShown()){
			contorller.setVisibility(View.INVISIBLE);
		}else{
			contorller.setVisibility(View.VISIBLE);
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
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
		boolean handled=false;
		// A swipe needs a distance of at least 100 between its two points. With the PTZ panel
		// open, the swipe goes to the panel. Otherwise, with more than one channel, horizontal
		// speed over 100 moves to the next or previous channel, wrapping around. Example: 3
		// channels, index 0, velocityX -150 gives (0-1+3)%3 = 2. A slower swipe still counts as
		// handled.
		if(PEMHelper.getLength(e1.getX(), e1.getY(), e2.getX(), e2.getY())>=100){
			if(ptzlayout.isShown()){
				ptzlayout.onFling(e1, e2, velocityX, velocityY);
				handled=true;
			}else{
				if(playList.childCha.size()>1){
					int p;
					if(velocityX>100){
						p = (index+1)%playList.childCha.size();
						switchChannel(p);

					}else if(velocityX<(-100)){
						p = (index-1+playList.childCha.size())%playList.childCha.size();
						switchChannel(p);
					}
					handled=true;
				}
			}
		}
		return handled;
	}
	private void switchChannel(int p){
		// Switching is refused while recording, so the recording stays tied to one channel.
		if(isRecorde){
			return;
		}
		contorller.setVisibility(View.VISIBLE);
		// Restarts the 2000 ms auto-hide timer, so the bar stays visible after each switch.
		handler.removeMessages(ControlDismiss);
		handler.sendEmptyMessageDelayed(ControlDismiss, 2000);
		loadc.setVisibility(View.VISIBLE);
		index=p;
		// Clearing isplayed stops frame drawing and ends the speed poller's loop until
		// onRectUpdate reports the new stream.
		isplayed=false;
		if(prePlay()){
			// The same caller object is reused. prePlay has rewritten its fields, and the switcher
			// thread stops and replays it.
			if(switcher==null){
				switcher = new ChannelSwitcher();
				switcher.start();
			}
			switcher.switchchannel(caller);
		}else{
			// A disabled channel is only stopped; nothing replays.
			caller.stop();
		}
		// Clears the old picture, except for the caller that draws into the surface itself.
		if(!(caller instanceof NetFileSDKCaller)){
			pemSurface.cleanScreen();
		}
	}
	/**
	 * Background thread that carries out channel switches. Requests pile up on a stack, and only
	 * the newest one still pending is stopped and replayed.
	 */
	class ChannelSwitcher implements Runnable{
		private boolean mIsRun;
		private Stack<BaseSDKCaller> mCallerStack;
		private Thread mThread;
		private Object mLock;
		public ChannelSwitcher() {
			mIsRun=true;
			mCallerStack=new Stack<BaseSDKCaller>();
			mLock=new Object();
		}
		
		@Override
		public void run() {
			while(mIsRun){
				while (!mCallerStack.isEmpty()) {
					BaseSDKCaller c=mCallerStack.pop();
					// Older requests are dropped. Example: three quick flings push three entries;
					// two are popped and skipped, and only the last stops and replays.
					if (!mCallerStack.isEmpty()) {
						continue;
					}
					c.stop();
					// If a new request arrives during stop, play is skipped and the outer loop
					// handles that request instead.
					if (mCallerStack.isEmpty()) {
						c.play();
					}
				}
				synchronized (mLock) {
					try {
						// A request queued since the check above has notified already, so the
						// stack is looked at again under the lock before waiting.
						if (mCallerStack.isEmpty())
							mLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
		public void switchchannel(BaseSDKCaller caller){
			// The push happens before notify, so the woken thread finds the request on the stack.
			mCallerStack.push(caller);
			synchronized (mLock) {
				mLock.notify();
			}
		}
		
		public void start() {
			mThread=new Thread(this);
			mThread.start();
		}
		/**
		 * Clears the loop flag and wakes the thread. The interrupt also ends a wait in progress,
		 * because run returns on InterruptedException.
		 */
		public void stop() {
			mIsRun=false;
			synchronized (mLock) {
				mLock.notify();
			}
			mThread.interrupt();
		}
	}
	
	
	/**
	 *
	 *@param sdk
	 *@param width 
	 *@param height
	 */
	@Override
	public void onRectUpdate(PEMSDK sdk,int width, int height) {
		// The first size report hides the loading overlay through the handler, sizes the surface,
		// marks the stream as playing and starts the speed poller.
		if (loadc.isShown()) {
			handler.obtainMessage(DisLoading).sendToTarget();
		}
		pemSurface.setRect(width, height);
		isplayed = true;
		startNetSpeedGeter();		
	}

	/**
	 * Once a second, while isplayed holds, reads the caller's last net speed. It posts the value
	 * only while the control bar is visible, because that bar holds the readout.
	 */
	private class NetSpeedGeter implements Runnable {
		public boolean running = false;

		@Override
		public void run() {
			running = true;
			try {
				while (isplayed) {
					if (contorller.isShown()) {
						int speed=caller.getLastNetSpeed();
						handler.obtainMessage(SetNetSpeed, speed, 0)
								.sendToTarget();
					}
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			running = false;
		}
	}

	/**
	 *
	 *@param sdk
	 *@param frame
	 */
	@Override
	public void onFrameUpdate(PEMSDK sdk, byte[] frame) {
		// Frames arriving while isplayed is false, such as during a switch, are not drawn.
		if(isplayed){
			pemSurface.updateImage(frame);
		}
	}

	/**
	 *
	 *@param sdk
	 */
	@Override
	public void onPrepared(PEMSDK sdk) {
		Log.d("df","Prepared");
		// Hides the loading overlay through the handler, the same way the first size report does.
		handler.obtainMessage(DisLoading).sendToTarget();
	}

	/**
	 *
	 *@param sdk
	 */
	@Override
	public void onCompletion(PEMSDK sdk) {
	}

	/**
	 *
	 *@param sdk
	 *@see StateCode
	 *@param errorCode 错误码
	 *@param e 异常信息
	 */
	@Override
	public void onError(PEMSDK sdk, int errorCode, Exception e) {
		// Codes -3 and -2 are ignored; every other code goes to the handler as SDKStoped with the
		// code in arg1.
		switch (errorCode) {
		case -3:
		case -2:
			break;
		default:
			handler.obtainMessage(SDKStoped, errorCode, 0).sendToTarget();
			break;
		}
	}
}
