/*
 * Shows a list of image file paths full screen in a gallery, starting at the given index, with
 * footer buttons to upload, inspect and delete the selected image. The gallery reports taps
 * through FooterOp, which shows or hides the footer, its backing and the zoom controls together.
 * Uploads run through an UploadHelper whose handler drives a progress bar and a cancel button in
 * the header. loadData must be called after construction to attach the adapter, and
 * setiActivityOperation must be called before the back button is used.
 */
package com.dorvaza.contentframe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.dorvaza.network.UploadHelper;
import com.dorvaza.pem.R;

import java.io.File;
import java.util.ArrayList;

public class ImageViewerView extends BaseFrameView {
	/**
	 * Static, so every viewer shares the heights recorded by the last loadData call. They stay 0
	 * if loadData runs before layout.
	 */
	private static float headHeight;
	private static float footHeight;
	private MyGallery mGallery;
	/**
	 * The same list object the caller passed in, so deletions here also shrink the caller's list.
	 */
	protected ArrayList<String> fs;
	private int index;
	private ZoomControls zoom;
	private ImageAdapter ia = null;
	public BaseFooterItemView uploading;

	public BaseFooterItemView details;
	private BaseFooterItemView delete;
	private LinearLayout.LayoutParams lp;
	private boolean remove;
	private IActivityOperation iActivityOperation;
	private MyProgress uploadProgress;
	protected UploadHelper uploadHelper;

