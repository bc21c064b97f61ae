/*
 * Shows the page named by the intent's "url" extra in a full-screen WebView with JavaScript on. A
 * progress dialog covers the view until a page finishes loading, followed links stay inside this
 * WebView, and the back key steps back through its history before leaving the activity.
 */
package com.evtevan.www;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity{  
     private WebView webview;  
     ProgressDialog dialog=null;
     @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {  
          super.onCreate(savedInstanceState);  
          webview = new WebView(this);  
          WebSettings webSettings = webview.getSettings();
          webSettings.setJavaScriptEnabled(true);  
          webview.setWebViewClient(new HelloWebViewClient ()); 
          String url = this.getIntent().getStringExtra("url");  
          webview.loadUrl(url);  
          dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
          webview.reload();
          setContentView(webview);  
     }  

     @Override  
     public boolean onKeyDown(int keyCode, KeyEvent event) {  
          // Only the first press of back is taken while history exists; held repeats and other
          // keys fall through to the default handling.
          if (webview.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) {  
               webview.goBack();  
               return true;  
          }  
          return super.onKeyDown(keyCode, event);  
     }  
     private class HelloWebViewClient extends WebViewClient {  
          @Override  
          public boolean shouldOverrideUrlLoading(WebView view, String url) {  
               // Loading the link here and returning true keeps every followed link inside this
               // WebView.
               view.loadUrl(url);  
               return true;  
          }
    	  @Override
    	  public void onPageFinished(WebView view, String url) {
    		  // Runs after every finished page, not just the first, so the dialog is dismissed
    		  // again on each later load.
    		  if(dialog!=null){  
    		        dialog.dismiss(); 
    		  }
    	  }
     }  
}
