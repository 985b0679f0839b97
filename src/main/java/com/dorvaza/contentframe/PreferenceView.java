/*
 * Builds a settings screen inside the base frame. It loads the cache time and push-message flag
 * from PEMPreferences and keeps the cache-time text field and seek bar showing the same number.
 * Back goes through onBack, which saves both values, restarts the push message service and then
 * hands control to the IActivityOperation. setiActivityOperation must therefore be called before
 * the user can press back.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dorvaza.pem.Login;
import com.dorvaza.pem.R;

public class PreferenceView extends BaseFrameView {
	private EditText mCacheTime;
	private SeekBar mSeeker;
	private Button  mClearButton;
	private Button  mAboutButton;
	private CheckBox mPushMessage;
	private LayoutInflater inflater;
	private IActivityOperation mActivityOperation;
	public PreferenceView(Context context,String viewTitle) {
		super(context,viewTitle);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		// The progress bar, second header button and footer are not used on this screen, so they
		// are hidden.
		mProgressBar.setVisibility(View.GONE);
		mHeadButton2.setVisibility(View.INVISIBLE);
		inflater = LayoutInflater.from(context);
		// With a non-null parent, inflate attaches the layout to mBody and returns mBody itself,
		// so mBody must be a LinearLayout for this cast to hold.
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.pempreference, mBody);
		mFooter.setVisibility(View.GONE);
		mCacheTime = (EditText) v.findViewById(R.id.cachetime);
		mSeeker = (SeekBar)v.findViewById(R.id.cachetimeseeker);
		PEMPreferences preferences = PEMPreferences.getInstence(getContext());
		int cachetime = preferences.getCacheTime();
		mCacheTime.setText(String.valueOf(cachetime));
		// Puts the cursor after the loaded digits rather than at the start.
		mCacheTime.setSelection(mCacheTime.length());
		mCacheTime.clearFocus();
		// The seek bar starts at the stored value; its maximum comes from the layout, not from
		// this code.
		mSeeker.setProgress(cachetime);
		// Mirrors typed text into the seek bar and rejects anything that is not a whole number
		// from 0 to 1000.
		mCacheTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int ct;
				// An empty field counts as 0, the same rule savePreference uses.
				if(s.length()==0){
					ct=0;
					mSeeker.setProgress(ct);
				}else{
					// Starting at -1 sends unparsable text into the out-of-range branch. For
					// example "abc" or "1500" resets the text to "200", which re-enters this
					// listener, parses as 200 and moves the seek bar there.
					ct=-1;
					try{
						ct=Integer.parseInt(s.toString());
					}catch(Exception e){
						
					}
					if(ct < 0 || ct >1000){
						mCacheTime.setText("200");
						mCacheTime.setSelection(mCacheTime.length());
						Toast.makeText(getContext(), "请输入0-1000之间的数字", Toast.LENGTH_SHORT).show();
					}else{
						mSeeker.setProgress(ct);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags by the user are copied into the text. Progress set from code reports
				// fromUser false, so the text watcher and this listener do not feed each other
				// endlessly.
				if(fromUser){
					mCacheTime.setText(String.valueOf(progress));
					mCacheTime.setSelection(mCacheTime.length());
				}
			}
		});
		mClearButton=(Button)v.findViewById(R.id.clearprefer);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearAlert();
			}
		});
		mAboutButton=(Button)v.findViewById(R.id.preabout);
		mAboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Login.about(getContext());
			}
		});
		mPushMessage=(CheckBox)v.findViewById(R.id.pushmessage);
		mPushMessage.setChecked(preferences.getPushMessage());
		// The push-message row is hidden, but the checkbox is still loaded here and saved in
		// savePreference.
		LinearLayout pmview=(LinearLayout)v.findViewById(R.id.pmview);
		pmview.setVisibility(View.GONE);
	}
	
	
	/**
	 * Asks for confirmation before resetting. Only the positive button touches any data.
	 */
	protected void showClearAlert() {
		android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(getContext());
		builder.setMessage("是否要清除所有用户数据");
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The fields are reset before the stored preferences are cleared. Setting "200"
				// runs the text watcher, which moves the seek bar to 200 as well.
				mCacheTime.setText("200");
				mCacheTime.setSelection(mCacheTime.length());
				mPushMessage.setChecked(true);
				PEMPreferences.getInstence(getContext()).Clear();
			}
		});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Saves first, so the values are stored before the activity handles the back action.
	 */
	public void onBack() {
		savePreference();
		mActivityOperation.onBackButton();
	}
	
	public void savePreference(){
		PEMPreferences preferences = PEMPreferences.getInstence(getContext());
		String c=mCacheTime.getText().toString();
		int cachetime;
		// An empty field is stored as 0.
		if(c.length()==0){
			cachetime=0;
		}else{
			cachetime = Integer.parseInt(c);
		}
		preferences.setCacheTime(cachetime);
		boolean pm=mPushMessage.isChecked();
		preferences.setPushMessage(pm);
		// The push message service is stopped and started again after both values have been
		// written.
		mUserBaseInfo.stopPushMessageService();
		mUserBaseInfo.startPushMessageService();
	}

	public void setiActivityOperation(IActivityOperation iActivityOperation) {
		mActivityOperation = iActivityOperation;
	}
}
