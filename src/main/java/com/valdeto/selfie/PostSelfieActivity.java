/*
 * Shows an image from a temporary file and posts it with a category, a message and a privacy
 * choice. A tap on the post button checks the inputs. With a network and a passing login check,
 * the file is read into Base64 when under the size limit and sent by NewSelfie as a form post;
 * otherwise NewSelfieMultipart sends it as a multipart upload. With no network, the bitmap is
 * saved in the cache directory and a row is added to the local database. Both tasks share the
 * activity's button, progress dialog and session, and the "background_session" preference decides
 * where a successful post leads.
 */
package com.valdeto.selfie;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;
import zalbetia.android.util.MultipartUtility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.WeilaTrace;
import com.valdeto.database.MyDatabase;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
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

public class PostSelfieActivity extends Activity {
	/**
	 * Prefix for trace messages, prepended in the catch blocks of onOptionsItemSelected and both
	 * upload tasks.
	 */
	private String TAG = "PostSelfieActivity->";
	private ActionBar actionBar;
	private ImageView image;
	private EditText editTextCat;
	private EditText editTextMsg;
	private Spinner spinnerPrivacy;
	private ProgressDialog progressDialog;
	private PopupWindow popupWindow;
	private Spinner popupSpinner;
	/**
	 * Assigned in onStart rather than onCreate; onStart runs before the screen can take clicks, so
	 * the post handler and the tasks see it set.
	 */
	private SessionManager session; 
	/**
	 * Preview bitmap, later reused for the offline save; it stays null if the temporary file was
	 * missing at creation, and the offline save is then skipped.
	 */
	private Bitmap myBitmap; 
	private Button buttonPost; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postselfie);
		
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		image = (ImageView) findViewById(R.id.imageView);
		// Captured by the post listener, which checks exists() again at click time because the
		// file can disappear after creation.
		final File imgFile = AlexoTools.getTmpFile();
		if (imgFile.exists()) {
			myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			image.setImageBitmap(myBitmap);
	    } else {
	      Toast.makeText(getApplicationContext(), "no imgFile", Toast.LENGTH_SHORT).show();
	    }
		editTextCat = (EditText) findViewById(R.id.editTextCategoria);
		editTextMsg = (EditText) findViewById(R.id.editTextMessaggio);
		
		spinnerPrivacy = (Spinner) findViewById(R.id.spinnerPrivacy);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog is only prepared here; it is shown when an upload starts and dismissed in
		// each task's onPostExecute.
		progressDialog.dismiss();

		// Prefills the category last used, which the post handler stores before it checks the
		// network, so an offline post also keeps it.
		editTextCat.setText(AlexoTools.getMySharedPreferences(getApplicationContext(), "valdeto_last_post_cat"));
			
		buttonPost = (Button) findViewById(R.id.buttonPost);
		buttonPost.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {					
			// All whitespace is removed and the text lower-cased, so " My Cat " becomes "mycat";
			// msg is sent as typed.
			String cat = editTextCat.getText().toString().replaceAll("\\s+","").toLowerCase();
			String msg = editTextMsg.getText().toString();
			if(imgFile.exists()){
				// A category must be 1 to 199 characters after stripping; an empty one gets the
				// alert in the else branch.
				if(cat.trim().length() > 0 && cat.trim().length() < 200){
					AlexoTools.setMySharedPreferences(getApplicationContext(), "valdeto_last_post_cat", cat);
					if(AlexoTools.isNetworkAvailable(getApplicationContext())){
						// If the login check fails, the screen closes without posting.
						if(session.checkLogin()){ //viene controllato se la sessione è ancora attiva
							// A null result means the file is too big for a form field, and the
							// multipart branch below is taken instead.
							String imageBase64 = getImage(imgFile.getAbsolutePath());
							if(imageBase64 != null){
								progressDialog.show();
								// The button stays disabled while a task runs, which stops
								// duplicate posts; each onPostExecute enables it again.
								buttonPost.setEnabled(false);
								// Parameter order must match the indices read in
								// NewSelfie.doInBackground: url, session id, op, category,
								// message, Base64 image, extension, privacy as the spinner
								// position in text.
								new NewSelfie().execute(
										 "https://www.photoshare.example/sSelf.php",
										 session.getSessionId(),
										 "new",
										 cat.trim(),
										 msg,
										 imageBase64,
										 ".jpg",
										 spinnerPrivacy.getSelectedItemPosition()+"");
							}else{
								// immagine troppo grande per l'invio in Base64: upload multipart
								progressDialog.show();
								buttonPost.setEnabled(false);
								// No image parameter here, because the task reads the file from
								// getTmpFile itself, so extension and privacy move to indices 5
								// and 6.
								new NewSelfieMultipart().execute(
										 "https://www.photoshare.example/sSelf.php",
										 session.getSessionId(),
										 "newF",
										 cat.trim(),
										 msg,
										 ".jpg",
										 spinnerPrivacy.getSelectedItemPosition()+"");
							}
						}else{
							finish();
						}
					}else{
						// Offline path: the image is kept in a "home" folder under the cache
						// directory and the post is queued in the database.
						String dirImagePath = getApplicationContext().getCacheDir().getAbsolutePath()+File.separator;
						// A timestamp in seconds makes the file name; two offline posts within the
						// same second get the same name.
						Long tsLong = System.currentTimeMillis()/1000;
						String ts = tsLong.toString();
						// The database row below stores only this file name, not the folder.
						if(myBitmap != null) AlexoTools.saveFile(myBitmap, "weila_tmp_image_offline_"+ts+".jpg", dirImagePath+"home");
				        //inserisco nel db i dati di offline
				      	try{
				      		MyDatabase db = new MyDatabase(getApplicationContext());
					        db.open();
					        // Privacy is stored as the spinner position in text, the same form the
					        // online requests send.
					        db.insertSelfie(cat.trim(), msg, "weila_tmp_image_offline_"+ts+".jpg", spinnerPrivacy.getSelectedItemPosition()+"","1");
					        db.close();
						}catch(Exception ex){
							// the post could not be kept: the screen stays open so it can be tried again
							AlexoTools.showAlertDialog(PostSelfieActivity.this, getString(R.string.text_alert_postselfie_title_postselfie), getString(R.string.text_alert_postselfie_subtitle_postselfie_failed), false);
							return;
						}
				      	// The success toast and finish() are only reached when the insert did not
				      	// throw.
				      	Toast.makeText(getApplicationContext(), getString(R.string.text_alert_postselfie_subtitle_offline_success), Toast.LENGTH_LONG).show();
						finish();
					}
				}else{
					AlexoTools.showAlertDialog(PostSelfieActivity.this, getString(R.string.text_alert_button_title_postselfie), getString(R.string.text_alert_button_subtitle_postselfie_cat_failed), false);
				}
			}else{
				AlexoTools.showAlertDialog(PostSelfieActivity.this, getString(R.string.text_alert_button_title_postselfie), getString(R.string.text_alert_button_subtitle_postselfie_file_failed), false);
			}
		}		
		});
	}	
	
	@Override
	public void onStart(){
		super.onStart();
		// The shared session instance is initialised again with the application context each time
		// the screen starts.
		session = SessionManager.getInstance();
		session.init(getApplicationContext());
		// The login check is made only when a network is available, so going offline does not end
		// the session here.
		if(AlexoTools.isNetworkAvailable(getApplicationContext())){
			session.checkLogin();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu, with its close and compress items, is inflated only when "background_session"
		// is "1"; otherwise the bar shows none of them.
		if(AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session").equalsIgnoreCase("1")){
        	inflater.inflate(R.menu.activity_postselfie_menu, menu);
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	try {
    		switch (item.getItemId()) {
    			case R.id.close:
    				Intent returnIntent = new Intent();
                    // Closing returns RESULT_OK to the caller; the break then falls through to the
                    // superclass call below.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    break;
    			case R.id.compress:
    				callPopup();
    				return true;
    		}
    		
    		return super.onOptionsItemSelected(item);
    		
    	} catch (Exception e) {
    		// Any exception is logged and the item is reported as not handled.
    		WeilaTrace.write(TAG+"onOptionsItemSelected->"+e.getMessage());
    	}	
    		
    	return false;
    }
	
	//Getting popup_image_compress View
	private void callPopup() {
	 	LayoutInflater inflaterPopup = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	 	View popupView = inflaterPopup.inflate(R.layout.popup_image_compress, null);
	    //Creating PopupWindow Object
	    popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, true);
	    popupWindow.setTouchable(true);
	    popupWindow.setFocusable(true);
	    //To create popup_image_compress at center of the screen
	    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	    //To access Spinner View in Layout.
	    popupSpinner = (Spinner) popupView.findViewById(R.id.spinner);
	    //To access Button View in Layout.
	    Button popupOkButton = (Button) popupView.findViewById(R.id.buttonOk);
	    popupOkButton.setOnClickListener(new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			//qualità di compressione scelta nello spinner
			String compression = popupSpinner.getSelectedItem().toString();
			// The spinner items must be integer text, since a non-numeric item would throw out of
			// this handler.
			int cInt = Integer.valueOf(compression);
			//ottengo il bitmap dal file temporaneo
			Uri imageUri = Uri.parse("file://"+Environment.getExternalStorageDirectory().getPath()+File.separator+"Weila"+File.separator+"weila_tmp_image.jpg");
	        Bitmap bitmap = AlexoTools.uriToBitmap(imageUri, getApplicationContext());
	        //salvo in file compresso file per l'upload
	        AlexoTools.saveFile(bitmap, "weila_tmp_image.jpg", Environment.getExternalStorageDirectory().getPath()+File.separator+"Weila", cInt);
			File imgFile = AlexoTools.getTmpFile(); 
			if(imgFile.exists()){
				// Bytes to megabytes, e.g. 1572864 bytes / 1024 / 1024 = 1.5, shown as "1.5 Mb".
				double sizeCompress = imgFile.length()/1024.0/1024.0;
				// The pattern shows at most two decimals and drops trailing zeros.
				DecimalFormat df = new DecimalFormat("##.##");
				Toast.makeText(getApplicationContext(), df.format(sizeCompress) + " Mb", Toast.LENGTH_LONG).show();
			    // myBitmap is replaced so a later offline save uses the recompressed preview.
			    myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				image.setImageBitmap(myBitmap);
			}
			popupWindow.dismiss();
		}
	    });
	    //To access Button View in Layout.
	    Button popupCancelButton = (Button) popupView.findViewById(R.id.buttonCancel);
	    popupCancelButton.setOnClickListener(new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
		    popupWindow.dismiss();
		}
	    });
   }
	
	// legge il file e lo restituisce in Base64; null se il file è troppo grande
	private String getImage(String picture) {
		// Returns null both for a null or empty path, after a toast, and for a file of 2048000
		// bytes or more, which the caller takes as the multipart case.
		String ret = null;
		if(picture != null && !picture.equalsIgnoreCase("")){
			File file = new File(picture);
			// The limit is 2048000 bytes, that is 2000 KiB; a file of exactly 2048000 bytes goes
			// multipart.
			if(file.length() < 2048000L){
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The read buffer comes from ValdeToActivity, so its size is set there.
				byte[] buffer = ValdeToActivity.getArrayBuffer();
				try {
					int readNum;
					// Copies the whole file into memory until read() returns -1 at end of stream.
					while ((readNum = fis.read(buffer)) != -1) {
						bos.write(buffer, 0, readNum);
					}
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
				// Base64 grows the data by about a third, so 1500000 bytes become 2000000
				// characters, and DEFAULT also adds a line break every 76 characters.
				ret = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
			}
		}else{
			Toast.makeText(getApplicationContext(), "error image", Toast.LENGTH_LONG).show();
		}
		return ret;
	}
	
/////////////////////////////////////////////////////////////////////////////////////////////////////
// NEW SELFIE
/////////////////////////////////////////////////////////////////////////////////////////////////////
class NewSelfie extends AsyncTask<String, String , String > {

	/**
	 * Holds the server reply. Any failure gives an exception message as the result instead, which
	 * fails JSON parsing in onPostExecute and is reported there.
	 */
	String result = null;
	/**
	 * These fields pass state between the two phases of one execution: is is set by the request
	 * and read by the loop that follows.
	 */
	String line = null;
	InputStream is = null; 

	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		try{
		    // A non-JSON result, such as an exception message from doInBackground, throws here and
		    // is shown in the catch below together with the raw text.
		    JSONObject json_data = new JSONObject(result);
	    	//se inizializzo la sessione controllo il messaggio di ritorno
	    	if(json_data.getBoolean("session")){
		        if(json_data.getBoolean("success")){
		        	Toast.makeText(getApplicationContext(), getString(R.string.text_alert_postselfie_subtitle_postselfie_success), Toast.LENGTH_LONG).show();
		        	buttonPost.setEnabled(true);
		        	progressDialog.dismiss();
		        	// With "1" the caller gets RESULT_OK; with "0" the selfie list opens; with any
		        	// other value neither happens and the screen stays open.
		        	if(AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session").equalsIgnoreCase("1")){
		        		AlexoTools.setMySharedPreferences(getApplicationContext(), "background_session", "0");
		        		Intent returnIntent = new Intent();
		                setResult(RESULT_OK, returnIntent);
		                finish();
		        	}else if(AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session").equalsIgnoreCase("0")){
		        		Intent i = ValdeToActivity.getiMySelfieActivity();
		        		startActivity(i);
						overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
						finish();
		        	}
		        }else{
		        	AlexoTools.showAlertDialog(PostSelfieActivity.this, getString(R.string.text_alert_postselfie_title_postselfie), getString(R.string.text_alert_postselfie_subtitle_postselfie_failed), false);
		        }
	    	}else{
	    		Toast.makeText(getApplicationContext(), "server session timeout", Toast.LENGTH_LONG).show();
				//la sessione è scaduta: imposto la sessione in background ed eseguo il logout
				AlexoTools.setMySharedPreferences(getApplicationContext(), "background_session", "1");
				session.logoutUser();
	    	}
		}catch(Exception ex){
			Toast.makeText(getApplicationContext(), "error: "+result+" || "+ex.getMessage(), Toast.LENGTH_LONG).show();
			WeilaTrace.write(TAG+"NewSelfie->"+ex.getMessage());
		}
		// Reached on every path, so the button and dialog are reset even after an alert or a parse
		// failure.
		buttonPost.setEnabled(true);
		progressDialog.dismiss();
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
		    // The indices follow the order of the execute() call in the post handler.
		    HttpPost method = new HttpPost(params[0]);
		    // Add your data 
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));			
			nameValuePairs.add(new BasicNameValuePair("op", params[2])); 
			// Category and message are percent-encoded here and the form entity encodes the body
			// again, so a message "a b" becomes "a+b", goes over the wire as "a%2Bb", and reads
			// "a+b" after form decoding.
			nameValuePairs.add(new BasicNameValuePair("cat", URLEncoder.encode(params[3], "UTF-8")));
			nameValuePairs.add(new BasicNameValuePair("msg", URLEncoder.encode(params[4], "UTF-8")));			
			nameValuePairs.add(new BasicNameValuePair("pic", params[5]));
			nameValuePairs.add(new BasicNameValuePair("ext", params[6]));
			nameValuePairs.add(new BasicNameValuePair("pri", params[7]));
		    method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    // Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(method);
		    HttpEntity entity = response.getEntity();
		    is = entity.getContent();        
		} catch (Exception e) {
			// If the request fails, its message is the result; the client is shut down either way.
			httpclient.getConnectionManager().shutdown();
			return e.getMessage();
		}
		// convert response to string
		try {
			// The reply is decoded as ISO-8859-1 with an 8-character buffer, and each line gets
			// "\n" appended, so the result always ends with a newline when non-empty.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close(); 
			result = sb.toString();
		} catch (Exception e) {
			result = e.getMessage();
		} finally {
			// Runs whether reading succeeded or not, releasing the connection for this one-shot
			// client.
			httpclient.getConnectionManager().shutdown();
		}
		return result; 
	}
}