	public ImageViewerView(Context context, String name, ArrayList<String> fs,
			int index) {
		super(context, name);
		uploadProgress = new MyProgress(context, null,
				android.R.attr.progressBarStyleHorizontal);
		LayoutInflater inflater = LayoutInflater.from(context);
		mGallery = (MyGallery) inflater.inflate(R.layout.imageviewer1, mBody)
				.findViewById(R.id.mygalery1);
		this.fs = fs;
		this.index = index;
		mGallery.setSpacing(10);
		mGallery.getSelectedView();
		mGallery.setFooterOp(new MyGallery.FooterOp() {

			public void showFooter() {
				mFooter.setVisibility(View.VISIBLE);
				mFooterBack.setVisibility(View.VISIBLE);
				zoom.setVisibility(View.VISIBLE);
				invalidate();
			}

			public void dismissFooter() {
				mFooter.setVisibility(View.GONE);
				mFooterBack.setVisibility(View.GONE);
				zoom.setVisibility(View.GONE);
				invalidate();
			}
		});
		RelativeLayout relative = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		zoom = (ZoomControls) findViewById(R.id.zoomControl);
		relative.setVisibility(View.VISIBLE);
		zoom.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((myiv) mGallery.getSelectedView()).magnify();
			}
		});
		zoom.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((myiv) mGallery.getSelectedView()).reduce();
			}
		});

		// A zoomed image takes the first press to return to its normal scale. Only an unscaled
		// image, or no selection, closes the viewer through iActivityOperation.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myiv tv = (myiv) mGallery.getSelectedView();
				if (tv != null && tv.isScale()) {
					tv.reset();
					tv.invalidate();
				} else {
					mGallery.postInvalidate();
					iActivityOperation.onBackButton();
				}
			}
		});
		// A 500 by 40 pixel bar placed between the back button and the second header button.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(500,
				40);
		lp1.addRule(RelativeLayout.RIGHT_OF, R.id.basebackbutton);
		lp1.addRule(RelativeLayout.LEFT_OF, R.id.baseheadbutton2);
		lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		mHeader.addView(uploadProgress, lp1);
		mBackGround.setBackgroundColor(Color.BLACK);
		mBackGround.setImageBitmap(null);
		uploadProgress.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mHeadButton2.setImageResource(R.drawable.close1);
		mHeadButton2.setVisibility(View.INVISIBLE);
		// Cancels the running upload. This button is shown only by uploadFile, which also creates
		// uploadHelper, and it is hidden again when the result message arrives.
		mHeadButton2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				uploadHelper.stop();
				uploadProgress.setProgress(0);
				uploadProgress.setVisibility(View.INVISIBLE);
				mHeadButton2.setVisibility(View.INVISIBLE);
			}
		});

		uploading = new BaseFooterItemView(getContext(),
				R.drawable.upload);
		details = new BaseFooterItemView(
				getContext(), R.drawable.information);
		delete = new BaseFooterItemView(
				getContext(), R.drawable.delete);

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER;
		mFooter.setVisibility(View.VISIBLE);
		zoom.setVisibility(View.INVISIBLE);
		// The upload button is added only on platform 1, though its listener is set on every
		// platform.
		if (PEMPreferences.getInstence(getContext()).getPlatform() == 1)
		{
			mFooter.addView(uploading, lp);
		}
		mFooter.addView(details, lp);
		mFooter.addView(delete, lp);
		uploading.button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A second upload is refused while one is running; otherwise the user confirms
				// before uploadFile starts.
				if (uploadHelper != null && uploadHelper.isUploading()) {
					Toast.makeText(getContext(), "上传中请稍等...",
							Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(getContext())
							.setTitle("上传图片")
							.setMessage("你确定要上传这张图片吗?")
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											uploadFile();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			}
		});
		details.button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				details();
			}
		});
		delete.button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delet();
			}
		});
	}

	/**
	 * Only the first call builds the adapter and selects the start index, so later calls do not
	 * jump back to it. The footer starts hidden until the gallery shows it. Every call records the
	 * header and footer heights.
	 */
	public void loadData() {
		if (ia == null) {
			ia = new ImageAdapter();
			mGallery.setAdapter(ia);
			mGallery.setSelection(index);
			mFooter.setVisibility(View.GONE);
			mFooterBack.setVisibility(View.GONE);
		}

		headHeight = mHeader.getHeight();
		footHeight = mFooter.getHeight();

	}

	public static float getfoot() {
		return footHeight;
	}

	public static float gethead() {
		return headHeight;
	}

	public void setiActivityOperation(
			IActivityOperation iActivityOperation)
	{
		this.iActivityOperation = iActivityOperation;
	}

	public class ImageAdapter extends BaseAdapter {
		public int getCount() {
			return fs.size();
		}

		public Object getItem(int position) {
			return fs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Height of the gallery's parent, taken on the first getView that sees a non-zero height
		 * and reused for every later image. The width is read on each call.
		 */
		private int first = 0;

		public View getView(int position, View convertView, ViewGroup parent) {

			myiv iv;
			if (convertView == null) {
				iv = new myiv(getContext());
				iv.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			} else {
				iv = (myiv) convertView;
			}
			if (first == 0) {
				first = ((View) parent.getParent()).getHeight();
			}
			// Each image is decoded in full from its path every time the gallery asks for it.
			Bitmap bm = BitmapFactory.decodeFile(fs.get(position));
			iv.setImageBitmap(bm, ((View) parent.getParent()).getWidth(), first);
			return iv;
		}
	}

	public void details() {
		int position = mGallery.getSelectedItemPosition();
		// Nothing is selected once every image is deleted.
		if (position == Gallery.INVALID_POSITION)
			return;
		File f = new File(fs.get(position));
		// hh is the 12-hour clock hour.
		String format = "yyyy年MM月dd日hh:mm";
		CharSequence date = DateFormat.format(format, f.lastModified());
		String name = f.getName();
		// Integer division drops the remainder, so a 1536-byte file reads as 1 KB and anything
		// under 1024 bytes reads as 0 KB.
		long lenght = f.length() / 1024;
		// The bitmap is decoded only to read its pixel width and height.
		Bitmap bmp = BitmapFactory.decodeFile(fs.get(position));
		int width = bmp.getWidth();
		int hight = bmp.getHeight();
		new AlertDialog.Builder(getContext())
				.setTitle("文件信息")
				.setMessage(
						name + "\n图片大小:" + lenght + "KB" + "\n长：" + width + "px"
								+ "\n宽：" + hight + "px" + "\n截图日期：" + "\n"
								+ date)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	public void delet() {
		new AlertDialog.Builder(getContext())
				.setTitle("删除")
				.setMessage("你确定要删这张图片吗?")
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								del();

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	/**
	 * Runs after the confirmation in delet. The path leaves the list only if the file was actually
	 * deleted, and then the adapter is told so the gallery redraws from the shorter list.
	 */
	public void del() {
		int position = mGallery.getSelectedItemPosition();
		if (position == Gallery.INVALID_POSITION)
			return;
		File file = new File(fs.get(position));
		remove = file.delete();
		if (remove) {
			fs.remove(position);
			ia.notifyDataSetChanged();
		}
	}

	/**
	 * Each call makes a new UploadHelper tied to a handler created on the calling thread.
	 */
	private void uploadFile() {
		int position = mGallery.getSelectedItemPosition();
		if (position == Gallery.INVALID_POSITION)
			return;
		File f = new File(fs.get(position));
		mHeadButton2.setVisibility(View.VISIBLE);
		uploadProgress.setVisibility(View.VISIBLE);
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// 4660: upload progress, 4661: upload result
				if (msg.what == 4660) {
					uploadProgress.incrementProgressBy(msg.arg1);
					Log.v("time", "发送");
				} else if (msg.what == 4661) {
					showDialog((String) msg.obj);
					Log.v("time", "结果");
					mHeadButton2.setVisibility(View.INVISIBLE);
					uploadProgress.setVisibility(View.INVISIBLE);
				} else {
					super.handleMessage(msg);
				}
			}
		};
		uploadHelper = new UploadHelper(
				handler, mUserBaseInfo);
		// The bar runs from 0 to the file length in bytes, and each progress message adds
		// msg.arg1. A 2048-byte file fills the bar once the increments total 2048.
		uploadProgress.setMax((int) f.length());
		uploadProgress.setProgress(0);
		uploadHelper.execute(f);
	}

	/**
	 * Shows the upload result text as a short toast rather than a dialog.
	 */
	private void showDialog(String trim) {
		Toast.makeText(getContext(), trim, Toast.LENGTH_SHORT).show();
	}

}
