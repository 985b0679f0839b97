package com.dorvaza.contentframe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dorvaza.player.PEMPlayView;

public class WebUIView extends BaseFrameView
{
	private IActivityOperation operation;

	public WebView webView;

	private MyWebViewClient webViewClient;

	private MyChromeClient webChromeClient;

	public WebUIView(Context context,String title)
	{
		super(context, title);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		webView = new WebView(getContext());
		mBody.addView(webView,lp);
		
		mFooter.setVisibility(View.GONE);
		mFooterBack.setVisibility(View.GONE);
		mHeadButton2.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mSearchBar.setVisibility(View.GONE);
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		webViewClient = new MyWebViewClient();
		webView.setWebViewClient(webViewClient);
		webChromeClient = new MyChromeClient();
		webView.setWebChromeClient(webChromeClient);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLightTouchEnabled(true); 

	}


	public void setOperation(IActivityOperation operation)
	{
		this.operation = operation;
	}


	public IActivityOperation getOperation()
	{
		return operation;
	}

	/**
	 * setOperation must have been called before back is pressed on the first page, since only that
	 * path uses operation.
	 */
	public void goBack()
	{
		if(webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			operation.onBackButton();
		}
	}

	public void loadUrl(String url)
	{
		webView.loadUrl(url);
	}

	public void tryAction(String action)
	{
		Intent intent = new Intent();
		intent.setData(Uri.parse(action));
		intent.setClass(getContext(),PEMPlayView.class);
		getContext().startActivity(intent);
	}

	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean overrideUrlLoading = false;

			// pem:// 链接交给播放界面处理
			if(url.startsWith("pem://"))
			{
				tryAction(url);
				overrideUrlLoading = true;
			}

			return overrideUrlLoading;
		}
	}

	private class MyChromeClient extends WebChromeClient
	{
		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			super.onReceivedTitle(view, title);
			mTitle.setText(title);
		}
	}
}
