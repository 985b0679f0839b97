/*
 * Feeds a list view with one row per child group followed by one row per child channel of a
 * VideoGroupNode, or a single placeholder row when both lists are empty. Both row counts are
 * cached from the node when it is given, and getView maps each position either to a group index
 * or, after subtracting the group count, to a channel index. Taps on a row's image, text or button
 * go to the registered VideoGroupClickListener, so that listener has to be set before any row can
 * be tapped. Three flags decide whether images, texts and channel preview buttons are shown, and
 * they take effect as rows are next built.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvaza.pem.R;

public class VideoGroupAdapter extends BaseAdapter
{
	/**
	 * Cached sizes of the node's child group and channel lists; they change only in the
	 * constructor and setVideoGroupNode, so later edits to the lists go unseen by getCount and
	 * getView until setVideoGroupNode is called again.
	 */
	private int groupSize, channelSize;

	private LayoutInflater mInflater;
	
	private VideoGroupNode mVideoGroupNode;
	
	private VideoGroupClickListener mVideoGroupClickListener;
	
	private boolean showImage = true;
	private boolean showButton = true;
    private boolean showText = true;
	
	public VideoGroupAdapter(Context context,VideoGroupNode videoGroupNode)
	{
		mInflater = LayoutInflater.from(context);
		mVideoGroupNode = videoGroupNode;
		groupSize = videoGroupNode.ChildGroupName.size();
		channelSize = videoGroupNode.ChildChannelName.size();
	}
	
	public void setOnVideoGroupClickListener(VideoGroupClickListener videoGroupClickListener)
	{
		mVideoGroupClickListener = videoGroupClickListener;
	}
	

	/**
	 * Groups come first, then channels: 3 groups and 2 channels give 5 rows, while 0 and 0 still
	 * give 1.
	 */
	@Override
	public int getCount()
	{
		// 无数据时显示一行提示
		return groupSize + channelSize == 0 ? 1 : groupSize + channelSize;
	}

	/**
	 * Items are not exposed: every row reports null and id 0, and clicks pass positions instead.
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}	

	/**
	 * Each call inflates a new row, and the empty check comes first so that position 0 becomes the
	 * placeholder when both lists are empty.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if(groupSize+channelSize==0)
		{
			ViewHolder viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.groupinlistview, null);
			viewHolder.mImageView = (ImageView)convertView.findViewById(R.id.groupImageView);
			viewHolder.mTextView = (TextView)convertView.findViewById(R.id.groupTextView);
			viewHolder.mImageButton = (ImageButton)convertView.findViewById(R.id.groupImageButton);
			viewHolder.mImageView.setImageResource(R.drawable.alert);
			viewHolder.mTextView.setText("暂无可用资源");
			// The placeholder has no action, so its button is hidden while still keeping its space
			// in the layout.
			viewHolder.mImageButton.setVisibility(View.INVISIBLE);

		}
		else if(position < groupSize)
		{
			ViewHolder viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.groupinlistview, null);
			viewHolder.mImageView = (ImageView)convertView.findViewById(R.id.groupImageView);
			viewHolder.mTextView = (TextView)convertView.findViewById(R.id.groupTextView);
			viewHolder.mImageButton = (ImageButton)convertView.findViewById(R.id.groupImageButton);
			// In group rows the button is always visible and, like the image and text, reports the
			// group index, which equals position here; showButton applies only to channel rows.
			viewHolder.mImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mVideoGroupClickListener.onGroupClick(position);
				}
			});
			
			if(isShowImage())
			{
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mVideoGroupClickListener.onGroupClick(position);
					}
				});
			}
			else
			{
				viewHolder.mImageView.setVisibility(View.INVISIBLE);
			}
			
			
			
			if(isShowText())
			{
			     viewHolder.mTextView.setVisibility(View.VISIBLE);
			    	
			     viewHolder.mTextView.setText(mVideoGroupNode.ChildGroupName.get(position));
			    	
			    	
			     viewHolder.mTextView.setOnClickListener(new View.OnClickListener() {
			    		public void onClick(View v) {
							mVideoGroupClickListener.onGroupClick(position);
					    	}
					   });
			}
			else
			{
			     viewHolder.mTextView.setVisibility(View.INVISIBLE);
			}


		}
        else
        {
			// Channels follow the groups, so with 3 groups position 4 maps to channel index 1.
			final int channelPosition = position - groupSize;

			ViewHolder viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.channelinlistview, null);
			viewHolder.mImageView = (ImageView)convertView.findViewById(R.id.channelImageView);
			viewHolder.mTextView = (TextView)convertView.findViewById(R.id.channelTextView);
			viewHolder.mImageButton = (ImageButton)convertView.findViewById(R.id.groupImageButton);
			
			
			if(isShowImage())
			{
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mVideoGroupClickListener.onChannelClick(channelPosition);
					}
				});
			}		
			else
			{
				viewHolder.mImageView.setVisibility(View.INVISIBLE);
			}
			
			if(isShowText())
			{
				//加入监听事件
				viewHolder.mTextView.setVisibility(View.VISIBLE);
				
				viewHolder.mTextView.setText(mVideoGroupNode.ChildChannelName.get(channelPosition));
				
				viewHolder.mTextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mVideoGroupClickListener.onChannelClick(channelPosition);
					}
				});
				
			}
			else
			{
				viewHolder.mTextView.setVisibility(View.INVISIBLE);
			}

			
			// The preview button reports the same channel index as the image and text, but through
			// onPreviewClick instead of onChannelClick.
			if(isShowButton())
			{
				viewHolder.mImageButton.setVisibility(View.VISIBLE);
				viewHolder.mImageButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mVideoGroupClickListener.onPreviewClick(channelPosition);
					}
				});
			}
			else
			{
				viewHolder.mImageButton.setVisibility(View.INVISIBLE);
			}

		}
		
		return convertView;
	}
	
	private class ViewHolder
	{
		public ImageView mImageView;
	
		public TextView mTextView;
	
		public ImageButton mImageButton;
	}
	
	/**
	 * Replaces the node and recomputes both cached sizes from its lists.
	 */
	public void setVideoGroupNode(VideoGroupNode videoGroupNode)
	{
		mVideoGroupNode = videoGroupNode;
		groupSize = mVideoGroupNode.ChildGroupName.size();
		channelSize = mVideoGroupNode.ChildChannelName.size();
	}
	
	public VideoGroupNode getmVideoGroupNode() {
		return mVideoGroupNode;
	}

	/**
	 * The show flags are read while rows are built, so a change shows on rows built afterwards.
	 */
	public void setShowImage(boolean showImage)
	{
		this.showImage = showImage;
	}
	
	public boolean isShowImage()
	{
		return showImage;
	}
	
	public void setShowButton(boolean showButton)
	{
		this.showButton = showButton;
	}
	
	public boolean isShowButton()
	{
		return showButton;
	}
	
	public void setShowText(boolean showText)
	{
		this.showText = showText;
	}
	
	public boolean isShowText()
	{
		return showText;
	}	
	
	/**
	 * Group positions index ChildGroupName; channel and preview positions are already offset past
	 * the groups and index ChildChannelName.
	 */
	public interface VideoGroupClickListener //接口，用来响应事件
	{
		public void onGroupClick(int position);
		
		public void onChannelClick(int position);

		
		public void onPreviewClick(int position);
	}
}
