/*
 * Renders one row of a directory browser, showing either a directory or a channel in the same
 * inflated layout. Each setData overload rewrites the icon, the four small status images, the two
 * counters, the arrow and the title, so a row reused for the other kind keeps nothing from before.
 * A directory icon given as a remote url is read from a temporary cache or queued for download.
 * The downloaded bitmap arrives through handler, which drops it if the row has since been bound to
 * another url.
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

public class DirListItemView extends LinearLayout {

    public LinearLayout root;
    public ImageView icon;
    public LinearLayout right;
    public LinearLayout rtop;
    public LinearLayout rbottom;
    public ImageView rbiv1;
    public ImageView rbiv2;
    public TextView rbtv;
    public TextView rttv;
    public ImageView rtiv1;
    public ImageView rtiv2;
    public TextView maintv;
    public ImageView arraw;
    public ImageView tdivier;
    /**
     * Runs after super(context), so getContext() is ready. The application object must be a
     * UserBaseInfo, or this cast fails when the row is built.
     */
    private UserBaseInfo mUserBaseInfo = (UserBaseInfo) getContext().getApplicationContext();
    // The icon url this row shows now; a download for another url comes too late for it.
    private String iconUrl;
    /**
     * Created on the thread that builds the view, so bitmaps posted to it are set on that thread.
     * Only messages with what 1 whose url extra matches iconUrl are applied; a channel row, whose
     * iconUrl is null, never matches.
     */
    private Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
			if(msg.what==1&&msg.getData().getString("url").equals(iconUrl)){
				icon.setImageBitmap((Bitmap)msg.obj);
			}
		}
	};


	public DirListItemView(Context context) {
		super(context);
		View v = inflate(context, R.layout.dirlistitem, this);

		root=(LinearLayout)v.findViewById(R.id.dliroot);
		icon=(ImageView)v.findViewById(R.id.dliliv);
		right=(LinearLayout)v.findViewById(R.id.dliright);
		rtop=(LinearLayout)v.findViewById(R.id.dlirtop);
		rbottom=(LinearLayout)v.findViewById(R.id.dlirbottom);
		rbiv1=(ImageView)v.findViewById(R.id.dlirbiv1);
		rbiv2=(ImageView)v.findViewById(R.id.dlirbiv2);
		rbtv=(TextView)v.findViewById(R.id.dlirbtv);
		rttv=(TextView)v.findViewById(R.id.dlirttv);
		rtiv1=(ImageView)v.findViewById(R.id.dlirtiv1);
		rtiv2=(ImageView)v.findViewById(R.id.dlirtiv2);
		maintv=(TextView)v.findViewById(R.id.dlimt);
		arraw=(ImageView)v.findViewById(R.id.rightarraw);
		tdivier=(ImageView)v.findViewById(R.id.dlidtop);


	}

	/**
	 * icoId is first tried as a resource id, so "12" is looked up as drawable 12. Text that fails
	 * to parse, or an id with no resource, falls into the catch, where a value starting with the
	 * loader's url header is treated as a remote image.
	 */
	public void setData(DirInfo dirInfo) {
		iconUrl = dirInfo.icoId;
		if (dirInfo.icoId!=null){
			try{
				Drawable d=getContext().getResources().getDrawable(Integer.parseInt(dirInfo.icoId));
				icon.setImageDrawable(d);
			}catch(Exception e){
				if(dirInfo.icoId.startsWith(NetOperationLoader.urlheader)){
					InputStream is = PEMHelper.getTempData(dirInfo.icoId);
					// A null stream shows the directory icon until handler receives a bitmap.
					if(is==null){
						//not loaded yet, download it
						icon.setImageResource(R.drawable.dir);
						mUserBaseInfo.imageDownLoader.push(dirInfo.icoId,handler);
					}else{
						Bitmap bm = BitmapFactory.decodeStream(is);
						icon.setImageBitmap(bm);
						try { is.close(); } catch (IOException ignored) { }
					}

				}
			}
		}else{
			icon.setImageResource(R.drawable.dir);
		}
		// Restores every view that setData(ChaInfo) hides or changes, including the arrow, the
		// text colour and full alpha.
		rtiv1.setVisibility(View.VISIBLE);
		rtiv2.setVisibility(View.INVISIBLE);
		rbiv1.setVisibility(View.VISIBLE);
		rbiv2.setVisibility(View.INVISIBLE);
		rtiv1.setImageResource(R.drawable.dirnum0);
		rbiv1.setImageResource(R.drawable.chanum0);
		rbtv.setVisibility(View.VISIBLE);
		rbtv.setText(String.valueOf(dirInfo.chaNum));
		rttv.setVisibility(View.VISIBLE);
		rttv.setText(String.valueOf(dirInfo.dirNum));
		arraw.setVisibility(View.VISIBLE);
		maintv.setText(dirInfo.name);
		maintv.setTextColor(Color.BLACK);
		icon.setAlpha(255);
	}

	public void setData(ChaInfo chaInfo) {
		// Clearing iconUrl makes the handler ignore a download still pending for a directory shown
		// earlier in this row.
		iconUrl = null;
		//icon set

		icon.setImageResource(R.drawable.cha);
		// right top
		rtiv1.setVisibility(View.VISIBLE);
		rtiv2.setVisibility(View.VISIBLE);
		// right bottom
		rbiv1.setVisibility(View.VISIBLE);
		rbiv2.setVisibility(View.VISIBLE);
		rbtv.setVisibility(View.GONE);
		rttv.setVisibility(View.GONE);
		// Favourite and GPS images appear only on platform 1; on other platforms both are removed
		// from the layout.
		if(PEMPreferences.getInstence(getContext()).getPlatform()==1)
		{
			if(mUserBaseInfo.isFavourite(chaInfo.id))
			{
				rtiv1.setImageResource(R.drawable.faved1);
			}else
			{
				rtiv1.setImageResource(R.drawable.faved0);
			}
			if(chaInfo.gps)
			{
				rbiv2.setImageResource(R.drawable.gps1);
			}else
			{
				rbiv2.setImageResource(R.drawable.gps0);
			}

		}else
		{
			rtiv1.setVisibility(View.GONE);
			rbiv2.setVisibility(View.GONE);
		}

		if(chaInfo.audio)
		{
			rtiv2.setImageResource(R.drawable.audio1);
		}else
		{
			rtiv2.setImageResource(R.drawable.audio0);
		}
		if(chaInfo.ptz)
		{
			rbiv1.setImageResource(R.drawable.ptz1);
		}else
		{
			rbiv1.setImageResource(R.drawable.ptz0);
		}

		arraw.setVisibility(View.INVISIBLE);
		maintv.setText(chaInfo.name);
		// A disabled channel draws its icon at alpha 128 of 255, about half opacity, with the
		// t50black text colour.
		if(chaInfo.isEnable())
		{
			maintv.setTextColor(Color.BLACK);
			icon.setAlpha(255);
		}else
		{
			icon.setAlpha(128);
			maintv.setTextColor(getResources().getColor(R.color.t50black));
		}
	}

}
