/*
 * Lists the push messages saved for the current account and lets the user filter them by text and
 * delete them. mMessageList holds all messages loaded by reloadMessage from preferences. While the
 * search bar is shown, mSearchList holds the matches and the adapter reads that list instead.
 * Deletions edit both lists as needed and write mMessageList back to storage, so the saved copy
 * matches the screen. Back first closes the search bar and only then goes to the host.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorvaza.message.PushMessageItem;
import com.dorvaza.message.PushMessageNode;
import com.dorvaza.pem.R;

import java.util.ArrayList;

public class MessageListView extends BaseFrameView{
	private MessageAdpter mAdpter;
	private ListView mMessageListView;
	private BaseFooterItemView search;
	private BaseFooterItemView getMessage;
	private IActivityOperation iActivityOperation;

	/**
	 * Group and item ids of the long-press menu, which offers deleting one message or all
	 * messages.
	 */
	public static final int MESSAGE_INFO = 10;
	public static final int MESSAGE_INFO_DELETE_ALL = 11;
	public static final int MESSAGE_INFO_DELETE = 12;


	private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener()
	{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.clear();
			{
				menu.add(MESSAGE_INFO, MESSAGE_INFO_DELETE, 0, "删除");
				menu.add(MESSAGE_INFO, MESSAGE_INFO_DELETE_ALL, 0, "删除全部");
			}
		}
	};
	public MessageListView(Context context, String title)
	{
		super(context, title);
		mMessageListView = new ListView(context);
		mBody.addView(mMessageListView);
		mAdpter = new MessageAdpter();
		mMessageListView.setAdapter(mAdpter);
		// A transparent cache colour hint keeps the list background from turning solid while scrolling.
		mMessageListView.setCacheColorHint(Color.TRANSPARENT);
		mMessageListView.setDivider(null);
		mMessageListView.setOnCreateContextMenuListener(mContextMenuListener);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});

		mHeadButton2.setVisibility(View.INVISIBLE);

		mProgressBar.setVisibility(View.INVISIBLE);
		getMessage = new BaseFooterItemView(
				getContext(), R.drawable.downcfg);
		getMessage.button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				mUserBaseInfo.getNewMessage();
			}
		});
		search = new BaseFooterItemView(
				getContext(), R.drawable.search);
		search.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearch(mSearchBar.isShown());
			}
		});
		mSearchText.addTextChangedListener(mTextWatcher);
		mSearchClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchText.setText("");
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER;
		mFooter.addView(getMessage, lp);
		mFooter.addView(search, lp);

	}

	/**
	 * With no search open, the press goes to iActivityOperation, which setIActivityOperation must
	 * have set first.
	 */
	public void onBack()
	{
		if(mSearchBar.isShown())
		{
			mTitle.setVisibility(View.VISIBLE);
			mSearchBar.setVisibility(View.GONE);
			// The adapter reads the other list now.
			mAdpter.notifyDataSetChanged();
		}
		else{
			iActivityOperation.onBackButton();
		}
	}
	/**
	 * shown is the current visibility of the search bar, so the search footer button toggles it.
	 */
	protected void showSearch(boolean shown) {
		if(shown)
		{
			onBack();
		}
		else
		{
			mSearchBar.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.GONE);
			mSearchText.requestFocus();
			// Searches the current messages again; this also tells the list of the switch.
			messageSearch(mSearchText.getText().toString());
		}

	}
	private class MessageAdpter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// isShown is true only when the bar and all its ancestors are visible. The same test
			// in getItem keeps counts and positions on one list.
			return mSearchBar.isShown()?mSearchList.size():mMessageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSearchBar.isShown()?mSearchList.get(position):mMessageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PushMessageNode tv;
			if(convertView == null){
				tv = new PushMessageNode(getContext(), null);
			}else{
				tv = (PushMessageNode)convertView;
			}
			PushMessageItem item = (PushMessageItem) getItem(position);
			tv.setAllText(item);
			return tv;
		}
		
	}
	private ArrayList<PushMessageItem> mMessageList = new ArrayList<PushMessageItem>();
	private ArrayList<PushMessageItem> mSearchList = new ArrayList<PushMessageItem>();
	/**
	 * Rebuilds mSearchList from mMessageList with case-sensitive substring tests on the text and
	 * the sender, so "ab" matches a message "cab" or a sender "abc". The matches are the same
	 * objects as in mMessageList.
	 */
	private void messageSearch(String text)
	{
		mSearchList.clear();
		for(PushMessageItem messageItem : mMessageList)
		{
			if(messageItem.message.contains(text) || messageItem.from.contains(text))
			{
				mSearchList.add(messageItem);
			}
		}
		mAdpter.notifyDataSetChanged();
	}
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(mSearchBar.isShown())
			{
				// Empty text matches every message, so clearing the box shows them all.
				messageSearch(s.toString());
			}

		}
	};
	/**
	 * Messages are keyed by the account's url followed by its name, so each account keeps its own
	 * saved list.
	 */
	private ArrayList<PushMessageItem> getMessagesFromStore()
	{
		PEMPreferences preferences = PEMPreferences.getInstence(getContext());
		return PushMessageItem.FromJson(preferences.getMessageList(mUserBaseInfo.userInfo.getUrl() + mUserBaseInfo.userInfo.getName()));
	}
	private void saveMessagesToStore()
	{
		PEMPreferences preferences = PEMPreferences.getInstence(getContext());
		preferences.setMessageList(mUserBaseInfo.userInfo.getUrl() + mUserBaseInfo.userInfo.getName(), PushMessageItem.toJsonObject(mMessageList).toString());
	}

	public void reloadMessage()
	{
		// The stored list replaces mMessageList, so an open search is run again to drop matches
		// that still point into the old list.
		mMessageList = getMessagesFromStore();
		if(mSearchBar.isShown())
			messageSearch(mSearchText.getText().toString());
		mAdpter.notifyDataSetChanged();
	}
	public void setIActivityOperation(
			IActivityOperation iActivityOperation) {
		this.iActivityOperation = iActivityOperation;
	}

	/**
	 * position indexes the list currently shown. In search mode the matched object is removed from
	 * mMessageList by equals, which drops its first equal element, and then from mSearchList.
	 */
	public void deleteMessage(int position)
	{
		if(mSearchBar.isShown())
		{
			mMessageList.remove(mSearchList.get(position));
			mSearchList.remove(position);
		}
		else
		{
			mMessageList.remove(position);
		}
		saveMessagesToStore();
		mAdpter.notifyDataSetChanged();
	}
	
	/**
	 * position is not used. With the search bar shown only the current matches are deleted,
	 * otherwise every message is, and in both cases the shortened list is saved.
	 */
	public void deleteALLMessage(int position)
	{
		if(mSearchBar.isShown())
		{
			mMessageList.removeAll(mSearchList);
			mSearchList.clear();
		}
		else
		{
			mMessageList.clear();
		}
		saveMessagesToStore();
		mAdpter.notifyDataSetChanged();
	}

}
