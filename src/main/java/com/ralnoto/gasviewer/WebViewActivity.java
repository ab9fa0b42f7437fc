/*
 * Shows the page named by the info_url string in a full-screen WebView with JavaScript and pinch
 * zoom enabled, and the plain WebViewClient keeps followed links inside the same view.
 */
package com.ralnoto.gasviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

public class WebViewActivity extends Activity {
	
	private WebView mWebView;
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		/* WebViewの設定 */
		mWebView = new WebView(getApplication());
		setContentView(mWebView);
		
		/* どのView上にWebViewが表示されるか */
		mWebView.setWebViewClient(new WebViewClient());
		
		/* ズームの設定 */
		WebSettings ws = mWebView.getSettings();
		ws.setBuiltInZoomControls(true);	//ズーム機能サポート
		ws.setSupportZoom(true);			//ズーム機能サポート
		
		/* ズームコントローラ(+/-)の表示を消す */
		try{
			// Sets the settings object's private mBuiltInZoomControls field to false so the +/-
			// buttons are hidden while zoom stays on; if that field is absent, built-in zoom
			// controls are switched off instead.
			Field nameField = ws.getClass().getDeclaredField("mBuiltInZoomControls");
			nameField.setAccessible(true);
			nameField.set(ws, false);
		} catch(Exception e){
			e.printStackTrace();
			ws.setBuiltInZoomControls(false);
		}
		
		/* JavaScript有効化 */
		ws.setJavaScriptEnabled(true);
		
		/* URLを読み込む */
		mWebView.loadUrl(getString(R.string.info_url));
		
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
}
