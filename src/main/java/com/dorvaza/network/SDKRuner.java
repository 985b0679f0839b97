/*
 * Runs one BaseSDKCaller command, picked by the integer id given to execute, on an AsyncTask
 * worker thread and returns the caller's last error code. Back on the UI thread, a nonzero code
 * re-runs the same command in a new runner and counts the attempt on the caller until MaxReConnect
 * is reached. Otherwise the counter is reset and the handler gets a message with the command id as
 * what and the code as arg1.
 */
package com.dorvaza.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

public class SDKRuner extends AsyncTask<Integer, Integer, Integer> {
    private BaseSDKCaller caller;
    private Handler handler;
    private int mID;

    public SDKRuner(Handler handler, BaseSDKCaller caller) {
        this.handler = handler;
        this.caller = caller;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // Kept so onPostExecute knows which command to retry or report. An id that matches no case
        // runs nothing but still reports getLastError.
        mID = params[0].intValue();
        switch (mID) {
            case BaseSDKCaller.init:
                caller.init();
                break;
            case BaseSDKCaller.login:
                caller.login();
                break;
            case BaseSDKCaller.logout:
                caller.logout();
                break;
            case BaseSDKCaller.play:
                caller.play();
                break;
            case BaseSDKCaller.stop:
                caller.stop();
                break;
            case BaseSDKCaller.quit:
                caller.quit();
                break;
            case BaseSDKCaller.getspeed:
                caller.getLastNetSpeed();
                break;
            case BaseSDKCaller.PTZCtorl:
                caller.ptzCtorl();
                break;
            case BaseSDKCaller.getcfg:
                caller.getCfg();
                break;
            case BaseSDKCaller.shift:
                caller.shift();
                break;
            case BaseSDKCaller.recordStart:
                caller.recordStart();
                break;
            case BaseSDKCaller.recordStop:
                caller.recordStop();
                break;
            default:
                break;
        }

        // Values returned by getLastNetSpeed and getCfg are dropped here; only the error code
        // travels on.
        return caller.getLastError();
    }


    @Override
    protected void onPostExecute(Integer result) {
        // retry failed commands (except play) up to two times
        if (result != 0 && caller.getReConnect() < BaseSDKCaller.MaxReConnect && mID != BaseSDKCaller.play) {
            caller.setReConnect(caller.getReConnect() + 1);
            Log.d("sdkRunner", "redo: " + mID + ",count:" + caller.getReConnect());
            // An AsyncTask instance can execute only once, so each retry needs a new runner.
            SDKRuner runner = new SDKRuner(handler, caller);
            runner.execute(mID);
        } else {
            caller.setReConnect(0);
            handler.obtainMessage(mID, result.intValue(), 0).sendToTarget();
        }

    }
}
