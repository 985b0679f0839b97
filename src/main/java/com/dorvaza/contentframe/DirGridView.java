/*
 * Shows one level of a directory tree as a grid or a one-column list, with sub-directories first
 * and channels after them. Tapping moves down a level, and back moves up by the parent id. Special
 * modules open their own screens, and channels start playback. Directory trees, channel lists and
 * searches are sent through APICaller, and replies reach dataHandler, which merges them into
 * rootDir and refreshes nowDirList and nowChaList, the sorted copies that DirAdapter reads. setNow
 * rebuilds those lists whenever the shown directory changes, and search and favourite-delete modes
 * reuse them. pendingRequests counts open requests so the progress bar can hide once the count
 * drops below one.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.ChannelOfDirEntity;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.entity.DirTreeEntity;
import com.dorvaza.entity.SearchEntity;
import com.dorvaza.network.APICaller;
import com.dorvaza.network.INetOperation;
import com.dorvaza.network.NetFileSDKCaller;
import com.dorvaza.network.NetSDKCaller;
import com.dorvaza.pem.ImageGrid;
import com.dorvaza.pem.Login;
import com.dorvaza.pem.MapListActivity;
import com.dorvaza.pem.MessageListActivity;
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

public class DirGridView extends BaseFrameView implements OnItemClickListener,TextWatcher{

	private GridView mGrid;
	public DirInfo rootDir;
	/**
	 * Parent id of the shown directory, which onBack returns to; null at the root.
	 */
	public String pId;
	/**
	 * Id of the shown directory: null means the root, and UserBaseInfo.SEARCH means search results
	 * are shown.
	 */
	public String nowId;
	/**
	 * Directories fill adapter positions 0 to size-1, and channels from nowChaList follow them.
	 */
	private ArrayList<DirInfo> nowDirList;
	private ArrayList<ChaInfo> nowChaList;
	private DirAdapter adapter;
	private Handler dataHandler;
	private BaseFooterItemView home;
	public BaseFooterItemView fav;
	private BaseFooterItemView search;
	private IActivityOperation iActivityOperation;
	private boolean isList = false;
	public boolean isFavourite = false;
	private Comparator<DirInfo> dirComparator;
	private Comparator<ChaInfo> chaComparator;
	private Comparator<DirInfo> moduleComparator;
	private Collator myCollator;
	/**
	 * Raised by each request sender and lowered by every reply in handleMessage, whether it
	 * succeeded or failed.
	 */
	private int pendingRequests;
	private OnClickListener favAddListener;
	private OnClickListener favDelListener;
	/**
	 * Favourite delete mode: every item shows a delete marker and a tap removes it instead of
	 * opening it.
	 */
	private boolean deleting = false;
	/**
	 * Sequence number given to each search so that late, older replies can be dropped.
	 */
	private int searchqueue;
	private int cols;
	/**
	 * Opens at the root, since nowId is still null, then fetches the tree of every top-level
	 * module; init must run first because getModuleData walks the nowDirList it fills.
	 */
	public DirGridView(Context context,DirInfo rootDir,int cols) {
		super(context, rootDir.name);
		this.cols = cols;
		setRootDirInfo(rootDir);
		init(context);
		getModuleData();
	}
	/**
	 * nowId is set before init so that the final setNow in init opens this directory; no module
	 * trees are fetched here.
	 */
	public DirGridView(Context context,DirInfo rootDir,String nowId,int cols) {
		super(context, rootDir.name);
		this.nowId = nowId;
		this.cols = cols;
		setRootDirInfo(rootDir);
		init(context);
	}
	public void setiActivityOperation(IActivityOperation iActivityOperation) {
		this.iActivityOperation = iActivityOperation;
	}
	private void changeCols(int col) {
		mGrid.setNumColumns(col);
	}
	/**
	 * In list mode the new count is only stored, and the header switch applies it when returning
	 * to grid mode.
	 */
	public void setCols(int cols) {
		this.cols = cols;
		if(!isList){
			changeCols(cols);
		}
	}
	private void init(Context context) {
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.dirgrid, mBody);
		mGrid = (GridView)view.findViewById(R.id.dirgridlayout);
		if (isList){
			mGrid.setNumColumns(1);
			mHeadButton2.setImageResource(R.drawable.switchg);
		}else {
			mGrid.setNumColumns(cols);
			mHeadButton2.setImageResource(R.drawable.switchl);
		}
		// Provisional copies; the setNow call at the end of init replaces them with sorted ones.
		nowDirList = new ArrayList<DirInfo>(rootDir.getDirInfo(nowId).childDir);
		nowChaList = new ArrayList<ChaInfo>(rootDir.getDirInfo(nowId).childCha);
		mGrid.setOnItemClickListener(this);
		adapter = new DirAdapter();
		mGrid.setAdapter(adapter);
		mHeadButton2.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The header button toggles between a single column and cols columns, with the
				// icon showing the other mode.
				if(isList){
					mHeadButton2.setImageResource(R.drawable.switchl);
					changeCols(cols);
					isList = false;
				}else {
					mHeadButton2.setImageResource(R.drawable.switchg);
					changeCols(1);
					isList = true;
				}
			}
		});
		// The Handler binds to the looper of the thread that builds this view, so replies change
		// the lists and views on that thread.
		dataHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				//3: 模块目录, 4: 目录通道, 7: 搜索
				if(msg.what == INetOperation.GETDIROFMODULE){
					DirTreeEntity dte = (DirTreeEntity)msg.obj;
					if(dte.errno == 0){
						DirInfo di = dte.rootDir;
						// The child count is recorded on the fetched subtree before it is merged
						// into the shared tree.
						di.dirNum = di.childDir.size();
						rootDir.insertDir(di);
						// Search results are not in the tree, so they stay on screen.
						if(!UserBaseInfo.SEARCH.equals(nowId))
							setNow(nowId);
					}else{
						dte.printError(getContext());
					}
				}else if(msg.what == INetOperation.GETCHAOFDIR){
					ChannelOfDirEntity cdle = (ChannelOfDirEntity)msg.obj;
					if(cdle.errno == 0){
						// Channels are always stored in the tree, but the screen is refreshed only
						// when the reply is for the directory now shown.
						rootDir.insertCha(cdle.dirId, cdle.channels);
						if(cdle.dirId.equals(nowId))
							updateNowChaList();
					}else {
						cdle.printError(getContext());
					}
				}else if(msg.what == INetOperation.SEARCH){
					SearchEntity se = (SearchEntity)msg.obj;
					if(se.errno == 0){
						boolean update = true;
						// msg.arg1 is the sequence number from pemSearch, and search.chaNum holds
						// the number of the last applied result. If searches 3 and 4 are sent and
						// 4 answers first, chaNum becomes 4, so the late reply 3 (3 < 4) is
						// dropped.
						if(msg.arg1 < mUserBaseInfo.search.chaNum){
							update = false;
						}
						if(update){
							DirInfo si = se.search;
							si.chaNum = msg.arg1;
							mUserBaseInfo.search = si;
							nowDirList = (ArrayList<DirInfo>)si.childDir.clone();
							nowChaList = (ArrayList<ChaInfo>)si.childCha.clone();
							adapter.notifyDataSetChanged();
							mProgressBar.setVisibility(View.INVISIBLE);
						}
					}else {
						se.printError(getContext());
					}
				}
				// Runs after every branch, errors included, so each request sender's increment is
				// matched once.
				pendingRequests--;
				hiddenpbar();
			}
			
		};
		mBackButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				onBack();
			}
		});
		
		// Weight 1 makes the three footer buttons share the width equally, while the dividers use
		// lp1 and keep their own size.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER;
		//按钮响应
		favAddListener = new OnClickListener() {
			
			public void onClick(View arg0) {
				iActivityOperation.onFooterButton3();
			}
		};
		// In the favourites directory the same button toggles delete mode, and the data-set change
		// makes getView redraw all items with or without markers.
		favDelListener = new OnClickListener() {
			
			public void onClick(View arg0) {
				if(deleting){
					deleting = false;
					fav.button.setImageResource(R.drawable.delete0);
					adapter.notifyDataSetChanged();
				}else {
					deleting = true;
					fav.button.setImageResource(R.drawable.delete1);
					adapter.notifyDataSetChanged();
				}
			}
		};
		fav = new BaseFooterItemView(getContext(),R.drawable.fav2);
		home = new BaseFooterItemView(getContext(),R.drawable.home);
		home.button.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				onHome();
			}
		});
		search = new BaseFooterItemView(getContext(), R.drawable.search);
		search.button.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				showSearch(mSearchBar.isShown());
			}
		});
		mSearchText.addTextChangedListener(this);
		mSearchClear.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				mSearchText.setText("");
			}
		});
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mFooter.addView(fav,lp);
		mFooter.addView(new BaseFooterItemView(getContext(), R.drawable.footerdiver),lp1);
		mFooter.addView(home,lp);
		mFooter.addView(new BaseFooterItemView(getContext(), R.drawable.footerdiver),lp1);
		mFooter.addView(search,lp);
		// A Chinese-locale collator gives the name ordering used by all three comparators below.
		myCollator = Collator.getInstance(Locale.CHINA);
		//排序比较器
		dirComparator = new Comparator<DirInfo>() {

			public int compare(DirInfo object1, DirInfo object2) {
				//名称排序优先，相同名称按编号排
				int sortName = myCollator.compare(object1.name, object2.name);
				if(sortName == 0){
					sortName = myCollator.compare(object1.id, object2.id);
				}
				return sortName;
			}
		};
		chaComparator = new Comparator<ChaInfo>() {

			public int compare(ChaInfo object1, ChaInfo object2) {
				//名称排序优先，相同名称按编号排
				int sortName = myCollator.compare(object1.name, object2.name);
				if(sortName == 0){
					sortName = myCollator.compare(object1.id, object2.id);
				}
				return sortName;
			}
		};
		// Used only for the root level, where modules are ordered by id, not by name.
		moduleComparator = new Comparator<DirInfo>() {

			public int compare(DirInfo object1, DirInfo object2) {
				//module
				int sortName = myCollator.compare(object1.id, object2.id);
				return sortName;
			}
		};
		//设置现在的目录
		setNow(nowId);
	}
	/**
	 * Acts as a toggle: if the bar is already shown, onBack closes it and returns to pId.
	 * Otherwise the shown directory is saved in pId and the last search results kept in
	 * mUserBaseInfo.search are shown.
	 */
	protected void showSearch(boolean isShown) {
		if(isShown){
			onBack();
		}else {
			mSearchBar.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.GONE);
			mSearchText.requestFocus();
			fav.button.setClickable(false);
			fav.button.setImageResource(R.drawable.fav2);
			deleting = false;
			DirInfo si = mUserBaseInfo.search;
			pId = nowId;
			nowId = UserBaseInfo.SEARCH;
			nowDirList = (ArrayList<DirInfo>)si.childDir.clone();
			nowChaList = (ArrayList<ChaInfo>)si.childCha.clone();
			adapter.notifyDataSetChanged();
		}
	}
	protected void onHome() {
		// Leaving the favourites by a footer button ends delete mode, as back does.
		deleting = false;
		setNow(null);
	}
	/**
	 * When delete mode is on, the first back press only leaves that mode. At the root, where both
	 * ids are null, the activity handles back; anywhere else the parent is shown, and after a
	 * search that parent is the directory the search started from.
	 */
	public void onBack() {
		if(deleting){
			deleting = false;
			fav.button.setImageResource(R.drawable.delete0);
			adapter.notifyDataSetChanged();
			return;
		}
		if(mSearchBar.isShown()){
			mTitle.setVisibility(View.VISIBLE);
			mSearchBar.setVisibility(View.GONE);
		}
		if(pId==null&&nowId==null){
			iActivityOperation.onBackButton();
		}else {
			setNow(pId);
		}
	}
	public String getNowId(){
		return nowId;
	}
	/**
	 * A null id resets to the root with no channels. An id missing from the tree only shows a
	 * toast that the favourite is no longer valid, leaving the screen unchanged. The favourite
	 * button is active only below the top level, and in the favourites directory it becomes the
	 * delete toggle.
	 */
	public void setNow(String id) {
		if(mSearchBar.isShown()){
			mTitle.setVisibility(View.VISIBLE);
			mSearchBar.setVisibility(View.GONE);
		}
		if(id == null){
			//id==null,重置为根目录
			DirInfo now = rootDir;
			nowDirList = (ArrayList<DirInfo>)now.childDir.clone();
			nowChaList.clear();
			Collections.sort(nowDirList, moduleComparator);
			mTitle.setText(now.name);
			pId = now.pId;
			nowId = id;
			
			fav.button.setClickable(false);
			fav.button.setImageResource(R.drawable.fav2);
			
		}else{
			DirInfo now = rootDir.getDirInfo(id);
			if(now==null){
				Toast.makeText(getContext(), "该收藏已经失效", Toast.LENGTH_SHORT).show();
				return;
			}
			nowDirList = (ArrayList<DirInfo>)now.childDir.clone();
			nowChaList = (ArrayList<ChaInfo>)now.childCha.clone();
			Collections.sort(nowDirList, dirComparator);
			Collections.sort(nowChaList, chaComparator);
			mTitle.setText(now.name);
			pId = now.pId;
			nowId = id;
			
			if(now.pId!=null){
				fav.button.setClickable(true);
				isFavourite = mUserBaseInfo.isFavourite(now.id);
				if(isFavourite){
					fav.button.setImageResource(R.drawable.fav1);
				}else{
					fav.button.setImageResource(R.drawable.fav0);
				}
				fav.button.setOnClickListener(favAddListener);
			}else {
				fav.button.setClickable(false);
				fav.button.setImageResource(R.drawable.fav2);
			}
			if(UserBaseInfo.FAVOURITE.equals(id)){
				fav.button.setClickable(true);
				fav.button.setImageResource(R.drawable.delete0);
				fav.button.setOnClickListener(favDelListener);
			}else {
				// Channels are fetched only when none are cached, so a directory without channels
				// asks the server again on every visit.
				if(nowChaList.size()== 0){
					getChaOfDir(now.id);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Re-reading from the tree picks up the merged channels and sorts them like setNow does.
	 */
	private void updateNowChaList() {
		// Called only for a reply to the directory now shown.
		DirInfo di = rootDir.getDirInfo(nowId);
		nowChaList = (ArrayList<ChaInfo>)di.childCha.clone();
		Collections.sort(nowChaList, chaComparator);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Only top-level modules (pId null) not in skipModule have their directory trees fetched. Each
	 * fetch adds one to pendingRequests.
	 */
	private void getModuleData() {
		for(DirInfo di : nowDirList){
			if(di.pId == null && !(rootDir.skipModule.contains(di.id))){
				getDirOfModule(di.id,di.name);
			}
		}
	}

	/**
	 * handleMessage casts msg.obj according to the what code, so the code and the entity type set
	 * here must match.
	 */
	private void getChaOfDir(String dirId) {
		pendingRequests++;
		showpbar();
		Message msg = Message.obtain(dataHandler,INetOperation.GETCHAOFDIR);
		ChannelOfDirEntity cdle = new ChannelOfDirEntity(dirId);
		msg.obj = cdle;
		APICaller caller = new APICaller(mUserBaseInfo.mNetOperationLoader);
		caller.execute(msg);
	}

	private void getDirOfModule(String dirId,String dirName) {
		pendingRequests++;
		showpbar();
		Message msg = Message.obtain(dataHandler,INetOperation.GETDIROFMODULE);
		DirTreeEntity dte = new DirTreeEntity(dirName, dirId);
		msg.obj = dte;
		APICaller caller = new APICaller(mUserBaseInfo.mNetOperationLoader);
		caller.execute(msg);
	}
	/**
	 * Hiding waits until every outstanding request has answered; a count below zero also hides the
	 * bar.
	 */
	private void hiddenpbar() {
		if(pendingRequests < 1){
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	private void showpbar() {
		if(!mProgressBar.isShown()){
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	private void setRootDirInfo(DirInfo rootDir){
		this.rootDir = rootDir;
	}
	public DirInfo getRootDirInfo(){
		return rootDir;
	}

	/**
	 * Maps positions over both lists: with 2 directories and 3 channels, getCount is 5 and
	 * position 3 is channel index 3 - 2 = 1.
	 */
	class DirAdapter extends BaseAdapter{
		public int getCount() {
			return nowChaList.size()+nowDirList.size();
		}

		public Object getItem(int position) {
			int dirSize = nowDirList.size();
			return position < dirSize ? nowDirList.get(position) : nowChaList.get(position - dirSize);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(isList)
			{
				
				DirListItemView itemView = new DirListItemView(getContext());
				// The top divider is hidden on the first row only.
				if(position == 0){
					itemView.tdivier.setVisibility(View.INVISIBLE);
				}else {
					itemView.tdivier.setVisibility(View.VISIBLE);
				}
				Object item = getItem(position);
				if(item instanceof DirInfo){
					itemView.setData((DirInfo)item);
					// Top-level modules get no arrow on the right.
					if(((DirInfo)item).pId == null){
						itemView.right.setVisibility(View.GONE);
					}else {
						itemView.right.setVisibility(View.VISIBLE);
					}
				}else if(item instanceof ChaInfo){
					itemView.setData((ChaInfo)item);
				}
				if(deleting){
					PEMHelper.addToImageView(itemView.icon, getContext().getResources().getDrawable(R.drawable.delmarker));
				}
				
				return itemView;
			}else{
				DirGridItemView itemView = new DirGridItemView(getContext());
				
				Object item = getItem(position);
				if(item instanceof DirInfo){
					itemView.setData((DirInfo)item);
				}else if(item instanceof ChaInfo){
					itemView.setData((ChaInfo)item);
				}
				
				if(deleting){
					PEMHelper.addToImageView(itemView.icon, getContext().getResources().getDrawable(R.drawable.delmarker));
				}
				
				return itemView;
			}
		}
		
	}

	/**
	 * In delete mode a tap removes the item from the shown list and from the user's favourites.
	 * Otherwise skipped modules open directly, other directories are entered, and channels are
	 * played.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(deleting){
			Object item = adapter.getItem(position);
			if(item instanceof DirInfo){
				DirInfo di = (DirInfo)item;
				nowDirList.remove(item);
				mUserBaseInfo.removeFavourite(di.id);
			}else {
				ChaInfo ci = (ChaInfo)item;
				mUserBaseInfo.removeFavourite(ci.id);
				nowChaList.remove(item);
			}
			adapter.notifyDataSetChanged();
		}else {
			Object item = adapter.getItem(position);
			if(item instanceof DirInfo){
				DirInfo di = (DirInfo)item;
				if(rootDir.skipModule.contains(di.id)){
					openModule(di);
				}else{
					setNow(di.id);
				}
			}else if(item instanceof ChaInfo){
				// The channel index is the position minus the number of directories: position 4
				// with 3 directories gives index 1.
				openChannel((ChaInfo)item,position - nowDirList.size());
			}
		}
	}

	/**
	 * Fixed module ids map to their own screens or to the favourites directory. Any other skipped
	 * module opens WebUI, with its phy string as the data URI and its name as an extra.
	 */
	private void openModule(DirInfo di) {
		String id = di.id;
		if(id.equals(UserBaseInfo.ABOUT)){
			Login.about(getContext());
		}else if(id.equals(UserBaseInfo.SNAPSHOT)){
			Intent intent = new Intent();
			intent.setClass(getContext(), ImageGrid.class);
			getContext().startActivity(intent);
		}else if(id.equals(UserBaseInfo.FAVOURITE)){
			setNow(UserBaseInfo.FAVOURITE);
		}else if(id.equals(UserBaseInfo.MAP)){
			Intent intent = new Intent();
			intent.setClass(getContext(), MapListActivity.class);
			getContext().startActivity(intent);
		}else if(id.equals(UserBaseInfo.SETTING)){
			Intent intent = new Intent();
			intent.setClass(getContext(), PreferenceActivity.class);
			getContext().startActivity(intent);
		}else if(id.equals(UserBaseInfo.MESSAGE)){
			Intent intent = new Intent();
			intent.setClass(getContext(), MessageListActivity.class);
			getContext().startActivity(intent);
		}else {
			Intent intent = new Intent(getContext(), WebUI.class);
			intent.setData(Uri.parse(di.phy));
			intent.putExtra("name", di.name);
			getContext().startActivity(intent);
		}
	}
	/**
	 * Disabled channels do nothing. The player receives the shown channel list by reference,
	 * together with the title, the ids and the tapped index. The caller class is chosen only when
	 * the type is TYPE_CHA or TYPE_File.
	 */
	private void openChannel(ChaInfo ci,int pos) {
		if(ci.isEnable()){
			String callerType = getType(nowId);
			if(callerType.equals(DirInfo.TYPE_CHA))
				mUserBaseInfo.setPlayCaller(NetSDKCaller.class);
			else if(callerType.equals(DirInfo.TYPE_File))
				mUserBaseInfo.setPlayCaller(NetFileSDKCaller.class);
			DirInfo di = new DirInfo();
			di.name = mTitle.getText().toString();
			di.childCha = nowChaList;
			di.id = nowId;
			di.pId = pId;
			mUserBaseInfo.playList = di;
			mUserBaseInfo.index = pos;
			Intent intent = new Intent();
			intent.setClass(getContext(), PEMPlayView.class);
			getContext().startActivity(intent);
		}
	}
	/**
	 * Walks up through pId until it reaches a parent that is TYPE_CHA or TYPE_File; favourites and
	 * search count as TYPE_CHA. For example, a directory D whose parent P has pId TYPE_File
	 * returns TYPE_File after one recursive call.
	 */
	private String getType(String id) {
		if(id.equals(DirInfo.TYPE_CHA)||id.equals(DirInfo.TYPE_File)){
			return id;
		}else {
			if(id.equals(UserBaseInfo.FAVOURITE)||id.equals(UserBaseInfo.SEARCH)){
				return DirInfo.TYPE_CHA;
			}else {
				DirInfo di = rootDir.getDirInfo(id);
				if(!(di.pId.equals(DirInfo.TYPE_CHA)||di.pId.equals(DirInfo.TYPE_File)))
					return getType(di.pId);
				else {
					return di.pId;
				}
			}
		}
	}
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	/**
	 * Each edit while the bar is shown sends a new search. Clearing the text sends nothing, so the
	 * earlier results stay on screen.
	 */
	public void afterTextChanged(Editable s) {
		if(mSearchBar.isShown()&&s.length()!=0){
			pemSearch(s.toString());
		}
	}
	private void pemSearch(String key) {
		pendingRequests++;
		showpbar();
		Message msg = Message.obtain(dataHandler, INetOperation.SEARCH);
		
		// The number used here lets the SEARCH branch of handleMessage drop replies older than the
		// one it last applied.
		msg.arg1 = searchqueue;
		searchqueue++;
		
		SearchEntity se = new SearchEntity();
		se.key = key;
		msg.obj = se;
		APICaller caller = new APICaller(mUserBaseInfo.mNetOperationLoader);
		caller.execute(msg);
	}
}
