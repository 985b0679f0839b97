/*
 * Plays local files through the inherited mPemsdk. init and quit map to the SDK's init and
 * release, and play and stop map to starting and stopping file playback. The network-only
 * operations do nothing or return 0 or null.
 */
package com.dorvaza.network;

import com.dorvaza.pem.UserBaseInfo;

public class FileSDkCaller extends BaseSDKCaller {

	public FileSDkCaller() {
		super();
	}

	public FileSDkCaller(UserBaseInfo userBaseInfo) {
		super(userBaseInfo);
	}

	@Override
	public void init() {
		mPemsdk.init();
	}

	@Override
	public void login() {

	}

	@Override
	public void logout() {

	}

	@Override
	public void quit() {
		mPemsdk.release();
	}

	@Override
	public void play() {
		startPlayFile();
	}

	@Override
	public void stop() {
		stopPlayFile();
	}

	@Override
	public void shift() {

	}

	@Override
	public void ptzCtorl() {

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

	/**
	 * Plays the channel named by chaname, with audio when isAudio is set.
	 */
	@Override
	public void startPlayFile() {
		mPemsdk.startPlayFile(chaname, isAudio);
	}

	@Override
	public void stopPlayFile() {
		mPemsdk.stopPlayFile();
		
	}

}
