/*
 * A map balloon view that inflates its layout into itself and shows a title. It keeps an id and an
 * index that callers set and read back, and the view itself never uses them.
 */
package com.dorvaza.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvaza.pem.R;

public class PopView extends LinearLayout
{
	private LinearLayout root;
	private TextView mTitle;
	private int Index;
	private String mId;
	public PopView(Context ctx)
	{
		super(ctx);
		LayoutInflater mInflater = LayoutInflater.from(ctx);
		mInflater.inflate(R.layout.balloon_overlay, this);
		mTitle = (TextView)findViewById(R.id.balloon_item_title);
		root = (LinearLayout)findViewById(R.id.balloon_main_layout);
		setPadding(10,0,10,28);//设置填充边界
	}

	public void setTitle(String title)
	{
		mTitle.setText(title);
	}

	public void setmId(String id)
	{
		mId = id;
	}

	public String getmId()
	{
		return mId;
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener b)
	{
		// Clicks are taken on the inner balloon layout rather than on this outer view, so the
		// padding around it does not react.
		root.setOnClickListener(b);
	}
	
	public void setIndex(int i)
	{
		Index = i;
	}

	public int getIndex()
	{
		return Index;
	}
}
