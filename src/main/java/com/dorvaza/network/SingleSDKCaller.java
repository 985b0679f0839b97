/*
 * Carries out each BaseSDKCaller command by forwarding it to mPemsdk with the fields already set
 * on the caller, such as devname, chaname, isAudio, ptzcmd, param and filepath. play and getCfg
 * first log in with the stored user info when mPemsdk reports a state below 30. shift restarts
 * playback through a new SDKRuner.
 */
package com.dorvaza.network;

import android.os.Handler;
import android.os.Looper;

import com.dorvaza.pem.UserBaseInfo;

public class SingleSDKCaller extends BaseSDKCaller {
    public byte[] mConfig;

    public SingleSDKCaller(UserBaseInfo userBaseInfo) {
        super(userBaseInfo);
    }

    public SingleSDKCaller() {
    }

    @Override
    public void play() {
        checkLogin();
        mPemsdk.play(devname, chaname, isAudio);
    }

    @Override
    public void stop() {
        mPemsdk.stop();
    }

    @Override
    public void init() {
        mPemsdk.init();
    }

    @Override
    public void login() {
        mPemsdk.login(mUserBaseInfo.userInfo.getIP(), mUserBaseInfo.userInfo.getPort(), mUserBaseInfo.userInfo.getName(),
                mUserBaseInfo.userInfo.getPwd());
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
    public void ptzCtorl() {
        mPemsdk.sendPTZCommand(ptzcmd, param);
    }

    @Override
    public int getLastNetSpeed() {
        return mPemsdk.getNetSpeed();
    }

    @Override
    public byte[] getCfg() {
        checkLogin();
        // Stored because SDKRuner discards the return value, so the configuration has to be read
        // from mConfig afterwards.
        mConfig = mPemsdk.getCfg();
        return mConfig;
    }

    @Override
    public void shift() {
        mPemsdk.stop();
        // Runs on SDKRuner's worker thread, which has no Looper of its own.
        Handler handler = new Handler(Looper.getMainLooper());
        SDKRuner mPlaySDKRuner = new SDKRuner(handler, this);
        // Replays as the play command, which SDKRuner never retries.
        mPlaySDKRuner.execute(play);
    }

    @Override
    public void startPlayFile() {

    }

    @Override
    public void stopPlayFile() {

    }

    @Override
    public void recordStart() {
        mPemsdk.recordStart(filepath);
    }

    @Override
    public void recordStop() {
        mPemsdk.recordStop();
    }

    private void checkLogin() {
        // Any state below 30 triggers a fresh login before the command goes on.
        if (mPemsdk.getState() < 30) {
            login();
        }
    }
}
