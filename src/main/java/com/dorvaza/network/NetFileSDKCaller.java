/*
 * Plays a network file. play asks the server for a file-type real link through the user's
 * NetOperationLoader, parses the returned output as a Uri and hands it to a MediaPlayer drawing on
 * the holder given to setDisplay. setDisplay must run before play: without a holder, playVideo
 * returns silently, and the error dialog needs mContext. Preparation is asynchronous, so playback
 * starts in the prepared listener, which then notifies the inherited mPreparedListener. stop and
 * shift tear the player down; the other SDK operations are empty.
 */
package com.dorvaza.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dorvaza.entity.DirInfo;
import com.dorvaza.entity.RealLinkEntity;
import com.dorvaza.pem.UserBaseInfo;

import java.io.IOException;

public class NetFileSDKCaller extends BaseSDKCaller {
	private Context mContext;
	private String TAG;
	private SurfaceHolder mSurfaceHolder;
	private Uri mUri;
	private MediaPlayer mMediaPlayer;
	public NetFileSDKCaller() {
		super();
	}
	/**
	 * Also sets the log tag to the package name; TAG and mContext both stay null until this is
	 * called.
	 */
	public void setDisplay(Context context, SurfaceHolder holder){
		mContext=context;
		TAG = mContext.getPackageName();
		mSurfaceHolder=holder;
	}
	public NetFileSDKCaller(UserBaseInfo userBaseInfo) {
		mUserBaseInfo = userBaseInfo;
	}

	@Override
	public void init() {

	}

	@Override
	public void login() {

	}

	@Override
	public void logout() {

	}

	@Override
	public void quit() {

	}

	@Override
	public void play() {
		// A nonzero errno from the link request goes to the inherited error listener unchanged,
		// and no player is created.
		RealLinkEntity rEntity = new RealLinkEntity(this.id);
		rEntity.type = DirInfo.TYPE_File;
		rEntity.getContent(mUserBaseInfo.mNetOperationLoader);
		if(rEntity.errno==0){
			mUri=Uri.parse(rEntity.output);
		    playVideo();
		}else{
			mErrorListener.onError(null, rEntity.errno, null);
		}
	}
	 /**
	  * Keeps the surface buffer at the video's size; a width or height of 0 means the size is not
	  * known yet, so the surface is left as it is.
	  */
	 MediaPlayer.OnVideoSizeChangedListener mMSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
         public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        	 mVideoWidth = mp.getVideoWidth();
             mVideoHeight = mp.getVideoHeight();
             if (mVideoWidth != 0 && mVideoHeight != 0) {
             	mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
             }
         }
     };
     /**
      * Resets and then releases the player, and drops the reference so later calls see null and do
      * nothing.
      */
     private void release(){
    	 if(mMediaPlayer!=null){
         	mMediaPlayer.reset();
         	mMediaPlayer.release();
         	mMediaPlayer=null;
         	}
     }
     /**
      * Runs once prepareAsync finishes. Playback has to start here because preparation is
      * asynchronous; the outer listener then gets a null player.
      */
     MediaPlayer.OnPreparedListener mMPreparedListener = new MediaPlayer.OnPreparedListener(){
 		@Override
 		public void onPrepared(MediaPlayer mp) {
         	mVideoWidth = mp.getVideoWidth();
             mVideoHeight = mp.getVideoHeight();
             if (mVideoWidth != 0 && mVideoHeight != 0) {
             	mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
             }
             mMediaPlayer.start();
             mPreparedListener.onPrepared(null);
 		}
 	};
 	   /**
 	    * Starts playback again whenever a buffering update arrives while the player is not
 	    * playing.
 	    */
 	   private MediaPlayer.OnBufferingUpdateListener mMBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener(){
 		@Override
 		public void onBufferingUpdate(MediaPlayer mp, int percent) {
 			if(!mMediaPlayer.isPlaying())
 				mMediaPlayer.start();
 		}
 		
 	};
     /**
      * Logs both codes and shows a modal dialog using the platform's video error strings. The
      * progressive-playback error gets its own message; every other error gets the generic one.
      * Returning true marks the error as handled, so the completion listener is not called as
      * well.
      */
     private MediaPlayer.OnErrorListener mMErrorListener = new MediaPlayer.OnErrorListener(){
 		@Override
 		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
 			 Log.d(TAG, "Error: " + framework_err + "," + impl_err);
 			 int messageId;
             if (framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                 messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
             } else {
                 messageId = android.R.string.VideoView_error_text_unknown;
             }
 
             new AlertDialog.Builder(mContext)
                     .setTitle(android.R.string.VideoView_error_title)
                     .setMessage(messageId)
                     .setPositiveButton(android.R.string.VideoView_error_button,
                             new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                 }
                             })
                     .setCancelable(false)
                     .show();
 			return true;
 		}
 		
 	};
/**
 * Releases any earlier player first, so only one exists at a time. The listeners are attached
 * before setDataSource and prepareAsync so that no callback is missed. A failure to open the
 * source goes down the same error path as a playback error, with MEDIA_ERROR_UNKNOWN.
 */
private void playVideo(){
	if (mUri == null || mSurfaceHolder == null) {
        // not ready for playback yet
        return;
    }
    release();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mMPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mMSizeChangedListener);
            mMediaPlayer.setOnErrorListener(mMErrorListener);
            mMediaPlayer.setDataSource(mContext, mUri);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
        } catch (IOException ex) {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            mMErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            mMErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
}
	@Override
	public void stop() {
		// No player before the first play or after a failed one.
		if(mMediaPlayer!=null)
			mMediaPlayer.stop();
		release();
	}

	@Override
	public void shift() {
		// Restarts the current id: the player is torn down here, and playback is run again through
		// SDKRuner.
		stop();
		// Runs on SDKRuner's worker thread, which has no Looper of its own.
		Handler handler=new Handler(Looper.getMainLooper());
		SDKRuner r=new SDKRuner(handler, NetFileSDKCaller.this);
		r.execute(play);
	}

	@Override
	public int getLastNetSpeed() {
		return 0;
	}

	@Override
	public byte[] getCfg() {
		return null;
	}

	@Override
	public void recordStart() {

	}

	@Override
	public void recordStop() {

	}

	@Override
	public void startPlayFile() {

	}

	@Override
	public void stopPlayFile() {

	}

	@Override
	public void ptzCtorl() {

	}
	/**
	 * The video size fields are written by the prepared and size-change listeners; this class
	 * never writes mSurfaceWidth or mSurfaceHeight.
	 */
	protected int mSurfaceWidth;
    protected int mSurfaceHeight;
    protected int mVideoWidth,mVideoHeight;
	protected SurfaceHolder getHolder() {
        return mSurfaceHolder;
    }
	@Override
	public int getLastError() {
		return 0;
	}
	
}
