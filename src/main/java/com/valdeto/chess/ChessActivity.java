/*
 * Loads a server page for the logged-in session into a WebView that stays hidden until the page
 * finishes loading. Each time the activity starts with a network connection, it sets a shared
 * preference, initialises the session singleton, checks login and loads a URL carrying the session
 * id. Before every load, runMyWebView clears cache, history, cookies and saved form data, then
 * installs a WebViewClient. That client shows a spinner and hides the view while a page loads,
 * reveals the view when loading ends, and keeps it hidden after any URL containing "logout".
 */
package com.valdeto.chess;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdeto.R;

public class ChessActivity extends Activity  {
	private WebView myWebView;
	/**
	 * Built in onCreate and dismissed at once, so the spinner is only on screen between
	 * onPageStarted and onPageFinished.
	 */
	private ProgressDialog pDialog;
	private ActionBar actionBar;
	private SessionManager session;
	
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chess);
        
        
        actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
        pDialog = new ProgressDialog(this);
		pDialog.setTitle("Get Data");
		pDialog.setMessage("Waiting...");
		pDialog.setIndeterminate(true);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Calling dismiss on a dialog that was never shown just leaves it closed until the first
		// page starts.
		pDialog.dismiss();
		
		myWebView = (WebView) findViewById(R.id.webViewPromo);
		// The view starts invisible, so nothing is seen before a page has fully loaded.
		myWebView.setVisibility(View.INVISIBLE);
        
    }
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * Clears all stored browsing state before each load, so the page only sees the session id
     * passed in the URL and no cookies from an earlier load.
     */
    public void runMyWebView(final String urlPage, boolean findCliente, boolean findPromozione) {
		/*
		 * Web View
		 */
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setSavePassword(false);
		myWebView.getSettings().setSaveFormData(false);
		myWebView.clearCache(true);
		myWebView.clearHistory();
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.removeExpiredCookie();		
		cookieManager.removeSessionCookie();
		
		
		// Replaces any client set by an earlier call, so only this one drives the spinner and
		// visibility.
		myWebView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pDialog.show();
				view.setVisibility(View.INVISIBLE);
				
				closeMyWebView();
			}

			public void onPageFinished(WebView view, String url) {
				
				// Any finished URL containing "logout" counts as a logout: browsing state is
				// cleared again and the view ends hidden. A URL such as ".../logout.php" stays
				// hidden, while any other URL becomes visible.
				if(url.indexOf("logout")!=-1){
					myWebView.clearCache(true);
					myWebView.clearHistory();	
					showMyWebView();
					
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
			        cookieManager.removeExpiredCookie();		
			        cookieManager.removeSessionCookie();
			        
			        // This overrides the showMyWebView call above, so a logout page ends
			        // invisible.
			        view.setVisibility(View.INVISIBLE);
				}else{
					view.setVisibility(View.VISIBLE);
					
				}
				// Runs in both branches, so the spinner never outlives a finished page.
				pDialog.dismiss();
			}

			// Returning false lets this WebView load every link itself instead of passing it to
			// another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		myWebView.loadUrl(urlPage);
	}
    @Override
    public void onStart() {
		super.onStart();
		
		// Hides the view at every start so an old page is not seen before the new load finishes.
		closeMyWebView();
		if(AlexoTools.isNetworkAvailable(getApplicationContext())){
			AlexoTools.setMySharedPreferences(getApplicationContext(), "background_session", "1");
			
			// The singleton is initialised with the application context before checkLogin and
			// getSessionId are called on it.
			session = SessionManager.getInstance();  
			session.init(getApplicationContext());
			session.checkLogin();
			
			// Without a network, nothing loads and the view stays hidden.
			runMyWebView("https://www.photo-service.example/s.php?p=mychess&s="+ session.getSessionId(), true, true);
		}	
	}
    
    @Override
	public void onResume() {
		super.onResume();
	
		if(AlexoTools.isNetworkAvailable(getApplicationContext())){
			
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (resultCode) {
		    case Activity.RESULT_OK:		
				  if (requestCode == 1) {
					  if(AlexoTools.isNetworkAvailable(getApplicationContext())){
					  }	   
				  }
		     break;
		    
		    default:
		     break;
		}	
	}
   
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity_chess_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item){     
	    switch (item.getItemId()) {
	    case R.id.close:
			finish(); 
			return true;	    
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	    
	}
	
	@Override
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);		
	}
	

	private void showMyWebView() {
		myWebView.setVisibility(View.VISIBLE);
	}
	
	private void closeMyWebView() {
		myWebView.setVisibility(View.INVISIBLE);
	}
	
}
