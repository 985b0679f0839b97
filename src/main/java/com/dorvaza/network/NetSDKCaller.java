/*
 * Plays a live channel through the inherited mPemsdk. play asks the server for the channel's real
 * link and copies its address, port, device and channel names into the inherited fields, together
 * with the user's credentials. It then logs in and starts playback. stop resets the SDK, and shift
 * restarts playback through SDKRuner.
 */
package com.dorvaza.network;

import android.os.Handler;
import android.os.Looper;

import com.dorvaza.entity.DirInfo;
import com.dorvaza.entity.RealLinkEntity;
import com.dorvaza.pem.UserBaseInfo;
import com.dorvaza.pem.UserLoginInfo;

public class NetSDKCaller extends BaseSDKCaller {

	public NetSDKCaller() {
		super();
	}

	public NetSDKCaller(UserBaseInfo userBaseInfo) {
		super(userBaseInfo);
	}

	@Override
	public void init() {
		mPemsdk.init();
	}

	@Override
	public void login() {
		mPemsdk.login(this.ip, port, username, password);
	}

	@Override
	public void logout() {
		mPemsdk.logout();
	}

	@Override
	public void quit() {
		mPemsdk.release();
	}

	@Override
	public void play() {
		RealLinkEntity rEntity = new RealLinkEntity(this.id);
		rEntity.type = DirInfo.TYPE_CHA;
		rEntity.getContent(mUserBaseInfo.mNetOperationLoader);
		int err=rEntity.errno;
		if(err==0){
			this.ip=rEntity.tcsip;
			// A port that is no port from 0 to 65535 is a parameter error.
			try{
				this.port=UserLoginInfo.toPort(rEntity.tcsport);
			}catch(NumberFormatException e){
				mErrorListener.onError(mPemsdk, -1010, e);
				return;
			}
			UserLoginInfo u=this.mUserBaseInfo.userInfo;
			this.username=u.getName();
			this.password=u.getPwd();
			this.devname=rEntity.devname;
			this.chaname=rEntity.channelname;
			// Login must come before play, because it reads the ip, port, username and password
			// set just above.
			this.login();
			mPemsdk.play(devname, chaname, isAudio);
		}else{
			// Server error codes reach the listener unchanged; -1010 is this class's own code for
			// a bad port.
			mErrorListener.onError(mPemsdk, err, null);
		}
	}

	@Override
	public void stop() {
		// Releasing and then re-initializing leaves the SDK ready for the next login without a
		// logout call.
		mPemsdk.release();
		mPemsdk.init();
	}

	@Override
	public void shift() {
		stop();
		// Runs on SDKRuner's worker thread, which has no Looper of its own.
		Handler handler=new Handler(Looper.getMainLooper());
		SDKRuner r=new SDKRuner(handler, NetSDKCaller.this);
		r.execute(play);
	}

	@Override
	public void ptzCtorl() {
		mPemsdk.sendPTZCommand(ptzcmd, param);
	}

	@Override
	public int getLastNetSpeed() {
		return mPemsdk.getNetSpeed();
	}

	@Override
	public byte[] getCfg() {
		return null;
	}
	@Override
	public void recordStart() {
		mPemsdk.recordStart(filepath);
		
	}

	@Override
	public void recordStop() {
		mPemsdk.recordStop();
	}
	@Override
	public void startPlayFile() {
		
	}

	@Override
	public void stopPlayFile() {
		
	}
}
