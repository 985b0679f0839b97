/*
 * Abstract screen frame for subclasses: the constructor inflates a shared layout with header,
 * title, search bar, progress bar, body and footer, and keeps each part in a protected field. It
 * also creates a PdMenu, takes the application object as UserBaseInfo, and paints header, footer
 * and background from the skin picked by the stored platform. Subclasses fill mBody and mFooter
 * and use these fields once the super constructor returns.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvaza.network.NetOperationLoader;
import com.dorvaza.pem.R;
import com.dorvaza.pem.UserBaseInfo;
import com.dorvaza.ui.Skin;

public abstract class BaseFrameView extends LinearLayout {
	protected NetOperationLoader mNetOperation;
	protected UserBaseInfo mUserBaseInfo;
	public PdMenu mPdMenu;

	/**
	 * 通过view得到viewgroup中的控件。
	 * 
	 */
	protected RelativeLayout mHeader;
	protected RelativeLayout mRootLayout;
	protected ImageButton mHeadButton2;
	protected ImageButton mBackButton;
	protected TextView mTitle;
	protected LinearLayout mBody;
	protected LinearLayout mFooter;
	protected LinearLayout mSearchBar;
	protected EditText mSearchText;
	protected ImageView mSearchClear;
	protected ProgressBar mProgressBar;
	protected RelativeLayout mFooterBack;
	protected RelativeLayout mHeaderBack;
	protected ImageView mBackGround;

	public BaseFrameView(Context context, String title) {
		super(context);
		// The cast requires the application class to be UserBaseInfo; with any other application
		// class construction fails with a ClassCastException.
		mUserBaseInfo = (UserBaseInfo) getContext().getApplicationContext();
		// Inflating with this as root attaches the layout to this view and returns the root, so
		// rootview is this frame itself and the lookups below search its children.
		View rootview = LayoutInflater.from(context).inflate(
				R.layout.baseframeview, this);
		mPdMenu = new PdMenu(context);
        
		/**
		 * 添加控件。
		 * 
		 */
		mHeader = (RelativeLayout) rootview.findViewById(R.id.baseheader);
		mRootLayout = (RelativeLayout) rootview.findViewById(R.id.baseroot);
		mHeadButton2 = (ImageButton) rootview
				.findViewById(R.id.baseheadbutton2);
		mBackButton = (ImageButton) rootview.findViewById(R.id.basebackbutton);
		mTitle = (TextView) rootview.findViewById(R.id.basetitle);
		mTitle.setText(title);
		mBody = (LinearLayout) rootview.findViewById(R.id.basebody);
		mFooter = (LinearLayout) rootview.findViewById(R.id.basefooter);
		mSearchBar = (LinearLayout) rootview.findViewById(R.id.searchbar);
		mSearchText = (EditText) rootview.findViewById(R.id.searchtext);
		mSearchClear = (ImageView) rootview.findViewById(R.id.searchclear);
		mProgressBar = (ProgressBar) rootview
				.findViewById(R.id.baseheaderprogressBar);
		mFooterBack = (RelativeLayout) rootview.findViewById(R.id.basefooterback);
		mHeaderBack = (RelativeLayout) rootview.findViewById(R.id.baseheaderback);
		mBackGround = (ImageView) rootview.findViewById(R.id.basebackground);
		// Skin resources are applied only once here, so a later platform change shows only in
		// frames created afterwards.
		PEMPreferences preferences = PEMPreferences
				.getInstence(getContext());
		Skin skin = Skin.getSkin(preferences.getPlatform());
		mFooterBack.setBackgroundResource(skin.mBaseFooter);
		mHeaderBack.setBackgroundResource(skin.mBaseHeader);
		mBackGround.setImageResource(skin.mBaseBackGround);
	}

}
