package com.dorvaza.Update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;

import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.pem.R;

public class UpdateDialog {
	private String mNote;
	private String mVersion;
	private String mUrl;
	private Context mContext;
	public UpdateDialog(Context context, String note, String version, String url){
		mNote = note;
		mVersion = version;
		mUrl = url;
		mContext = context;
	}
	
	/**
	 * The "url" extra key must match the key UpdateService reads.
	 */
	private void startDownload(){
		Intent service = new Intent(mContext, UpdateService.class);
		service.putExtra("url", mUrl);
		mContext.startService(service);
	}
	
	/**
	 * The message reads the server IP from the stored login info, so login info must exist before
	 * this is shown; mVersion is shown in brackets after the version text.
	 */
	public void show(){
		new AlertDialog.Builder(mContext).setIcon(
				R.drawable.information1).setTitle("检查更新").setMessage(
				"发现来自"
						+ PEMPreferences.getInstence(mContext)
								.getUserLoginInfo().getIP() + "的新版本("
						+ mVersion + ")\n" + Html.fromHtml(
				                 "<font size='20'>" +mNote+ "</font>")
						+ "\n")
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					// The empty handler only lets the dialog close; nothing is downloaded.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton("立即下载",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startDownload();
							}
						}).show();
	}
}
