/*
 * Base for callers that drive a PEMSDK instance. It declares the operations subclasses implement
 * and owns the SDK object, the reconnect counter and the listener wiring. The UserBaseInfo
 * constructor creates the SDK, registers the internal listeners, calls init and applies the cache
 * time from PEMPreferences; the no-argument constructor leaves mPemsdk null. Each internal
 * listener forwards SDK events to the matching public listener only if one is set, so listeners
 * can be registered or replaced at any time after construction.
 */
package com.dorvaza.network;

import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.pem.UserBaseInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import dorvaza.pem.sdk.PEMSDK;

public abstract class BaseSDKCaller {
	public static final int MaxReConnect=2;
	
	/**
	 * Operation codes numbered 1 to 14, in the same order as the abstract methods declared below.
	 */
	public static final int init=1;
	public static final int login=2;
	public static final int logout=3;
	public static final int play=4;
	public static final int stop=5;
	public static final int quit=6;
	public static final int getspeed=7;
	public static final int PTZCtorl=8;
	public static final int getcfg=9;
	public static final int shift=10;
	public static final int recordStart=11;
	public static final int recordStop=12;
	public static final int startPlayFile=13;
	public static final int stopPlayFile=14;

	
	
	/**
	 * Connection and channel details for the target device. They are set directly on the instance
	 * because the abstract operations take no parameters.
	 */
	public String devname;
	public String ip;
	public short port;
	public String chaname;
	public String username;
	public String password;
	
	
	public String id;
	public boolean isAudio=false;
	
	public PEMSDK.PTZCommand ptzcmd;
	public int param;
	public String filepath;
	
	
	protected UserBaseInfo mUserBaseInfo;
	protected PEMSDK mPemsdk;
	/**
	 * Per-instance reconnect counter; in this class only the getter and setter touch it.
	 */
	private int mReConnect=0;
	
	public int getReConnect() {
		return mReConnect;
	}
	public void setReConnect(int mReConnect) {
		this.mReConnect = mReConnect;
	}
	
	/**
	 * Builds a caller of the given class through its public constructor that takes UserBaseInfo.
	 * Any reflection failure, such as no such constructor or a constructor that throws, is printed
	 * and returns null.
	 */
	public static BaseSDKCaller getCallerInstance(Class<?> cl,UserBaseInfo info)
	{		
		try {
			Constructor<?> c= cl.getConstructor(UserBaseInfo.class);
			return (BaseSDKCaller) c.newInstance(info);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public BaseSDKCaller(){
	}
	/**
	 * The forwarding listener fields are field initializers, which run before this constructor
	 * body, so the SDK receives non-null listeners here.
	 */
	public BaseSDKCaller(UserBaseInfo info){
		mUserBaseInfo=info;	
		mPemsdk=new PEMSDK();
		mPemsdk.setOnCompletionListener(mCompletionListener);
		mPemsdk.setOnErrorListener(mErrorListener);
		mPemsdk.setOnFrameUpdateListener(mFrameUpdateListener);
		mPemsdk.setOnPreparedListener(mPreparedListener);
		mPemsdk.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
		mPemsdk.init();
		PEMPreferences p=PEMPreferences.getInstence(info);
		mPemsdk.setCacheTime(p.getCacheTime());
	}
	
	public abstract void init();
	public abstract void login();
	public abstract void logout();
	public abstract void play();
	public abstract void stop();
	public abstract void quit();
	public abstract int getLastNetSpeed();
	public abstract void ptzCtorl();
	public abstract byte[] getCfg();
	public abstract void shift();			
	public abstract void recordStart();			
	public abstract void recordStop();		
	public abstract void startPlayFile();
	public abstract void stopPlayFile();
	
	/**
	 * Requires the UserBaseInfo constructor. After the no-argument constructor mPemsdk is null,
	 * and this throws a NullPointerException.
	 */
	public int getLastError() {
		return mPemsdk.getLastError();
	}
	
	private PEMSDK.OnFrameUpdateListener mOnFrameUpdateListener;
	private PEMSDK.OnCompletionListener mOnCompletionListener;
	private PEMSDK.OnErrorListener mOnErrorListener;
	private PEMSDK.OnPreparedListener mOnPreparedListener;
	private PEMSDK.OnVideoSizeChangedListener mOnSizeChangedListener;

	public void setOnFrameUpdateListener(PEMSDK.OnFrameUpdateListener l) {
		mOnFrameUpdateListener = l;
	}
	public void setOnCompletionListener(PEMSDK.OnCompletionListener l) {
		mOnCompletionListener = l;
	}
	public void setOnErrorListener(PEMSDK.OnErrorListener l) {
		mOnErrorListener = l;
	}
	public void setOnPreparedListener(PEMSDK.OnPreparedListener l) {
		mOnPreparedListener = l;
	}
	public void setOnVideoSizeChangedListener(PEMSDK.OnVideoSizeChangedListener l) {
		mOnSizeChangedListener = l;
	}
	
	
	/**
	 * The SDK always keeps these forwarders, while the public listener they call may be null or
	 * replaced later. When it is null, the event is dropped.
	 */
	protected PEMSDK.OnFrameUpdateListener mFrameUpdateListener=new PEMSDK.OnFrameUpdateListener() {
		@Override
		public void onFrameUpdate(PEMSDK pemsdk, byte[] data) {
			if (mOnFrameUpdateListener != null) {
				mOnFrameUpdateListener.onFrameUpdate(pemsdk, data);
			}
	 	}
	};
	
	protected PEMSDK.OnCompletionListener mCompletionListener = new PEMSDK.OnCompletionListener() {
		@Override
		public void onCompletion(PEMSDK pemsdk) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(pemsdk);
			}
		}
	};
	
	protected PEMSDK.OnErrorListener mErrorListener = new PEMSDK.OnErrorListener() {
		@Override
		public void onError(PEMSDK pemsdk, int what, Exception exception) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(pemsdk, what, exception);
			}
	      }
	};
	
	protected PEMSDK.OnPreparedListener mPreparedListener = new PEMSDK.OnPreparedListener() {
		@Override
		public void onPrepared(PEMSDK pemsdk) {
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(pemsdk);
			}
		}
	};
	
	protected PEMSDK.OnVideoSizeChangedListener mVideoSizeChangedListener = new PEMSDK.OnVideoSizeChangedListener() {
		@Override
		public void onRectUpdate(PEMSDK pemsdk, int w, int h) {
			if (mOnSizeChangedListener != null) {
				mOnSizeChangedListener.onRectUpdate(pemsdk, w, h);
			}
		}
	};

}
