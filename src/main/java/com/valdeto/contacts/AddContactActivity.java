/*
 * Shows the user's own code as a QR image and adds other users as contacts by scanning their
 * codes. The code text comes from the shared preference "weila_link_code" and is drawn at about
 * 90% of the screen size. The button starts an external QR scanner with request code 0.
 * onActivityResult accepts only a scan result of exactly 64 characters. With a network, it posts
 * the scan to the server through NewContact, provided the session is logged in. Without one, it
 * stores the scan in the local database. The session is only set up in onStart when a network is
 * available.
 */
package com.valdeto.contacts;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.database.MyDatabase;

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
import org.json.JSONObject;

public class AddContactActivity extends Activity {
	private Menu menu;
	private ActionBar actionBar;
	
	private Bitmap myBitmap;
	private ImageView imageView;
	private Button buttonAddLink;

	private SessionManager session; 
	
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weilacontact);
        
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        
        imageView = (ImageView) findViewById(R.id.imageView);        
        
        Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
    	
		// If the preference is not set, the image view stays empty.
		String qrImageCode = AlexoTools.getMySharedPreferences(getApplicationContext(), "weila_link_code");
		
    	if(qrImageCode!=null){
	    	// Integer division trims 10% of each side. For a width of 1080, 1080/100 is 10, times
	    	// 10 is 100, so the result is 980. For a height of 1920, 1920/100 is 19, so the result
	    	// is 1920 − 190 = 1730.
	    	myBitmap = AlexoTools.encodeToQrCode(qrImageCode, (width - (width / 100 * 10)),(height - (height / 100 * 10)));
	        imageView.setImageBitmap(myBitmap);
    	}
    	
    	buttonAddLink = (Button) findViewById(R.id.buttonAddContact);
    	buttonAddLink.setOnClickListener(new View.OnClickListener() {		
    		@Override
    		public void onClick(View arg0) {
    			// Sends an implicit intent to a ZXing-compatible scanner restricted to QR codes.
    			// The result returns to onActivityResult under request code 0.
    			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    			intent.putExtra("SCAN_MODE", "QR_CODE_MODE"); 
    			startActivityForResult(intent, 0);
    			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    		}
    	});
    	
    }
    
    @Override
    public void onStart() {
		super.onStart();
		
		if(AlexoTools.isNetworkAvailable(getApplicationContext())){
			session = SessionManager.getInstance();  
			session.init(getApplicationContext());			
		}	
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Only a successful scan for request code 0 is handled. Cancelled scans and other requests
    	// fall through silently.
    	if (requestCode == 0) {   		
	    	if (resultCode == RESULT_OK) {
	    		String contents = intent.getStringExtra("SCAN_RESULT");
	    		intent.getStringExtra("SCAN_RESULT_FORMAT");
	    		
	    		// Scans of any length other than 64 characters are dropped without a message.
	    		if(contents.length()==64){  	
		    		if(AlexoTools.isNetworkAvailable(getApplicationContext())){
		    			// If the session is not logged in, the activity closes instead of sending
		    			// the request.
		    			if(session.checkLogin()){
		    				String op = "new";
		    				NewContact newContact = new NewContact();
		    		    	// Parameters are positional: URL, session id, operation, scanned code.
		    		    	// doInBackground reads them by index 0 to 3.
		    		    	newContact.execute(new String[] {
		    		            "https://www.photo-service.example/sCo.php",session.getSessionId(),op,contents});   		        
		    			}else{
		    				finish();
		    			}
		    		}else{	    				
	    				// Offline path: the code is saved locally and the database is closed in
	    				// finally. The success alert appears only if open and insert did not
	    				// throw; any exception shows the failure alert instead.
	    				try{
	    					MyDatabase data = new MyDatabase(getApplicationContext());
	    					data.open();
	    					
	    					try{
	    						data.insertContact(contents);
	    					}finally{
	    						data.close();
	    					}
	    					
	    					AlexoTools.showAlertDialog(AddContactActivity.this, getString(R.string.text_alert_weilacontact_title_addcontact), getString(R.string.text_alert_weilacontact_subtitle_addcontact_success), false);
	    				}catch(Exception e){
	    					AlexoTools.showAlertDialog(AddContactActivity.this, getString(R.string.text_alert_weilacontact_title_addcontact), getString(R.string.text_alert_weilacontact_subtitle_addcontact_failed), false);
	    				}				
		    		}	
	    		}
	    	}
    	}
	  }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity_add_contact_menu, menu);
	    // Keeps the inflated menu so the activity can reach its items later.
	    this.menu = menu;				
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item){     
	    switch (item.getItemId()) {	  
	    case R.id.contacts:
	      	// Opens the contact list from an Intent provided statically by ValdeToActivity.
	      	Intent i = ValdeToActivity.getiContactActivity();			
			startActivity(i);			
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	
    
    /**
     * Posts the scanned code off the main thread and returns either the response body or an
     * exception message as a string. onPostExecute then parses that string on the main thread.
     */
    class NewContact extends AsyncTask<String, String, String> {
 	    /**
 	     * These fields carry state between the two try blocks of doInBackground: the stream from
 	     * the request step and the text from the read step.
 	     */
 	    String line = null;
 	    String result = null;
 	    InputStream is = null;
 
 	    @Override
 	    protected void onPostExecute(String result) {
 	    	super.onPostExecute(result);
 	    	try{
 	              // The reply is expected to be JSON with booleans "session" and "success". If the
 	              // string is not JSON, for example an exception message returned by
 	              // doInBackground, the catch shows it raw in a toast.
 	              JSONObject json_data = new JSONObject(result);
 	    		  
 	              // If "session" is false, the server-side session has expired and no contact
 	              // result is shown.
 	              if(json_data.getBoolean("session")){ 			  
	    	          if(json_data.getBoolean("success")){
	    	        	  AlexoTools.showAlertDialog(AddContactActivity.this, getString(R.string.text_alert_weilacontact_title_addcontact), getString(R.string.text_alert_weilacontact_subtitle_addcontact_success), false);
	    	          }else{
	    	        	  AlexoTools.showAlertDialog(AddContactActivity.this, getString(R.string.text_alert_weilacontact_title_addcontact), getString(R.string.text_alert_weilacontact_subtitle_addcontact_failed), false);
	    	          }	    			  
 	              }else{
 	                  Toast.makeText(getApplicationContext(), "server session timeout", Toast.LENGTH_LONG).show();
 	              }
 	        }catch(Exception e){
    	          Toast.makeText(getApplicationContext(), "error: "+result+" || "+e.getMessage() , Toast.LENGTH_LONG).show();
 	        }
 	    }
 
 	    @Override
 	    protected void onPreExecute() {
 	        super.onPreExecute();
 	    }

 	    @Override
 	    protected String doInBackground(String... params) {
 	        HttpClient httpclient = new DefaultHttpClient();
 	        try{
 	                // Sends a form-encoded POST whose fields session_id, op and id come from
 	                // params 1 to 3.
 	                HttpPost httppost = new HttpPost(params[0]);
 	          	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	            	    
 	            	    nameValuePairs.add(new BasicNameValuePair("session_id",params[1]));	    
 	            	    nameValuePairs.add(new BasicNameValuePair("op",				  params[2]));
 	            		nameValuePairs.add(new BasicNameValuePair("id",  			  params[3]));	    
 	            		
 	            		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
 	            		HttpResponse response = httpclient.execute(httppost);
 	            		HttpEntity entity = response.getEntity();
 	            		is = entity.getContent();   	            		    

 	        }catch(Exception e){
 	            // On failure the request's own message is the result.
 	            httpclient.getConnectionManager().shutdown();
 	            return e.getMessage();
 	        }
 	        try{
 	            	// The body is decoded as ISO-8859-1 with an 8-character buffer. Each line gets
 	            	// a "\n" appended, so the result always ends in a newline.
 	            	BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
 	                StringBuilder sb = new StringBuilder();
 	                while((line = reader.readLine()) != null) {
 	                        sb.append(line + "\n");
 	                }
 	                is.close();
 	                result=sb.toString();
 	        }catch(Exception e){
 	             // A read error becomes the result text, which onPostExecute then reports as a
 	             // parse failure.
 	             result = e.getMessage();
 	        }finally{
 	             // closes the connection, and so the stream, also when the read fails
 	             httpclient.getConnectionManager().shutdown();
 	        }
 	        return result;
 	    }
 	}
}
