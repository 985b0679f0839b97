/*
 * A row view that shows one push message's sender, text and send time, inflated from the
 * messagenode layout. Its text is filled through setAllText or the single setters and read back
 * through the getters, which return the text currently shown.
 */
package com.dorvaza.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvaza.pem.R;

public class PushMessageNode extends LinearLayout{

	private TextView from,message,sendtime;
	public PushMessageNode(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.messagenode,this);
		from=(TextView)findViewById(R.id.from);
		message=(TextView)findViewById(R.id.message);
		sendtime=(TextView)findViewById(R.id.sendtime);
	}
	public void setAllText(PushMessageItem pmi)
	{
		setMessage(pmi.message);
		setFrom(pmi.from);
		setSendTime(pmi.sendtime);
	}
	public void setSendTime(String str)
	{
		sendtime.setText(str);
	}
	public void setFrom(String v)
	{
		from.setText(v);
	}
	public void setMessage(String v)
	{
		message.setText(v);
	}
	public String getFrom()
	{
		return from.getText().toString();
	}
	public String getMessage()
	{
		return message.getText().toString();
	}
	public String getSendtime()
	{
		return sendtime.getText().toString();
	}
	/**
	 * Equal when it is the same object or when all three shown texts match, so two separate views
	 * that display the same message compare equal.
	 */
	@Override
	public boolean equals(Object v) {
		if(!(v instanceof PushMessageNode))
			return false;
		PushMessageNode node=(PushMessageNode)v;
		return super.equals(v)||(getSendtime().equals(node.getSendtime())&&getMessage().equals(node.getMessage())&&getFrom().equals(node.getFrom()));
	}
}
