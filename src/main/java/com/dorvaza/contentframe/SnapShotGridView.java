/*
 * Shows the files in the PEM folder on external storage as a grid of thumbnails or a one-column
 * list, and lets the user open, play or delete them. getImages fills the shared list fs, and the
 * inner adapter draws each entry by type: ".rcf" files are recordings shown with a separate
 * thumbnail image plus a movie marker, and other files are images. The deleting flag is toggled by
 * the footer delete button and cleared by back. While it is set, a tap deletes instead of opening,
 * and every item gets a delete marker. Back and the photo button call the IActivityOperation,
 * which must be set first.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.network.FileSDkCaller;
import com.dorvaza.pem.ImageViewer;
import com.dorvaza.pem.R;
import com.dorvaza.player.PEMPlayView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class SnapShotGridView extends BaseFrameView {
	private GridView mGrid;
	/**
	 * Backing list for the adapter. Its order is whatever listFiles returns, and getImages
	 * replaces it on each reload.
	 */
	private List<File> fs;
	private ImageAdapter ia;
	private boolean isList = false;
	private BaseFooterItemView takephoto;
	private BaseFooterItemView del;
	/**
	 * Target size passed to creatSampleImage for grid cells. List rows use a fixed 54 instead.
	 */
	private int imageWidth;
	/**
	 * Column count for grid mode; list mode always uses one column.
	 */
	private int cols;
	private IActivityOperation iActivityOperation;
	
	public void setiActivityOperation(IActivityOperation iActivityOperation) {
		this.iActivityOperation = iActivityOperation;
	}

	public SnapShotGridView(Context context,String viewTitle,int colnum,int imageWidth) {
		super(context, viewTitle);
		LayoutInflater inflater=LayoutInflater.from(context);
	    View v=inflater.inflate(R.layout.snapview, mBody);
		mGrid=(GridView)v.findViewById(R.id.snapimagegrid);
		mProgressBar.setVisibility(View.INVISIBLE);
		this.cols=colnum;
		this.imageWidth=imageWidth;
		fs=new ArrayList<File>();
		ia=new ImageAdapter();
		mGrid.setAdapter(ia);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// In delete mode every tap deletes, whatever the item type. Otherwise images open
				// the viewer and recordings open the player; directories and unknown entries do
				// nothing.
				if(deleting)
					deleteFile(pos);
				else{
					int type=ia.getItemViewType(pos);
					if(type==ImageAdapter.itImage)
						startViewer(pos);
					else if(type==ImageAdapter.itMovie)
						startPlayer(pos);
				}
			}
		});
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back first leaves delete mode and only leaves the view when delete mode is
				// already off.
				if(deleting){
					deleting=false;
					del.button.setImageResource(R.drawable.delete0);
					ia.notifyDataSetChanged();
				}else
					iActivityOperation.onBackButton();
			}
		});
		mHeadButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between grid and list modes and swaps the header icon to show the other
				// mode.
				if(isList){
					mHeadButton2.setImageResource(R.drawable.switchl);
					changeCols(SnapShotGridView.this.cols);
					isList=false;
				}else{
					mHeadButton2.setImageResource(R.drawable.switchg);
					changeCols(1);
					isList=true;
				}
				// The shown items are made again in the new mode.
				ia.notifyDataSetChanged();
			}
		});
		mFooter.setVisibility(View.VISIBLE);
		del=new BaseFooterItemView(getContext(), R.drawable.delete0);
		del.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(deleting){
					deleting=false;
					del.button.setImageResource(R.drawable.delete0);
					ia.notifyDataSetChanged();
				}else{
					deleting=true;
					del.button.setImageResource(R.drawable.delete1);
					ia.notifyDataSetChanged();
				}
			}
		});
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.weight=1;
		lp.gravity=Gravity.CENTER;
		takephoto=new BaseFooterItemView(getContext(), R.drawable.photo);
		takephoto.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iActivityOperation.onFooterButton2();
			}
		});
		mFooter.addView(del,lp);
		mFooter.addView(takephoto,lp);
		// isList is still false here, so the grid starts with cols columns.
		if(isList){
			mGrid.setNumColumns(1);
			mHeadButton2.setImageResource(R.drawable.switchg);
		}else{
			mGrid.setNumColumns(cols);
			mHeadButton2.setImageResource(R.drawable.switchl);
		}
		getImages();
	}

	private void changeCols(int cols) {
		mGrid.setNumColumns(cols);
		mGrid.invalidate();
	}

	/**
	 * In list mode only the stored values change; the new column count is applied the next time
	 * the view switches back to grid mode.
	 */
	public void setCols(int cols,int imageWidth) {
		this.cols = cols;
		this.imageWidth=imageWidth;
		if(!isList)
		changeCols(this.cols);
	}
	
	/**
	 * The viewer receives image paths only, so the tapped index is lowered once for each non-image
	 * entry before it. For example, with [image, recording, image], tapping position 2 sends two
	 * paths with index 1.
	 */
	protected void startViewer(int position){
		Bundle bundle = new Bundle();
		int tmp=position;
		ArrayList<String> fss=new ArrayList<String>();
			for(int i=0;i<fs.size();i++) {
				if(ia.getItemViewType(i) == ImageAdapter.itImage)
				fss.add(fs.get(i).getAbsolutePath());
				else if(position>i) tmp--;
			}
		bundle.putStringArrayList("fs", fss);
		bundle.putInt("index", tmp);
		Intent intent = new Intent(getContext(),ImageViewer.class);
		intent.putExtras(bundle);
		getContext().startActivity(intent);
	}
	
	public void getImages(){
			// listFiles returns null when the folder is missing; that case leaves fs empty.
			File f=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/PEM/");
			File[] tmp=f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					boolean res=false;
					if(!pathname.isDirectory()){
						if(pathname.isFile()){
							String name=pathname.getAbsolutePath();
							if(name.endsWith(".jpeg")||name.endsWith(".bmp")||name.endsWith(".jpg")||name.endsWith(".png")||name.endsWith(".rcf")){
								res=true;
							}
						}
					}
					return res;
				}
			});
			fs=new ArrayList<File>();
			if(tmp!=null)
			for(int i=0;i<tmp.length;i++){
				fs.add(tmp[i]);
			}
			ia.notifyDataSetChanged();
	}


	/**
	 * Reads the outer fs, isList and deleting fields directly, so callers must call
	 * notifyDataSetChanged after changing any of them.
	 */
	class ImageAdapter extends BaseAdapter{
		public static final int itImage=0;
		public static final int itDirectory=1;
		public static final int itMovie=2;
		/**
		 * -1 is the ListView value for views that are never recycled. It is returned for an entry
		 * that is neither a file nor a directory, for example one removed since the last listing.
		 */
		public static final int itUnknow=-1;
		@Override
		public int getCount() {
			if(fs==null||fs.size()==0)
				return 0;
			else
				return fs.size();
		}

		@Override
		public Object getItem(int i) {
			if(fs==null||fs.size()==0)
				return null;
			else
				return fs.get(i);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, and ids are declared unstable.
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(isList){
				DirListItemView view1;
				// A recycled view is reused only if it matches the current mode, since after a
				// mode switch it may still be the other mode's type.
				if(convertView==null||!(convertView instanceof DirListItemView))
					view1=new DirListItemView(getContext());
				else{
					view1=(DirListItemView)convertView;
				}
				view=view1;
				view1.maintv.setVisibility(View.VISIBLE);
				view1.maintv.setText(fs.get(position).getName());
				view1.right.setVisibility(View.GONE);
				view1.root.setBackgroundDrawable(null);
				view1.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int type=getItemViewType(position);
				switch(type){
				case itMovie:
					// The thumbnail path is the recording path with ".rcf" removed, for example
					// ".../a.rcf" gives ".../a". Note that replace removes every occurrence, not
					// just the suffix.
					String tmp=fs.get(position).getAbsolutePath().replace(".rcf", "");
					// List rows load the recording thumbnail directly from its path. Grid cells
					// below sample it to imageWidth instead.
					BitmapDrawable bDrawable=new BitmapDrawable(tmp);
					Drawable d=getContext().getResources().getDrawable(R.drawable.moviemarker);
					Drawable[] drawables={bDrawable,d};
					LayerDrawable ld=new LayerDrawable(drawables);
					view1.icon.setImageDrawable(ld);
					break;
				case itDirectory:
					view1.icon.setImageResource(R.drawable.lshh);
					break;
				case itImage:
					// List icons are sampled to 54, regardless of imageWidth.
					Bitmap bm=PEMHelper.creatSampleImage(fs.get(position).getAbsolutePath(), 54);
					view1.icon.setImageBitmap(bm);
					break;
				}
				// In delete mode a delete marker is drawn over the icon.
				if(deleting)
					PEMHelper.addToImageView(view1.icon, getContext().getResources().getDrawable(R.drawable.delmarker));
			}else{
				ImageView view1;
				if(convertView==null||!(convertView instanceof ImageView))
					view1=new ImageView(getContext());
				else{
					view1=(ImageView)convertView;
				}
				view=view1;
				int type=getItemViewType(position);
				switch(type){
				case itMovie:
					String tmp=fs.get(position).getAbsolutePath().replace(".rcf", "");
					BitmapDrawable bDrawable=new BitmapDrawable(PEMHelper.creatSampleImage(tmp,imageWidth));
					Drawable d=getContext().getResources().getDrawable(R.drawable.moviemarker);
					Drawable[] drawables={bDrawable,d};
					LayerDrawable ld=new LayerDrawable(drawables);
					view1.setImageDrawable(ld);
					break;
				case itDirectory:
					view1.setImageResource(R.drawable.lshh);
					break;
				case itImage:
					BitmapDrawable eDrawable=new BitmapDrawable(PEMHelper.creatSampleImage(fs.get(position).getAbsolutePath(), imageWidth));
					view1.setImageDrawable(eDrawable);
					break;
				}
				if(deleting)
					PEMHelper.addToImageView(view1, getContext().getResources().getDrawable(R.drawable.delmarker));
				// Stretches the drawable to fill the cell in grid mode.
				view1.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			// The type is read from the disk on every call, so it can change if the file changes
			// outside this view.
			File tmp=fs.get(position);
			if(tmp.isDirectory()){
				return itDirectory;
			}else if(tmp.isFile()){
				if(tmp.getAbsolutePath().endsWith(".rcf"))
					return itMovie;
				else
					return itImage;
			}else
				return itUnknow;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean isEmpty() {
			return (fs==null||fs.size()==0);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
	}
	/**
	 * Builds a one-entry playlist holding the tapped recording. It stores that playlist with index
	 * 0 and FileSDkCaller as the play caller in mUserBaseInfo, then opens PEMPlayView.
	 */
	protected void startPlayer(int position) {
		File f=fs.get(position);
		DirInfo di=new DirInfo();
		di.name="录像";
		ChaInfo ci=new ChaInfo();
		ci.phy=f.getAbsolutePath();
		ci.name=f.getName();
		di.childCha.add(ci);
		mUserBaseInfo.playList=di;
		mUserBaseInfo.index=0;
		mUserBaseInfo.setPlayCaller(FileSDkCaller.class);
		Intent intent = new Intent(getContext(), PEMPlayView.class);
		getContext().startActivity(intent);
	}
	
	/**
	 * If the file no longer exists nothing happens, and the entry stays in the list.
	 */
	private void deleteFile(int pos) {
		File f=(File)ia.getItem(pos);
		if(f.exists()){
			// Deleting a recording also deletes its thumbnail at the path with ".rcf" removed, if
			// that thumbnail exists.
			if(ia.getItemViewType(pos)==ImageAdapter.itMovie){
				// a recording's thumbnail sits at the same path without ".rcf"
				String tmp=f.getAbsolutePath().replace(".rcf", "");
				File image=new File(tmp);
				if(image.exists()){
					image.delete();
				}
			}
			// The entry is removed by object before the file itself is deleted, then the grid is
			// redrawn.
			fs.remove(f);
			f.delete();
			ia.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shared by the tap listener, the back and delete buttons and the adapter; it starts false, so
	 * taps open items.
	 */
	protected boolean deleting=false;
}
