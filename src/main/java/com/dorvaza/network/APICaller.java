/*
 * Fetches an entity's content through the loader on a background thread, then hands the Message to
 * its target on the main thread. msg.obj must be an AbstractBaseEntity. An entity that needs a
 * cookie is skipped when the loader has none.
 */
package com.dorvaza.network;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.dorvaza.entity.AbstractBaseEntity;

public class APICaller extends AsyncTask<Message, Integer, Message> {	
	private NetOperationLoader loader;
	private int mReConnect;
	private Message msg;
	private static final int NOTSEND=100;
	public APICaller(NetOperationLoader v)
	{
		this(v,0);
	}
	public APICaller(NetOperationLoader v,int rc)
	{
		loader=v;
		mReConnect=rc;		
	}
	@Override
	protected Message doInBackground(Message... params) {
			
		msg=params[0];
		AbstractBaseEntity entity = (AbstractBaseEntity)msg.obj;
		if(entity.isNeedCookie&&loader.getCookieStore()==null)
		{
			mReConnect=NOTSEND;
		}
		else{
			((AbstractBaseEntity) msg.obj).getContent(loader);
		}
		return msg;
	}
	@Override
	protected void onPostExecute(Message result) {
		AbstractBaseEntity entity=(AbstractBaseEntity)result.obj;
		// An errno of -99 is retried by a new task that carries the count. Counts 0 and 1 retry,
		// so there are at most three attempts. NOTSEND is above 2, so a skipped request is neither
		// retried nor sent.
		if(entity.errno == -99&&mReConnect<2){
			mReConnect++;
			Log.d("apicaller", "redo: " + msg.what + ",count:"	+ mReConnect);
			APICaller runer=new APICaller(loader,mReConnect);
			runer.execute(msg);
			
		}
		else{
			boolean send = mReConnect!=NOTSEND;
			mReConnect=0;
			if(send)
			{
				result.sendToTarget();
			}
		}
	}
}
