/*
 * Shows the signed-in user's selfies in a list, loading them ten at a time from a server by form
 * POST and fetching the next page when the list is scrolled to its last row. onStart clears the
 * list and requests page 1, and the scroll listener requests later pages while currentPage*10 is
 * below the total the server last reported. Each MySelfie task posts in the background; its
 * onPostExecute checks the session and success flags, stores the total and merges the rows through
 * updateSelfie. The listener and the task share isLoading and currentPage, so only one next page
 * is fetched at a time and a failed page is asked for again.
 */
package com.valdeto.selfie;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdeto.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MySelfieActivity extends Activity {
	
	private MySelfieAdapter arrayAdapter = null;
	private ActionBar actionBar;
	private ListView listView;
	/**
	 * Static, so the intent is built once per process with the first instance as its context, and
	 * later instances of this activity reuse it.
	 */
	private static Intent iNewSelfieActivity = null;
	private ArrayList<SelfieBean> selfieItem;
	private ProgressDialog progressDialog;
    private String TAG = "ValdeToActivity->";
    private SessionManager session;
    /**
     * True from the start of a next-page request until its response is merged, which blocks
     * further scroll-triggered requests.
     */
    private boolean isLoading = false;
    private int currentPage = 1;
    /**
     * Total count from the last successful response; it stays 0 until one arrives, so no next page
     * is requested before that.
     */
    private int totalElement = 0; 
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myselfie);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);		
	    
	    selfieItem = new ArrayList<SelfieBean>();	    
		arrayAdapter = new MySelfieAdapter(this, R.layout.adapter_myselfie_item, selfieItem);
		listView = (ListView) findViewById(R.id.listViewSelfie);
		listView.setAdapter(arrayAdapter);
				
		
		/* ACTIVATE AT BOTTOM LIST SO LOAD NEW SELFIE */
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        public void onScrollStateChanged(AbsListView view, int scrollState) {}
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	           if (totalItemCount > 0)
	           {	             
		           int lastInScreen = firstVisibleItem + visibleItemCount;
	               // lastInScreen equals totalItemCount when the last row is visible: rows 5 to 14
	               // of 15 give 5 + 10 = 15.
	               if((lastInScreen == totalItemCount) && (!isLoading)){
	            	   // load the next page of 10 while more elements remain
	            	   if(currentPage*10 < totalElement){
	            		   // Set before the request so repeated onScroll calls at the bottom start
	            		   // no second request; a failed request clears it and steps the page back.
	            		   isLoading = true;	            		   
	            		   currentPage++;
	            		   // The parameters are URL, session id, operation, page and page size, in
	            		   // the order doInBackground reads them.
	            		   new MySelfie().execute("https://www.photoshare.example/sSelf.php", session.getSessionId(), "mypager", ""+currentPage, ""+10);
	            		   arrayAdapter.notifyDataSetChanged();
	            	   }         	             
	               }
	           }
	        }
	    });		
		
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Waiting...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.dismiss();

        listView = (ListView) findViewById(R.id.listViewSelfie);
        listView.setTextFilterEnabled(true);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {	            	
        	} 
        });
        
		if(iNewSelfieActivity == null){
			iNewSelfieActivity = new Intent(this, NewSelfieActivity.class);
			iNewSelfieActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// With no network nothing is requested and the list keeps its rows.
		if(AlexoTools.isNetworkAvailable(getApplicationContext()))
		{
	        // session is assigned here and is read later by the scroll listener and by the task.
	        session = SessionManager.getInstance();
	        session.init(getApplicationContext()); 	    
	        
			if(session.checkLogin())
			{
				progressDialog.show();
				// Emptying the list first makes each return to the activity reload from page 1
				// rather than append to the earlier rows.
				selfieItem.clear();
				new MySelfie().execute("https://www.photoshare.example/sSelf.php", session.getSessionId(), "mypager", "1", "10");	    		
				currentPage = 1; 
			}
			else
				finish();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_myselfie_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()){
        	case R.id.newSelfie:
				// The intent carries FLAG_ACTIVITY_CLEAR_TOP, so an existing NewSelfieActivity in
				// the task is brought forward and the activities above it are closed.
				startActivity(iNewSelfieActivity);
        		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        		break;
        	case R.id.mySelfie:
				// Selecting this screen's own entry consumes the event and does nothing.
				break;
			default: 
	   			result = super.onOptionsItemSelected(item);
        }

		return result;
    }
	
	/**
	 * Its fields belong to one task instance, and each request needs a new MySelfie because an
	 * AsyncTask runs only once.
	 */
	class MySelfie extends AsyncTask<String, String, String> {

		InputStream is = null;
		String result = null;	
		String line = null;
		
		@Override
		protected String doInBackground(String... params) {	
			HttpClient httpclient = new DefaultHttpClient();
			try{
				HttpPost method = new HttpPost(params[0]);
				
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        
		        nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
		        nameValuePairs.add(new BasicNameValuePair("op", params[2]));  
		        nameValuePairs.add(new BasicNameValuePair("page", params[3]));
		        nameValuePairs.add(new BasicNameValuePair("rp", params[4]));
		        
		        method.setEntity(new UrlEncodedFormEntity(nameValuePairs));				
				HttpResponse response = httpclient.execute(method);				
				HttpEntity entity = response.getEntity();			
				is = entity.getContent();				
			}
			catch(Exception e){
				httpclient.getConnectionManager().shutdown();
				// On a request failure the exception message is returned in place of a body and
				// arrives in onPostExecute as the result.
				return e.getMessage();
			}; 
			
			try{
				// The body is decoded as ISO-8859-1, and each line gets back the newline that
				// readLine strips.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
			    StringBuilder sb = new StringBuilder();
			    while ((line = reader.readLine()) != null) {
			            sb.append(line + "\n");
			    }
			    is.close();
			    result=sb.toString();
			}
			catch(Exception e)
			{
				result = e.getMessage();
			}
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);			
			
			try{
                // Any non-JSON result, such as an exception message, throws here; a failed next
                // page is handled below.
                JSONObject json_data = new JSONObject(result);
                // A false session flag logs the user out; a true one with a false success flag
                // leaves isLoading as it was.
                boolean isSessionOk = json_data.getBoolean("session");
                
                if(isSessionOk)
                {
                    boolean isSuccess = json_data.getBoolean("success");
                    if(isSuccess)
                    {
                    	try{
                    		// If page or total is missing, the JSONException is logged,
                    		// totalElement keeps its previous value and the rows are still merged.
                    		json_data.getString("page");
                    		String resultTotal=json_data.getString("total"); 
                    		
                    		// A non-numeric total throws NumberFormatException, which the outer
                    		// catch takes, so updateSelfie is skipped.
                    		totalElement = Integer.parseInt(resultTotal);
                    	}
                    	catch(JSONException e) 
        				{
                            Log.d(TAG + "getSelfieItem", e.getMessage());
        				}
                        updateSelfie(result);
                        isLoading = false;
                    }
                }
                else
                {
                    session.logoutUser();
                }		        		
			}
			catch(Exception e){}

			// isLoading is still set only when a next page failed: ask for that page again on the next scroll.
			if(isLoading){
				// If the page 3 request fails, currentPage goes from 3 back to 2, and the next
				// scroll to the bottom requests page 3 again.
				isLoading = false;
				currentPage--;
				Log.d(TAG + "MySelfie", "" + result);
			}
			// Called after every response, including scroll-triggered ones that never showed the
			// dialog.
			progressDialog.dismiss();
		}		
	}
	
	private void updateSelfie(String resultJson){
		try
		{
			// getSelfieItem receives the current list and the raw JSON, and its return value
			// replaces selfieItem.
			selfieItem = SelfieBean.getSelfieItem(selfieItem, resultJson);
			arrayAdapter.notifyDataSetChanged();			
			isLoading = false;
		}
		catch (Exception e) {
			 // A merge failure is only logged, and onPostExecute still clears isLoading, so that
			 // page is not requested again.
			 Log.d(TAG + "updateSelfie", e.getMessage());			 
		}
	}	
}
