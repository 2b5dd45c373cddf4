/*
 * Shows one category's selfies, fetched ten at a time from a server endpoint with op "mypager".
 * onCreate builds the list, its adapter and a scroll listener, and reads the category from the
 * "cat" intent extra. onStart checks network and login, empties the list and fetches page 1.
 * Scrolling to the bottom fetches the next page while currentPage times ten is below the server's
 * total. The CategoryMySelfie task posts each request off the UI thread; its onPostExecute stores
 * the total, appends rows through updateSelfie, then clears or rolls back the shared isLoading and
 * currentPage state.
 */
package com.valdeto.categories;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdeto.R;
import com.valdeto.selfie.SelfieBean;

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

public class CategoryMySelfieActivity extends Activity {
	 private SessionManager session;
	 private ActionBar actionBar;
	 private ProgressDialog progressDialog;
	 private ArrayList<SelfieBean> selfieItem;
	 private CategorySelfieAdapter arrayAdapter = null;
	 private ListView listView;
	 /**
	  * Prefix for log tags; each Log.d call appends the calling method's name.
	  */
	 private String TAG = "CategoryMySelfieActivity->";
	 /**
	  * Sent as the "cat" form field; it stays empty when the intent has no "cat" extra, so
	  * requests then carry an empty category.
	  */
	 private String categoria = "";
	 
