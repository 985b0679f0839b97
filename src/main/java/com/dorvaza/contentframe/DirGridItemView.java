/*
 * A grid cell showing an icon and a name for a folder or a channel. A folder's icon comes from a
 * resource id held as a string, from a cached download, or from an asynchronous download whose
 * Bitmap arrives later through the handler. A channel always gets a fixed icon, dimmed when it is
 * disabled.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.network.NetOperationLoader;
import com.dorvaza.pem.R;
import com.dorvaza.pem.UserBaseInfo;

import java.io.IOException;
import java.io.InputStream;

public class DirGridItemView extends LinearLayout {
	public ImageView icon;
	public TextView maintv;
	/**
	 * The application context is cast to UserBaseInfo, so the app's Application must be that
	 * class.
	 */
	private UserBaseInfo mUserBaseInfo = (UserBaseInfo) getContext().getApplicationContext();

	private Handler handler;
	public DirGridItemView(Context context) {
		super(context);
		View view = inflate(context, R.layout.dirgriditem, this);
		icon = (ImageView) view.findViewById(R.id.dgiliv);
		maintv = (TextView) view.findViewById(R.id.dgimt);
		// Receives the downloader's result: what == 1 with a Bitmap as obj. It runs on the thread
		// that built the view.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Bitmap bmp = (Bitmap) msg.obj;
					icon.setImageBitmap(bmp);
				}
			}
		};
	}
	public void setData(DirInfo info){
		// icoId is first tried as an integer resource id. If that fails and it starts with
		// urlheader, a cached copy is decoded or a download is queued; any other string leaves the
		// layout's default icon.
		if(info.icoId!=null){
			try{
				Drawable d = getContext().getResources().getDrawable(Integer.parseInt(info.icoId));
				icon.setImageDrawable(d);
			}catch(Exception e){
				if(info.icoId.startsWith(NetOperationLoader.urlheader)){
					InputStream is = PEMHelper.getTempData(info.icoId);
					if(is==null){
						mUserBaseInfo.imageDownLoader.push(info.icoId, handler);
					}else{
						icon.setImageBitmap(BitmapFactory.decodeStream(is));
						// The bitmap is already decoded, so a failure to close is ignored.
						try { is.close(); } catch (IOException ignored) { }
					}
				}
			}
		}else{
			icon.setImageResource(R.drawable.dir);
		}			
		maintv.setText(info.name);
	}
	public void setData(ChaInfo info){
		icon.setImageResource(R.drawable.cha);
		maintv.setText(info.name);
		// A disabled channel is drawn at alpha 128 of 255 with grey text.
		if(info.isEnable()){
			maintv.setTextColor(Color.BLACK);
			icon.setAlpha(255);
		}else{
			icon.setAlpha(128);
			maintv.setTextColor(getResources().getColor(R.color.t50black));
		}
	}

}
