/*
 * Shows a browsable tree of DirInfo folders and ChaInfo channels in a GridView, either as a
 * one-column list or as a grid of cols columns. setNow is the central step: it clones and sorts
 * the children of the chosen folder into nowDirList and nowChaList, and DirAdapter lists the
 * folders first and then the channels from those two lists. A click either enters a folder through
 * setNow, opens an activity for ids in rootDir.skipModule, or hands the current channel list to
 * the player; in delete mode a click removes a favourite instead. Typing in the search bar
 * rebuilds both lists from name matches. setiActivityOperation must be called before the
 * load-config button, a back press at the top level or setDevs(null) can reach the host activity.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.network.SingleSDKCaller;
import com.dorvaza.pem.ImageGrid;
import com.dorvaza.pem.Login;
import com.dorvaza.pem.MapListActivity;
import com.dorvaza.pem.PreferenceActivity;
import com.dorvaza.pem.R;
import com.dorvaza.pem.UserBaseInfo;
import com.dorvaza.pem.WebUI;
import com.dorvaza.player.PEMPlayView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class DevListView extends BaseFrameView implements AdapterView.OnItemClickListener{
	private IActivityOperation iActivityOperation;
	private BaseFooterItemView loadcfg;
	private BaseFooterItemView home;
	private BaseFooterItemView snapshot;
	private BaseFooterItemView search;
	private GridView mGrid;
	private DirAdapter adapter;
	/**
	 * Working copies of the shown folder's children. They are always copies, so sorting them or
	 * removing items in delete mode leaves the source DirInfo lists unchanged.
	 */
	private ArrayList<DirInfo> nowDirList;
	private ArrayList<ChaInfo> nowChaList;
	/**
	 * nowId is null at the root and UserBaseInfo.SEARCH while search results are shown; pId is the
	 * id that onBack returns to.
	 */
	public String nowId;
	public String pId;
	private Collator myCollator;
	private Comparator<DirInfo> dirComparator;
	private Comparator<ChaInfo> chaComparator;
	private Comparator<DirInfo> moduleComparator;
	public DirInfo rootDir;
	/**
	 * When true, one column of DirListItemView rows is shown; when false, cols columns of
	 * DirGridItemView cells.
	 */
	private boolean isList = true;
	/**
	 * While true, every item gets a delete marker and a click removes a favourite; onBack clears
	 * it.
	 */
	private boolean deleting = false;
	private TextWatcher mTextWatcher = new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			// An emptied field does not run a search, so the last results stay on screen.
			if(mSearchBar.isShown()&&s.length()!=0) pemSearch(s.toString());
		}
	};
	/**
	 * Used only in grid mode; list mode always uses one column.
	 */
	private int cols;
	
	

	/**
	 * nowId stays null, so this view opens at the root.
	 */
	public DevListView(Context context,DirInfo dirInfo,int cols) {
		super(context,dirInfo.name);		
		this.cols = cols;
		setRootDirInfo(dirInfo);
		init(context);
	}
	public DevListView(Context context,DirInfo dirInfo,String id,int cols) {
		super(context,dirInfo.name);
		// Set before init, because init reads and then navigates to nowId.
		nowId = id;
		this.cols = cols;
		setRootDirInfo(dirInfo);
		init(context);
	}
	public void setiActivityOperation(
			IActivityOperation iActivityOperation) {
		this.iActivityOperation = iActivityOperation;
	}
	private void changeCols(int cols) {
		mGrid.setNumColumns(cols);
		mGrid.invalidate();
	}
	/**
	 * The count is always stored, but it is applied at once only in grid mode; in list mode it
	 * takes effect at the next switch to grid.
	 */
	public void setCols(int cols) {
		this.cols = cols;
		if(!isList) changeCols(cols);
	}
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dirgrid, mBody);
		mGrid = (GridView) v.findViewById(R.id.dirgridlayout);
		
		if(isList){
			mGrid.setNumColumns(1);
			mHeadButton2.setImageResource(R.drawable.switchg);
		}else{
			mGrid.setNumColumns(cols);
			mHeadButton2.setImageResource(R.drawable.switchl);
		}
		
		// These first copies are needed because setNow(null) clears nowChaList in place instead of
		// replacing it, and the adapter reads both lists.
		nowDirList = new ArrayList<DirInfo>(rootDir.getDirInfo(nowId).childDir);
		nowChaList = new ArrayList<ChaInfo>(rootDir.getDirInfo(nowId).childCha);
		
		mGrid.setOnItemClickListener(this);
		adapter = new DirAdapter();
		mGrid.setAdapter(adapter);
		
		// Toggles between list and grid. getView builds a new item view on every call, so after a
		// toggle all rows come back in the new style.
		mHeadButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isList){
					mHeadButton2.setImageResource(R.drawable.switchl);
					changeCols(cols);
					isList = false;
				}else{
					mHeadButton2.setImageResource(R.drawable.switchg);
					changeCols(1);
					isList = true;
				}
			}
		});
		mHeadButton2.setVisibility(View.INVISIBLE);
		mBackButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		// One shared set of params gives each of the four footer buttons weight 1, so they split
		// the footer width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER;
	
		loadcfg = new BaseFooterItemView(getContext(),R.drawable.downcfg);
		loadcfg.button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				iActivityOperation.onFooterButton2();
			}
		});
		
		search = new BaseFooterItemView(getContext(),R.drawable.search);
		search.button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showSearch(mSearchBar.isShown());
			}
		});
		mSearchText.addTextChangedListener(mTextWatcher);
		mSearchClear.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				mSearchText.setText("");
			}
		});
		home = new BaseFooterItemView(getContext(),R.drawable.settings);
		home.button.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getContext(), PreferenceActivity.class);
				getContext().startActivity(intent);
			}
		});
		snapshot = new BaseFooterItemView(getContext(), R.drawable.snapshots);
		snapshot.button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getContext(), ImageGrid.class);
				getContext().startActivity(intent);
			}
		});
		mProgressBar.setVisibility(View.INVISIBLE);
		mFooter.addView(home, lp);
		mFooter.addView(snapshot, lp);
		mFooter.addView(loadcfg, lp);
		mFooter.addView(search, lp);

		// A Chinese-locale Collator, so names sort by that locale's collation rules rather than by
		// raw character codes.
		myCollator = Collator.getInstance(Locale.CHINA);
		// Folders and channels sort by name, and equal names are ordered by id, so the order is
		// always the same.
		dirComparator = new Comparator<DirInfo>() {
			@Override
			public int compare(DirInfo object1, DirInfo object2) {
				int sortName = myCollator.compare(object1.name,object2.name);
				if (0 == sortName) {
					sortName = myCollator.compare(object1.id, object2.id);
				}
				return sortName;
			}
		};
		chaComparator =new Comparator<ChaInfo>() {
			@Override
			public int compare(ChaInfo object1, ChaInfo object2) {
				int sortName = myCollator.compare(object1.name,object2.name);
				if (0 == sortName) {
					sortName = myCollator.compare(object1.id, object2.id);
				}
				return sortName;
			}
		};
		// Top-level modules sort by id only; setNow uses this for the root view.
		moduleComparator = new Comparator<DirInfo>() {
			@Override
			public int compare(DirInfo object1, DirInfo object2) {
				return myCollator.compare(object1.id, object2.id);
			}
		};
		setNow(nowId);
	}
	/**
	 * A back press first leaves delete mode and does nothing else. Otherwise it closes the search
	 * bar and climbs to pId. Only when both pId and nowId are null does it go to the host
	 * activity. After showSearch, pId holds the folder that was open, so back returns there.
	 */
	public void onBack(){
		if(deleting){
			deleting = false;
			adapter.notifyDataSetChanged();
		}else{
			if(mSearchBar.isShown()){
				mTitle.setVisibility(View.VISIBLE);
				mSearchBar.setVisibility(View.GONE);
			}
			if (pId == null && nowId == null) {
				iActivityOperation.onBackButton();
			} else {
				setNow(pId);
			}
		}
	}
	public String getNowId(){
		return nowId;
	}
	/**
	 * The argument is whether the bar is already visible: true acts as a back press, false opens
	 * search.
	 */
	protected void showSearch(boolean isVisiable) {
		if(isVisiable){
			onBack();
		}else{			
			mSearchBar.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.GONE);
			mTitle.setText("搜索");
			mSearchText.requestFocus();
			DirInfo search = mUserBaseInfo.search;
			// Saves the current folder as the parent, so onBack leaves the search view for it.
			pId = nowId;
			nowId = UserBaseInfo.SEARCH;
			// Shows the previous results, so mUserBaseInfo.search must already hold a DirInfo.
			nowDirList = (ArrayList<DirInfo>) search.childDir.clone();
			nowChaList = (ArrayList<ChaInfo>) search.childCha.clone();
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * A null ID means the root: its folders sort by id and no channels are shown. Any other ID is
	 * looked up with rootDir.getDirInfo, and its folders and channels sort by name. pId is taken
	 * from the target folder, so each back press climbs one level.
	 */
	public void setNow(String ID) {
		if(mSearchBar.isShown()){
			mTitle.setVisibility(View.VISIBLE);
			mSearchBar.setVisibility(View.GONE);
		}
		if(ID == null){
			DirInfo dirInfo = rootDir;
			nowDirList = (ArrayList<DirInfo>) dirInfo.childDir.clone();
			nowChaList.clear();
			Collections.sort(nowDirList, moduleComparator);
			mTitle.setText(dirInfo.name);
			pId = dirInfo.pId;
			nowId = ID;
		}else{
			DirInfo dirInfo = rootDir.getDirInfo(ID);
			nowDirList = (ArrayList<DirInfo>) dirInfo.childDir.clone();
			nowChaList = (ArrayList<ChaInfo>) dirInfo.childCha.clone();
			Collections.sort(nowDirList, dirComparator);
			Collections.sort(nowChaList, chaComparator);
			mTitle.setText(dirInfo.name);
			pId = dirInfo.pId;
			nowId = ID;
		}		
		adapter.notifyDataSetChanged();
	}

	/**
	 * Re-reads and re-sorts only the channels of the current folder; nowId must be an id that
	 * rootDir.getDirInfo can resolve.
	 */
	private void updateNowChaList() {
		DirInfo dirInfo = rootDir.getDirInfo(nowId);
		nowChaList = (ArrayList<ChaInfo>) dirInfo.childCha.clone();
		Collections.sort(nowChaList, chaComparator);
		adapter.notifyDataSetChanged();
	}
	private void setRootDirInfo(DirInfo dirInfo) {
		rootDir = dirInfo;
	}
	public DirInfo getRootDirInfo(){
		return rootDir;
	}
	/**
	 * Positions below nowDirList.size() are folders and the rest are channels. With 3 folders and
	 * 5 channels, getCount returns 8 and index 4 maps to nowChaList.get(1).
	 */
	class DirAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return nowChaList.size()+nowDirList.size();
		}
		@Override
		public Object getItem(int index) {
			final int length = nowDirList.size();
			if (index < length) {
				return nowDirList.get(index);
			} else {
				return nowChaList.get(index - length);
			}
		}
		@Override
		public long getItemId(int index) {
			return index;
		}
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			LinearLayout itemView =null;
			if(isList){
				DirListItemView dirListItemView = new DirListItemView(getContext());
				itemView = dirListItemView;
				// The first row has no top divider.
				if(index==0){
					dirListItemView.tdivier.setVisibility(View.INVISIBLE);
				}else{
					dirListItemView.tdivier.setVisibility(View.VISIBLE);
				}
				Object object = getItem(index);
				if(object instanceof DirInfo){
					dirListItemView.setData((DirInfo)object);
					// Folders without a parent id get no arrow on the right.
					if(((DirInfo)object).pId==null){
						dirListItemView.right.setVisibility(View.GONE);
					}else{
						dirListItemView.right.setVisibility(View.VISIBLE);
					}
				}else if(object instanceof ChaInfo){
					dirListItemView.setData((ChaInfo)object);
				}
				if(deleting){
					PEMHelper.addToImageView(dirListItemView.icon, getContext().getResources().getDrawable(R.drawable.delmarker));
				}
			}else{
				DirGridItemView dirGridItemView = new DirGridItemView(getContext());
				itemView = dirGridItemView;
				Object object = getItem(index);
				if(object instanceof DirInfo){
					dirGridItemView.setData((DirInfo)object);
				}else if(object instanceof ChaInfo){
					dirGridItemView.setData((ChaInfo)object);
				}
				if(deleting){
					PEMHelper.addToImageView(dirGridItemView.icon, getContext().getResources().getDrawable(R.drawable.delmarker));
				}
			}
			return itemView;
		}
	}
	/**
	 * Opens a module by its id. FAVOURITE stays in this view through setNow; any id not listed
	 * here opens WebUI with the folder's phy string parsed as its URI.
	 */
	private void openModule(DirInfo dirInfo){
		String id = dirInfo.id;
		if(id.equals(UserBaseInfo.ABOUT)){//关于
			Login.about(getContext());
		}else if(id.equals(UserBaseInfo.SNAPSHOT)){//快照
			Intent intent = new Intent();
			intent.setClass(getContext(), ImageGrid.class);				
			getContext().startActivity(intent);
		}else if(id.equals(UserBaseInfo.FAVOURITE)){//收藏
			setNow(UserBaseInfo.FAVOURITE);
		}else if(id.equals(UserBaseInfo.MAP)){
			Intent intent = new Intent();
			intent.setClass(getContext(), MapListActivity.class);				
			getContext().startActivity(intent);
		}else if(id.equals(UserBaseInfo.SETTING)){
			Intent intent = new Intent();
			intent.setClass(getContext(), PreferenceActivity.class);				
			getContext().startActivity(intent);
		}else{//自定义
			Intent intent = new Intent(getContext(),WebUI.class);
			intent.setData(Uri.parse(dirInfo.phy));
			getContext().startActivity(intent);
		}
	}
	/**
	 * Disabled channels do nothing. Otherwise a DirInfo describing the current view is stored in
	 * mUserBaseInfo, together with the channel's index within nowChaList, before the player
	 * starts.
	 */
	private void openChannel(ChaInfo chaInfo,int index){
		if(chaInfo.isEnable()){
			DirInfo playDevList = new DirInfo();
			playDevList.name = mTitle.getText().toString();
			// Shares nowChaList itself, so the index points into the same order the user sees.
			playDevList.childCha = nowChaList;
			playDevList.id = nowId;
			playDevList.pId = pId;
			// The search view's id is not in rootDir's tree, so phy is left unset there.
			if(!nowId.equals(UserBaseInfo.SEARCH)){
				playDevList.phy = rootDir.getDirInfo(nowId).phy;
			}
			mUserBaseInfo.playList = playDevList;
			mUserBaseInfo.index = index;
			mUserBaseInfo.setPlayCaller(SingleSDKCaller.class);
			
			Intent intent = new Intent();
			intent.setClass(getContext(), PEMPlayView.class);
			getContext().startActivity(intent);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(deleting){
			Object object = adapter.getItem(position);
			if(object instanceof DirInfo){
				DirInfo dirInfo = (DirInfo)object;
				// Removes the item both from the shown copy and from the stored favourites.
				nowDirList.remove(object);
				mUserBaseInfo.removeFavourite(dirInfo.id);
			}else{
				ChaInfo chaInfo = (ChaInfo) object;
				mUserBaseInfo.removeFavourite(chaInfo.id);
				nowChaList.remove(object);
			}
			adapter.notifyDataSetChanged();
		}else{
			Object object = adapter.getItem(position);
			if(object instanceof DirInfo){
				DirInfo dirInfo = (DirInfo)object;
				if(rootDir.skipModule.contains(dirInfo.id)){
					openModule(dirInfo);
				}else{
					setNow(dirInfo.id);
				}
			}else if(object instanceof ChaInfo){
				openChannel((ChaInfo)object, position-nowDirList.size());
			}
		}
	}
	/**
	 * Does a case-sensitive substring match on the names of the root's direct child folders and on
	 * the channels inside them; deeper levels are not searched. "ab" matches "cab". The result is
	 * kept in mUserBaseInfo.search, so reopening search shows it again.
	 */
	private void pemSearch(String string) {
		DirInfo searchDir = new DirInfo();
		searchDir.id = UserBaseInfo.SEARCH;
		for(DirInfo dirInfo:rootDir.childDir){
			if(dirInfo.name.contains(string)){
				searchDir.childDir.add(dirInfo);
			}
			for(ChaInfo chaInfo:dirInfo.childCha){
				if(chaInfo.name.contains(string)){
					searchDir.childCha.add(chaInfo);
				}
			}
		}
		mUserBaseInfo.search = searchDir;
		nowDirList = (ArrayList<DirInfo>) searchDir.childDir.clone();
		nowChaList = (ArrayList<ChaInfo>) searchDir.childCha.clone();
		adapter.notifyDataSetChanged();
	}
	/**
	 * Replaces the root's children and shows the root. A null list goes to the host's
	 * footer-button-3 callback instead.
	 */
	public void setDevs(ArrayList<DirInfo> devs) {
		if(devs != null){
			rootDir.childDir = devs;
			setNow(null);
			adapter.notifyDataSetChanged();
		}else{
			iActivityOperation.onFooterButton3();
		}
	}
}
