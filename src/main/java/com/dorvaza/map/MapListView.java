/*
 * Builds the map screen frame by inflating the map layout into the inherited body, hiding the
 * second header button and adding two footer buttons, one to locate and one to search. Both footer
 * clicks and the back button forward to the IActivityOperation given through setOperation. The
 * progress methods show or hide the inherited progress bar.
 */
package com.dorvaza.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvaza.contentframe.BaseFooterItemView;
import com.dorvaza.contentframe.BaseFrameView;
import com.dorvaza.contentframe.IActivityOperation;
import com.dorvaza.pem.R;

public class MapListView extends BaseFrameView
{	
	public BaseFooterItemView locate;
	public BaseFooterItemView search;
	/**
	 * This is null until setOperation is called, so it must be set before the user can press any
	 * of the three buttons.
	 */
	private IActivityOperation operation;
	public MapListView(Context context,String title)
	{
		super(context,title);
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.map,mBody);
		mHeadButton2.setVisibility(View.INVISIBLE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 
		// Giving both footer items weight 1 with a fill width splits the footer evenly between
		// them.
		lp.weight = 1;
		lp.gravity = Gravity.CENTER;
		
		locate = new BaseFooterItemView(getContext(),R.drawable.locate0);
		locate.button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				operation.onFooterButton1();
			}		
			});
		
		search = new BaseFooterItemView(getContext(), R.drawable.search);
		search.button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				operation.onFooterButton2();
			}		
			});
		mFooter.addView(locate, lp);	
		mFooter.addView(search, lp);
		mBackButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				operation.onBackButton();
			}		
			});
		}
	
		public void setOperation(IActivityOperation ob)
		{
			operation = ob;
		}

		public IActivityOperation getOperation()
		{
			return operation;
		}
		public void startProgressBar()
		{
			mProgressBar.setVisibility(View.VISIBLE);
		}
		public void stopProgressBar()
		{
			// INVISIBLE keeps the bar's space in the layout, so hiding it does not move
			// neighbouring views.
			mProgressBar.setVisibility(View.INVISIBLE);
		}
}
