/*
 * Shows one web page in a WebView inside a fragment. The address starts as a built-in default, and
 * setUrl replaces it for the load made when the view is next created. onCreateView applies the
 * saved language, loads the address and configures the WebView. Its client drives the progress
 * bar, hands tel: and mailto: links to other apps, and swaps to a background image with a toast on
 * errors. The back key steps through page history via a handler.
 */
package it.luis.yachtconnect;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class WWW extends Fragment {
	/**
	 * Read once in onCreateView; setUrl must run before that to take effect.
	 */
	private String address = "http://www.site.example/";
	private View rootView;
	private WebView wv;
	
	public WWW(){
		
	}

	@SuppressLint({ "NewApi", "DefaultLocale", "SetJavaScriptEnabled" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.www, container, false);

		// Applies the stored language before any string resources are used.
		Global.setLocale(getActivity());
		
		
		  
		    
		wv = (WebView)rootView.findViewById(R.id.webview);

		
		wv.loadUrl(address);
		
		wv.setFocusableInTouchMode(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.getSettings().setAllowFileAccess(false);
		wv.getSettings().setAppCacheEnabled(true);
		wv.getSettings().setBuiltInZoomControls(false);
		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wv.getSettings().setDatabaseEnabled(false);
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.getSettings().setDomStorageEnabled(false);
		wv.getSettings().setGeolocationEnabled(false);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		wv.getSettings().setSaveFormData(false);
		wv.getSettings().setUseWideViewPort(true);
		// Appends a suffix to the platform user agent rather than replacing it.
		String ua = wv.getSettings().getUserAgentString();
		wv.getSettings().setUserAgentString(ua + " VendorApp/1.1");
		
		wv.setWebViewClient(new WebViewClient() {
			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
				((ProgressBar) rootView.findViewById(R.id.webview_loader)).setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			};
			@Override public void onPageFinished(WebView view, String url) {
				((ProgressBar) rootView.findViewById(R.id.webview_loader)).setVisibility(View.GONE);
			};
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation shows the spinner, even for tel: and mailto: links that leave
				// the page.
				ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.webview_loader);
				pb.setVisibility(View.VISIBLE);
				// Returning true means this client handled the link: dial and mail links go to the
				// system, and other links load in this same view. A null URL returns false so the
				// WebView decides.
				boolean ret = true;
				if (url != null && (url.startsWith("tel:") || url.startsWith("mailto:"))){
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else if (url != null) {
					view.loadUrl(url);
				} else {
					ret = false;
				}
				
				return ret;
			};
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On any load error the WebView is hidden and the background image shown; nothing
				// in this class makes the WebView visible again.
				ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.webview_loader);
				ImageView bg = (ImageView) rootView.findViewById(R.id.background);
				pb.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				bg.setVisibility(View.VISIBLE);
				launchToast(getResources().getString(R.string.no_connection));
				
			}
			
		});
		
		wv.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retVal = false;
				// Back is consumed only while the WebView has history; otherwise it returns false
				// and passes on to the activity.
				if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
					handler.sendEmptyMessage(1);
					retVal = true;
				} else {
					retVal = false;
				}
				return retVal;
			}
		});
		
		return rootView;
	}
	
	public void setUrl(String url){
		address = url;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The WebView is destroyed with the fragment's view.
		wv.destroy();
	}
	
	/**
	 * Message 1, sent by the key listener, moves the WebView one page back.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1: 
				webViewGoBack();
				break;
			}
		}
	};	
	
	private void webViewGoBack(){
		wv.goBack();
	}
	
	/**
	 * Uses the root view's context; failures while showing the toast are only printed.
	 */
	public void launchToast(String msg) {
		try {
			Toast mToast = Toast.makeText(rootView.getContext(), msg, Toast.LENGTH_LONG);
			mToast.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
