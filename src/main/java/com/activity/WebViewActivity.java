/*
 * Shows a web page in a WebView, taking the title, URL, client type and cache mode from intent
 * extras. onCreate sets the layout from getLayoutId, binds views in initWidget, then configures
 * the view and loads the page in initializedData, so subclasses overriding these hooks keep that
 * order. With client type "chrom", a chrome client drives the progress bar. Otherwise, a
 * WebViewClient keeps links in this view, hands mailto: and sms: links to other apps, and cancels
 * loads on certificate errors.
 */
package com.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorrabex.R;
import com.utils.StringUtil;
import com.widget.TitleBar;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends FragmentActivity { 
	private TitleBar ctrl_webtitlebar;//titlebar
	private ProgressBar pb_download;//下载进度条
	private WebView wv_webview;//加载外链
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		initWidget();
		initializedData();
	}

	protected void initWidget() {
		ctrl_webtitlebar = (TitleBar) findViewById(R.id.title_bar);
		pb_download = (ProgressBar) findViewById(R.id.pb_download_progress);
		wv_webview = (WebView) findViewById(R.id.wv_web_view);

		// The title bar is given this activity.
		ctrl_webtitlebar.setmActivity(this);
	}

	
	/** 初始化数据 */
	protected void initializedData() {
		//标题
		String titleName = getIntent().getStringExtra("titleName");
		//网页链接
		String httpUrl = getIntent().getStringExtra("httpUrl");
		//网页客户端类型
		String clientType = getIntent().getStringExtra("clientType");
        //缓存类别
		int cache_model = getIntent().getIntExtra("cache_model", WebSettings.LOAD_DEFAULT);
		
		ctrl_webtitlebar.setTitleName(titleName);
		ctrl_webtitlebar.getBtnRight().setVisibility(View.INVISIBLE);
		
		WebSettings webSettings = wv_webview.getSettings();   
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		// The cache_model extra falls back to WebSettings.LOAD_DEFAULT when it is absent.
		webSettings.setCacheMode(cache_model);
		
		webSettings.setBuiltInZoomControls(true);
		wv_webview.requestFocus();
		wv_webview.setInitialScale(12);
		//如果客户端类型为浏览器
		if(StringUtil.notEmpty(clientType)&&clientType.equals("chrom")){
			  // Only the exact string "chrom" takes this branch. Here MyWebViewClient is not
			  // installed, so its link and certificate handling does not apply.
			  wv_webview.setWebChromeClient(new MyWebChromeClient());
			  pb_download.setVisibility(View.VISIBLE);
			  // Matches the 0 to 100 range that onProgressChanged receives.
			  pb_download.setMax(100);
			  pb_download.setProgress(0);
		}else{
			
			wv_webview.setWebViewClient(new MyWebViewClient());
		}
		  wv_webview.loadUrl(httpUrl);
	}
	
	class MyWebViewClient extends WebViewClient {
		/**
		 * Always returns true, so the WebView never loads a clicked URL by itself; this method
		 * decides each case.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// mailto: 与 sms: 链接交给系统应用处理，其余链接在当前页面加载
			if (url.startsWith("mailto:")) {
                try {
                     Uri uri = Uri.parse(url);
                     
                     Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse(url.split("\\?")[0]));
                     // subject and body may be missing; the mailto: URI is opaque, so its query is read through a relative one
                     Uri param = new Uri.Builder().encodedQuery(uri.getEncodedQuery()).build();
                     // A missing subject or body leaves a null extra, and the subject is trimmed
                     // only when present.
                     String subjectString = param.getQueryParameter("subject");
                     if (subjectString != null)
                          subjectString = subjectString.trim();
                     mailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectString);
                     mailIntent.putExtra(Intent.EXTRA_TEXT, param.getQueryParameter("body"));
                     // Any exception, such as having no app for ACTION_SENDTO, is caught and
                     // ignored, and the page stays as it is.
                     startActivity(mailIntent);
                } catch (Exception e) {

                }
           } else if (url.startsWith("sms:")) {
                try {
                     Uri smsUri = Uri.parse(url);
                     Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse(url.split("\\?")[0]));
                     // The body query parameter is passed under the "sms_body" extra, with the
                     // query read the same way as for mailto:.
                     sendIntent.putExtra("sms_body", new Uri.Builder().encodedQuery(smsUri.getEncodedQuery()).build().getQueryParameter("body"));
                     startActivity(sendIntent);
                } catch (Exception e) {

                }
           } else if (StringUtil.notEmpty(url)) {
                // Other non-empty URLs load in this same view; empty ones are ignored.
                wv_webview.loadUrl(url);
           }
           return true;
		}

		// 证书出错时取消加载
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}

		public void onPageFinished(WebView view, String url) {
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

	}

	class MyWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			// pb_download is null after onDestroy, so late callbacks return early.
			if (pb_download == null)
				return;
			// The bar hides at 100 and shows again if a later load reports less.
			if (newProgress >= 100) {
				pb_download.setProgress(100);
				pb_download.setVisibility(View.GONE);
			} else {
				if (pb_download.getVisibility() == View.GONE) {
					pb_download.setVisibility(View.VISIBLE);
				}
				pb_download.setProgress(newProgress);
			}
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(ctrl_webtitlebar!=null){
			ctrl_webtitlebar = null;
		}
		if(wv_webview!=null){
			// The WebView is destroyed before its reference is dropped.
			wv_webview.destroy();
			wv_webview = null;
		}
		if(pb_download!=null){
			pb_download = null;
		}
	}
	
	/**
	 * Subclasses may supply another layout, but it must contain the title_bar,
	 * pb_download_progress and wv_web_view ids that initWidget looks up.
	 */
	protected int getLayoutId() {
		return R.layout.activity_web_view;
	}
	
}