/////////////////////////////////////////////////////////////////////////////////////////////////////
// NEW SELFIE MULTIPART
/////////////////////////////////////////////////////////////////////////////////////////////////////
class NewSelfieMultipart extends AsyncTask<String, String , String > {

	/**
	 * As in NewSelfie, a failure returns an exception message that then fails JSON parsing in
	 * onPostExecute.
	 */
	String result = null;
	String line = null;
	List<String> response = null;

	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		try{
		    JSONObject json_data = new JSONObject(result);
	    	//se inizializzo la sessione controllo il messaggio di ritorno
	    	if(json_data.getBoolean("session")){
		        if(json_data.getBoolean("success")){
		        	Toast.makeText(getApplicationContext(), getString(R.string.text_alert_postselfie_subtitle_postselfie_success), Toast.LENGTH_LONG).show();
		        	buttonPost.setEnabled(true);
		        	progressDialog.dismiss();
		        	// Unlike NewSelfie, "1" finishes without setting a result, and any other value
		        	// opens MySelfieActivity directly.
		        	if(AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session").equalsIgnoreCase("1")){
		        		AlexoTools.setMySharedPreferences(getApplicationContext(), "background_session", "0");
		        		finish();
		        	}else{
		        		Intent i = new Intent(getApplicationContext(), MySelfieActivity.class);
		        		startActivity(i);
						overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
						finish();	
		        	}
		        }else{
		        	AlexoTools.showAlertDialog(PostSelfieActivity.this, getString(R.string.text_alert_postselfie_title_postselfie), getString(R.string.text_alert_postselfie_subtitle_postselfie_failed), false);
		        }
	    	}else{
	    		Toast.makeText(getApplicationContext(), "server session timeout", Toast.LENGTH_LONG).show();
				//la sessione è scaduta: imposto la sessione in background ed eseguo il logout
				AlexoTools.setMySharedPreferences(getApplicationContext(), "background_session", "1");
				session.logoutUser();
	    	}
		}catch(Exception ex){
			Toast.makeText(getApplicationContext(), "error: "+result+" || "+ex.getMessage(), Toast.LENGTH_LONG).show();
			WeilaTrace.write(TAG+"NewSelfieMultipart->"+ex.getMessage());
		}
		// Reset on every path, as in NewSelfie.
		buttonPost.setEnabled(true);
		progressDialog.dismiss();
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		try {
            String charset = "UTF-8";
            // The charset is passed to MultipartUtility for the form fields; the values are still
            // percent-encoded first, as in the form post.
            MultipartUtility multipart = new MultipartUtility(params[0], charset);
            multipart.addFormField("session_id", params[1]);
            multipart.addFormField("op", params[2]);
            multipart.addFormField("cat", URLEncoder.encode(params[3], "UTF-8"));
            multipart.addFormField("msg", URLEncoder.encode(params[4], "UTF-8"));
            // Indices 5 and 6 hold extension and privacy because no Base64 image is passed to this
            // task.
            multipart.addFormField("ext", params[5]);
            multipart.addFormField("pri", params[6]);
            // The whole temporary file is sent as the "file" part, whatever its size.
            multipart.addFilePart("file", AlexoTools.getTmpFile());
            // finish() yields the reply as a list of lines, which are joined below.
            response = multipart.finish();                
	    } catch (Exception ex) {
	    	return ex.getMessage();
	    }
	    //convert response to string
	    try{
	    	StringBuilder sb = new StringBuilder();
	    	// Lines are joined with "\n", giving the same shape of text that NewSelfie builds.
	    	for (String line : response)  sb.append(line+"\n");
	    	result = sb.toString();
	    }catch(Exception e){
	    	result = e.getMessage();
	    }
		return result; 
	}
}
}