	 //workaround per listview infinito
	 private boolean isLoading = false;	
	 /**
	  * currentPage is the 1-based page last requested and totalElement the count the server last
	  * reported. With totalElement at 0, the check currentPage*10 < totalElement is false, so no
	  * extra page loads before page 1 answers.
	  */
	 private int currentPage = 1;
	 private int totalElement = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categoryselfie);
		overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
		
		actionBar=getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        selfieItem = new ArrayList<SelfieBean>();
        arrayAdapter = new CategorySelfieAdapter(this, R.layout.adapter_myselfie_item, selfieItem);
        listView = (ListView)findViewById(R.id.listViewSelfie);
        listView.setAdapter(arrayAdapter);
        
        // Infinite scroll: a load starts when the last row is on screen, no page is in flight and
        // more items exist. With a total of 25, page 1 gives 10 < 25 and loads page 2, 20 < 25
        // loads page 3, then 30 < 25 stops.
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount) 
            {
	            // An empty list has lastInScreen 0 equal to totalItemCount 0, so without this
	            // guard it would look scrolled to its end.
	            if(totalItemCount > 0)
	            {
	                int lastInScreen = firstVisibleItem + visibleItemCount;
	                if((lastInScreen == totalItemCount) && (!(isLoading))) 
	                {
	                    if((currentPage * 10) < totalElement)
	                	{
		                    // Load new items
		                    currentPage++;
		                    // Arguments map by position to the task's form fields: URL,
		                    // session_id, op, cat, page and rp, where the page size of 10 matches
		                    // the multiplier above.
		                    new CategoryMySelfieActivity.CategoryMySelfie().execute("https://www.photoapp.example/sCat.php", session.getSessionId(),"mypager", categoria, ""+ currentPage, "10");
		                    arrayAdapter.notifyDataSetChanged();
		                    // Setting the flag after execute is enough, because onPostExecute runs
		                    // later on this same UI thread and cannot clear it first.
		                    isLoading = true;
	                	}
	                }
            	}
            }
        });
        
        // Created hidden; onStart shows it for page 1 and onPostExecute dismisses it after every
        // reply.
        progressDialog=new ProgressDialog(this);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.dismiss();
		
		listView = (ListView)findViewById(R.id.listViewSelfie);
		listView.setTextFilterEnabled(true); 
		// Register the ListView  for Context menu  
		registerForContextMenu(listView);	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
			}
		});
        
        if(getIntent().getExtras()!=null)
        {
        	if(getIntent().getExtras().getString("cat")!=null)
        	{
        		categoria = getIntent().getExtras().getString("cat");
        		this.setTitle("#"+categoria);
        	}
        }
	}

	@Override
	public void onStart() {
		super.onStart();	
		// Without a network nothing is loaded and the activity stays open with its current rows.
		if(AlexoTools.isNetworkAvailable(this.getApplicationContext()))
		{
			session = SessionManager.getInstance();
			session.init(getApplicationContext()); 
			// A failed login check closes the activity instead of loading.
			if(session.checkLogin())
			{
				//lancio la lista dei Selfie per Categoria
				progressDialog.show();
				// onStart runs on each return to the activity, so shown rows are dropped and
				// paging restarts before page 1 is appended again.
				selfieItem.clear();
				currentPage = 1;
				// isLoading stays false for this first request, so onPostExecute does not roll
				// back a failed page 1.
				new CategoryMySelfieActivity.CategoryMySelfie().execute("https://www.photoapp.example/sCat.php", session.getSessionId(), "mypager",categoria,"1","10");
			}else
			{
				this.finish();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Passes the current list and the raw JSON to SelfieBean.getSelfieItem, keeps the list it
	 * returns and redraws. If it throws, the error is logged and isLoading is left for the caller
	 * to clear.
	 */
	private void updateSelfie(String result) 
	{
		try {
			selfieItem = SelfieBean.getSelfieItem(selfieItem, result);
			arrayAdapter.notifyDataSetChanged();
			isLoading = false;
		} catch (Exception e) {
			Log.d(TAG+"updateSelfie", e.getMessage());
		}
	}
	
	/**
	 * doInBackground sends one page request; onPostExecute applies the reply on the UI thread.
	 * Each execute call uses a new instance.
	 */
	class CategoryMySelfie extends AsyncTask<String, String, String> {
		/**
		 * These fields carry the stream and text between the two try blocks of doInBackground.
		 */
		String result = null; String line=null; InputStream is=null;	
		
		  @Override
		  protected String doInBackground(String... data)  {
		   HttpClient httpclient = new DefaultHttpClient();
		   try{
		    HttpPost method = new HttpPost(data[0]);
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("session_id", data[1]));
		    nameValuePairs.add(new BasicNameValuePair("op", data[2]));
		    nameValuePairs.add(new BasicNameValuePair("cat", data[3]));
		    nameValuePairs.add(new BasicNameValuePair("page", data[4]));
		    nameValuePairs.add(new BasicNameValuePair("rp", data[5]));
		    method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    HttpResponse response = httpclient.execute(method);
		    HttpEntity entity = response.getEntity();
		    is = entity.getContent();
		   }catch(Exception e){
		    // This early return shuts the connection manager down itself, because the finally
		    // below covers only the reading step.
		    httpclient.getConnectionManager().shutdown();
		    return e.getMessage();
		   }

		   try{
		    // The body is decoded as ISO-8859-1. readLine strips line endings, so each line gets
		    // "\n" back.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"), 8);
		    StringBuilder sb = new StringBuilder();
		    while ((line = reader.readLine()) != null)
		    {
		     sb.append(line + "\n");
		    }
		    is.close();
		    result=sb.toString();
		   }catch(Exception e){
		    result = e.getMessage();
		   }finally{
		    httpclient.getConnectionManager().shutdown();
		   }
		   return result;
		  }

		  @Override
		  protected void onPostExecute(String result){
		   super.onPostExecute(result);
		   try{
		    JSONObject json_data = new JSONObject(result);
			    // A false "session" flag logs the user out. A true one with a false "success"
			    // applies nothing and leaves isLoading set for the rollback below.
			    if (json_data.getBoolean("session"))
			    {
				    if (json_data.getBoolean("success"))
				    {
				    	// A missing "total" is only logged and the rows are still applied. A
				    	// non-numeric total throws NumberFormatException past this catch to the
				    	// outer one, which skips the rows.
				    	try {
							json_data.getString("page"); //pagina selezionata
							String total = json_data.getString("total"); //totale elementi
							totalElement = Integer.parseInt(total);
						} catch (JSONException e) {
							Log.d(TAG+"CategorySelfie", e.getMessage());
						}
				    	
				    	updateSelfie(result);
						// Cleared here too, because updateSelfie leaves the flag set when it
						// throws.
						isLoading = false;
				    }
			    }else
			    {
					session.logoutUser();
			    }
		   }catch(Exception e){
		    Log.d(TAG+"CategorySelfie", result + " || " + e.getMessage());
		   }
		   // Still true only when a scroll-started request missed the success branch. Stepping
		   // currentPage back lets the next scroll ask for the same page: page 3 fails,
		   // currentPage returns to 2, and the next bottom scroll requests 3 again.
		   if(isLoading)
		   {
		    // the page failed: ask for it again on the next scroll
		    currentPage--;
		    isLoading = false;
		   }
		   progressDialog.dismiss();
		  }
	 }
}
