/*
 * Shows a full-screen web page with no title bar. The page's URL comes from the launching intent's
 * data, and its title from the intent's "name" extra. The shared header and footer of WebUIView
 * call back into this activity, where only the back button acts.
 */
package com.dorvaza.pem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dorvaza.contentframe.IActivityOperation;
import com.dorvaza.contentframe.WebUIView;
import com.dorvaza.network.NetOperationLoader;

public class WebUI extends Activity implements IActivityOperation {
	private WebUIView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window feature must be requested before setContentView, which the system enforces by
		// throwing otherwise.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		view = new WebUIView(this, intent.getStringExtra("name"));
		view.setOperation(this);
		setContentView(view);
		String url = intent.getDataString();
		// Relative addresses get NetOperationLoader.urlheader prepended; those already starting
		// with it are loaded unchanged.
		if (!url.startsWith(NetOperationLoader.urlheader)) {
			url = NetOperationLoader.urlheader + url;
		}
		view.loadUrl(url);
	}

	@Override
	public void onBackButton() {
		finish();
	}

	@Override
	public void onHeadButton2() {
	}

	@Override
	public void onFooterButton1() {
	}

	@Override
	public void onFooterButton2() {
	}

	@Override
	public void onFooterButton3() {
	}

	@Override
	public void onFooterButton4() {
	}

}
