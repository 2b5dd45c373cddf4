/*
 * Binds a list of SelfieBean items to rows that each show an image, an optional message and
 * buttons for privacy, weila, send and delete. Row images come from a "home" subfolder of the app
 * cache directory, or are downloaded on a background task and saved there. The network actions run
 * as AsyncTask subclasses that POST form fields plus the session id, then read a JSON reply on the
 * main thread whose "session" and "success" booleans decide the outcome. The privacy popup, its
 * spinner and the progress dialog are single adapter fields shared by every row, so only the most
 * recently opened popup is tracked.
 */
package com.valdeto.categories;

import zalbetia.android.image.ImageTouchMySelfieActivity;
import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.contacts.ContactsActivity;
import com.valdeto.selfie.MySelfieActivity;
import com.valdeto.selfie.SelfieBean;

import java.io.BufferedReader;
import java.io.File;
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

public class CategorySelfieAdapter extends ArrayAdapter<SelfieBean> {
	/**
	 * Each log call appends a suffix to this prefix naming the task that logged, e.g. "Weila" or
	 * "Privacy".
	 */
	private String TAG = "CategorySelfieAdapter->";
	/**
	 * Cache directory path ending in a separator; "home" is appended to it for both reading and
	 * saving images.
	 */
	private String dirImagePath = "";
	/**
	 * Holds only the last popup opened by callPopup; the OK and Cancel buttons and
	 * Privacy.onPostExecute dismiss whatever this field references at that moment.
	 */
	private PopupWindow popupWindow;
	private Spinner popupSpinner;
	private Context myContext;
	private SessionManager session ;
	/**
	 * One spinner dialog for the whole adapter, shown before a privacy change is sent and
	 * dismissed when the Privacy or DeleteSelfie task finishes.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The cache path and the session singleton are resolved once here and reused by every row and
	 * every task.
	 */
	public CategorySelfieAdapter(Context context, int textViewResourceId, ArrayList<SelfieBean> item) {
		super(context, textViewResourceId, item);
		this.myContext = context;
		this.dirImagePath = this.myContext.getCacheDir().getAbsolutePath() +  File.separator;
		session = SessionManager.getInstance();
		//Progress
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.dismiss();
		//popup list privacy
		popupSpinner = new Spinner(context, Spinner.MODE_DIALOG);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled convertView is passed on, but getViewOptimize inflates a new row on every
		// call.
		return getViewOptimize(position, convertView, parent);		
	}

	public View getViewOptimize(final int position, View convertView, ViewGroup parent) {
		View rowView = null;
		final SelfieBean item = getItem(position);
		// An empty message selects the layout without a text area; getMessaggio() must not return
		// null or this check throws.
		if(item.getMessaggio().equalsIgnoreCase("") && item.getMessaggio().length()==0 ){
			rowView = (((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_categoryselfie_item_no_message, parent, false));
		}else{
			rowView = (((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_categoryselfie_item, parent, false));
		}

		final ImageView immagine = (ImageView) rowView.findViewById(R.id.immagine);
		Button buttonWeila =  (Button) rowView.findViewById(R.id.buttonWeila);
		Button buttonSend =  (Button) rowView.findViewById(R.id.buttonSend);
		Button buttonPrivacy =  (Button) rowView.findViewById(R.id.buttonPrivacy);
		Button buttonDelete =  (Button) rowView.findViewById(R.id.buttonDelete);
		// The loading drawable must be a BitmapDrawable for this cast; it stays on screen until
		// getImage supplies a cached or downloaded bitmap.
		Drawable drawable = rowView.getResources().getDrawable(R.drawable.loading);
		Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
		immagine.setImageBitmap(defaultBitmap);
		immagine.setScaleType(ScaleType.CENTER);

		// The message TextView is looked up and filled only when the message layout was inflated
		// above.
		if(!item.getMessaggio().equalsIgnoreCase("") && item.getMessaggio().length()>0 ){
			TextView messaggio = (TextView) rowView.findViewById(R.id.messaggio);
			messaggio.setText(item.getMessaggio());
		}
		// getImage either sets a cached bitmap at once or starts a download that replaces the
		// placeholder later.
		this.getImage(immagine, item.getImmagine(),rowView,position);
		// The weila button depends on privacy as well: it is hidden unless privacy is "1".
		this.updateWeilaState(buttonWeila, item.getWeila(), item.getPrivacy());
		this.updatePrivacy(buttonPrivacy, item.getPrivacy());
		//Action
		buttonPrivacy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The listeners call getItem(position) at click time, so they read the bean's
            	// current fields, including a weila value toggled by an earlier request.
            	callPopup(v,getItem(position));
            }            
		});

		immagine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		SelfieBean item = getItem(position);
        		// Privacy "0" opens ImageTouchMySelfieActivity with privacy and position extras;
        		// "1" uses the Intent supplied by ValdeToActivity without them; any other value
        		// does nothing.
        		if(item.getPrivacy().equalsIgnoreCase("0") ){  
        			Intent imageTouchMySelfieActivity  = new Intent(getContext(), ImageTouchMySelfieActivity.class);
        			imageTouchMySelfieActivity.putExtra("id",item.getId());
        			imageTouchMySelfieActivity.putExtra("url",item.getImmagine());
        			imageTouchMySelfieActivity.putExtra("cat",item.getCategoria());
        			imageTouchMySelfieActivity.putExtra("msg",item.getMessaggio());
        			imageTouchMySelfieActivity.putExtra("pri",item.getPrivacy());
        			imageTouchMySelfieActivity.putExtra("wei",item.getWeila() );
        			imageTouchMySelfieActivity.putExtra("codeCliente",item.getCodeCliente() );
        			// The position is sent as a string, e.g. row 3 becomes "3".
        			imageTouchMySelfieActivity.putExtra("pos",position + "");
           			getContext().startActivity(imageTouchMySelfieActivity);    	
        		}else if(item.getPrivacy().equalsIgnoreCase("1") ){
        			Intent imageTouchActivity  = ValdeToActivity.getiImageTouchActivity();
        			imageTouchActivity.putExtra("id",item.getId());
        			imageTouchActivity.putExtra("url",item.getImmagine());
        			imageTouchActivity.putExtra("cat",item.getCategoria());
        			imageTouchActivity.putExtra("msg",item.getMessaggio());
        			imageTouchActivity.putExtra("wei",item.getWeila() );
        			imageTouchActivity.putExtra("codeCliente",item.getCodeCliente() );
        		
        			getContext().startActivity(imageTouchActivity); 
        		}
            }	
     	});

		//send
		buttonSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		SelfieBean item = getItem(position);
        		// Sends the bean id with an object type of "1" to ContactsActivity.
        		Intent iSendSelfieActivity  = new Intent(getContext(), ContactsActivity.class);
        		iSendSelfieActivity.putExtra("id_object",item.getId());
        		iSendSelfieActivity.putExtra("id_type_object","1");
        		getContext().startActivity(iSendSelfieActivity);    		
            }	
     	});
		//Weila
		buttonWeila.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
           	 // Disabling the button blocks repeated taps while the request runs;
           	 // Weila.onPostExecute re-enables it on every outcome.
           	 v.setEnabled(false);
           	 SelfieBean item = getItem(position);
           	 new Weila(v,"https://www.photoshare.example/sSelf.php", session.getSessionId() ,item ).execute();
            }	
     	});
		//Delete
		buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
           	 final SelfieBean item = getItem(position);
           	 // Deletion runs only after the user confirms; setCancelable(false) means the dialog
           	 // can't be dismissed without choosing Yes or No.
           	 new AlertDialog.Builder(getContext())
             .setMessage(getContext().getString(R.string.text_adapter_myselfie_delete))
             .setCancelable(false)
             .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                	 // The tapped view and the "del" operation go to the task; the dialog is
                	 // closed right after the request starts.
                	 new DeleteSelfie(v, "https://www.photoshare.example/sSelf.php", session.getSessionId() ,"del",item ).execute();
                	 dialog.cancel();
                 }
             })
             .setNegativeButton("No", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                 }
             }).show();
            }	
     	});

		return rowView;
	}

	/**
	 * Opens the privacy popup for one bean; v is the row's privacy button, which the Privacy task
	 * later updates and re-enables.
	 */
	private void callPopup(final View v, final SelfieBean item){ 
		View popupView = null;
		popupView = ((LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup,null);
		// The popup is focusable so it takes input while shown, and it is centred at offset 0,0.
		popupWindow = new PopupWindow(popupView,LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT,true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(popupView, Gravity.CENTER,0, 0);
		
		popupSpinner  = (Spinner) popupView.findViewById(R.id.spinner );
		// The spinner index is the numeric privacy, "0" to position 0 and "1" to position 1; a
		// non-numeric value throws NumberFormatException here.
		popupSpinner.setSelection( Integer.parseInt(item.getPrivacy()) );
		Button buttonOk = (Button) popupView.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The selected position becomes a string so it can be compared with the bean's
				// privacy, e.g. privacy "0" and position 1 give "1", which differs, so the request
				// is sent.
				String newPrivacy = popupSpinner.getSelectedItemPosition()+ "";
				if(!newPrivacy.equalsIgnoreCase(item.getPrivacy())){			
					progressDialog.show();
					new Privacy(v,"https://www.photoshare.example/sSelf.php", session.getSessionId() ,item,newPrivacy ).execute();
				} else{ 
					// An unchanged choice just closes the popup without any network call.
					popupWindow.dismiss();
				}	
			}
		});

		Button buttonCancel = (Button) popupView.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				popupWindow.dismiss();
			}
		});
	}

	//Change Image in the button
	private void updatePrivacy(Button viewHolder, String privacy){
		// Only "0" and "1" change the icon; any other value leaves the previous top drawable in
		// place.
		if(privacy.equalsIgnoreCase("0") ){
			viewHolder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lock76, 0, 0);
		}else if(privacy.equalsIgnoreCase("1") ){
			viewHolder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.earth205, 0, 0);
		}
		viewHolder.invalidate();
	}

	////////////////////////////////////Load Image from url/////////////////////////////////////////////////////
	private void getImage(ImageView ivPreview, String urlImage, View convertView, int position) {
		//Create dir
		this.buildDirImage();
		// A non-null result from the cache is shown directly; null means no saved copy, so the
		// download task is started.
		Bitmap localBitmap = AlexoTools.findFile(urlImage, this.dirImagePath + "home"); //home è il nome della directory
		if (localBitmap == null){
			new LoadImagefromUrl(ivPreview,urlImage,convertView,position).execute();
		}else { 
			ivPreview.setImageBitmap(localBitmap);
		}
	}
	/**
	 * Creates the "home" folder on demand so a later save has a target directory.
	 */
	private void buildDirImage(){
		String dirPath = this.dirImagePath + "home";
		File projDir = new File(dirPath);
		if (!projDir.exists())
			projDir.mkdirs();
	}
	/**
	 * Downloads one row image; the ImageView is tagged with its row position so a result is
	 * applied only if the tag still matches when the task finishes.
	 */
	private class LoadImagefromUrl extends AsyncTask <Object, Void, Bitmap> {
		ImageView ivPreview =null;
		String urlImage = null;
		View convertView = null;
		private int position;
		public LoadImagefromUrl(ImageView ivPreview, String urlImage,View convertView , int position) {
			this.ivPreview = ivPreview;
			this.urlImage = urlImage;
			this.position = position;
			ivPreview.setTag(Integer.valueOf(position));
			this.convertView = convertView;
			// The loading placeholder is set again here so the view shows it while the download
			// runs.
			Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
			Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
			ivPreview.setImageBitmap(defaultBitmap);
			ivPreview.setScaleType(ScaleType.CENTER);
		}

		@Override
		protected Bitmap doInBackground(Object... arg) {
			String urlString;
			Bitmap myBitmap = null;
			try {
				SessionManager session = SessionManager.getInstance();
				String sessionCurrent =  session.getSessionId();

				// The screen size is sent to the server; either dimension being 0, or the
				// "valdeto_moni_preview" preference being true, forces 300 by 300, e.g. 1080x1920
				// becomes w=300&h=300 with the preference set.
				DisplayMetrics metrics = myContext.getResources().getDisplayMetrics();
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				boolean myMiniPreview = AlexoTools.getBooleanMySharedPreferences(myContext, "valdeto_moni_preview");
				if(width == 0 || height == 0 || myMiniPreview){width = 300; height = 300;}

				// The request carries the image id, the target size and the current session id as
				// query parameters.
				urlString = "https://www.photoshare.example/sImg.php?op=get&id=" + urlImage + "&w=" + width+ "&h=" + height + "&session_id="+sessionCurrent ;		
				myBitmap  = AlexoTools.loadBitmap(urlString);
				// A failed download falls back to the ic_logo bitmap, which is not cached, so the
				// next getImage call tries the download again.
				if(myBitmap ==null){
					Drawable drawable = convertView.getResources().getDrawable(R.drawable.ic_logo);
					myBitmap = ((BitmapDrawable) drawable).getBitmap();
				}else{
					// Only a successful download is saved, under the image id as its file name.
					AlexoTools.saveFile(myBitmap, urlImage, dirImagePath + "home"); //home è il nome della directory
				}
			} catch (Exception e) {
			}
			return myBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result leaves the placeholder; a tag mismatch means the view now belongs to
			// another position.
			if(result!=null && ivPreview.getTag().equals(Integer.valueOf(position)) ){
				ivPreview.setImageBitmap(result);
				// The real image is cropped to fill the view, while the placeholder is only
				// centred.
				ivPreview.setScaleType(ScaleType.CENTER_CROP);
			}
		}
	}

	//////////////////////////Weila/////////////////////////////////////
	private class Weila extends AsyncTask<String, String, String> {			
		String result = null;
		String line = null;			
		InputStream is = null;
		View viewHolder;
		String url;
		String sessionId ;
		SelfieBean item;
		String op;
		String id;
		String privacy;

		public Weila(View v,String url,String sessionId, SelfieBean item  ) {
			this.viewHolder = v;
			this.url = url;
			this.sessionId = sessionId;
			this.item = item;
			this.op = item.getWeila();
			this.id = item.getId();
			this.privacy = item.getPrivacy();
		}

		/**
		 * The result may be an exception message instead of JSON; parsing then throws and is
		 * logged, and the button is still re-enabled below.
		 */
		protected void onPostExecute(String result) {		
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if( json_data.getBoolean("session") ){
					//** success
					if( json_data.getBoolean("success") ){
						updateWeilaState((Button)this.viewHolder, this.op,this.privacy);
						// The weila value flips with (w + 1) % 2, so "0" becomes "1" and "1"
						// becomes "0"; notifyDataSetChanged then rebuilds the rows from the new
						// value.
						item.setWeila((( Integer.parseInt(item.getWeila()) + 1 ) % 2 ) + "");
						notifyDataSetChanged();
					}
					else{	
						Log.d(TAG + "Weila", result);
					}
				}else{
					Log.d(TAG + "session", result);
				}
			} catch (Exception e) {
				Log.d(TAG + "Weila", result + " || " + e.getMessage());
			}
			this.viewHolder.setEnabled(true);
		}  	
		//Http
		protected String doInBackground(String... params) {		
			// The request is sent in one try block and the body is read in another; both paths
			// shut the connection manager down before returning.
			HttpClient httpclient = new DefaultHttpClient();
			try{				
				HttpPost method = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id",sessionId));
				// Current state "0" sends op "weila" and "1" sends "weilaOff"; any other value
				// sends no op field.
				if(op.equalsIgnoreCase("0") ){
					nameValuePairs.add(new BasicNameValuePair("op", "weila"));  
				}else if(op.equalsIgnoreCase("1") ){
					nameValuePairs.add(new BasicNameValuePair("op", "weilaOff"));
				}			
				nameValuePairs.add(new BasicNameValuePair("id",id ) );
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));	    
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e){
				httpclient.getConnectionManager().shutdown();
				// The exception message is returned in place of a reply, and onPostExecute then
				// fails to parse it as JSON.
				return e.getMessage();
			}
			try{
				// The body is decoded as ISO-8859-1 and each line is appended with a trailing
				// newline.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				this.result=sb.toString();
			}
			catch(Exception e){
				this.result = e.getMessage();
			}
			finally{
				httpclient.getConnectionManager().shutdown();
			}

			return this.result;									
		}
	}

	//Update State
	private void updateWeilaState(Button viewHolder, String weila, String privacy){
		// The button shows only for privacy "1": weila "0" gives a grey "Weila" and "1" an orange
		// "No weila".
		if(privacy.equalsIgnoreCase("1") ){
			viewHolder.setVisibility(View.VISIBLE);
			if(weila.equalsIgnoreCase("0") ){
				viewHolder.setBackgroundColor(0xFFCACACA);
				viewHolder.setText("Weila");
			}else if(weila.equalsIgnoreCase("1") ){
				viewHolder.setBackgroundColor(0xFFFF8627);
				viewHolder.setText("No weila");
			}
			viewHolder.invalidate();
		}else{
			// GONE also removes the button's space from the row layout.
			viewHolder.setVisibility(View.GONE);
		}
	}

	//////////////////////////Privacy//////////////////////////////////////////
	private class Privacy extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;			
		InputStream is = null;

		View viewHolder;
		String url;
		String sessionId;
		SelfieBean item;
		String op;
		String id;
		String privacy;
		String newPrivacy;

		public Privacy(View viewHolder, String url, String sessionId, SelfieBean item, String newPrivacy ) {
			this.viewHolder = viewHolder;
			this.url = url;
			this.sessionId = sessionId;
			this.item = item;
			this.op = item.getWeila();
			this.id = item.getId();
			this.privacy = item.getPrivacy();
			this.newPrivacy = newPrivacy;
		}

		/**
		 * Whatever the reply, the popup and progress dialog are closed and the privacy button
		 * re-enabled after the JSON handling.
		 */
		protected void onPostExecute(String result) {		
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if( json_data.getBoolean("session") ){
					//** success
					if( json_data.getBoolean("success") ){		
						// The icon follows the "pri" value returned by the server rather than the
						// value that was sent.
						updatePrivacy((Button)this.viewHolder, json_data.getString("pri") );
						
						Intent iMySelfieActivity  = new Intent(getContext(), MySelfieActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
						// MySelfieActivity so it comes back to the top.
						iMySelfieActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getContext().startActivity(iMySelfieActivity);	
					}
				}
			} catch (Exception e) {
				Log.d(TAG + "Privacy", result + " || " + e.getMessage());
			}
			popupWindow.dismiss();
			this.viewHolder.setEnabled(true);
			progressDialog.dismiss();
		}  	

		//Http
		@Override
		protected String doInBackground(String... params) {		
			HttpClient httpclient = new DefaultHttpClient();
			try{				
				HttpPost method = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id",sessionId));
				// The request holds only the session id, the fixed op "setPrivacy", the bean id
				// and the new privacy.
				nameValuePairs.add(new BasicNameValuePair("op", "setPrivacy"));		
				nameValuePairs.add(new BasicNameValuePair("id",id ) );
				nameValuePairs.add(new BasicNameValuePair("pri",newPrivacy ) );

				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));	    
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e){
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}
			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				this.result=sb.toString();
			}
			catch(Exception e){
				this.result = e.getMessage();
			}
			finally{
				httpclient.getConnectionManager().shutdown();
			}

			return this.result;									
		}
	}


	//////////////////////////Delete//////////////////////////////////////////
	private class DeleteSelfie extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;			
		InputStream is = null;

		View viewHolder;
		String url;
		String sessionId;
		SelfieBean item;
		String op;
		String id;

		public DeleteSelfie(View viewHolder, String url, String sessionId, String op, SelfieBean item ) {
			this.viewHolder = viewHolder;
			this.url = url;
			this.sessionId = sessionId;
			this.item = item;
			this.op = op;
			this.id = item.getId();
		}

		protected void onPostExecute(String result) {		
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				// A false "session" flag logs the user out through the session manager, while a
				// failed "success" does nothing visible.
				if( json_data.getBoolean("session") ){
					//** success
					if( json_data.getBoolean("success") ){
						// The intent for the selfie list comes from ValdeToActivity and is brought
						// to the top with CLEAR_TOP so the list reloads without the deleted item.
						Intent iMySelfieActivity  = ValdeToActivity.getiMySelfieActivity();	
						iMySelfieActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getContext().startActivity(iMySelfieActivity);
					} 
				}else{
					session.logoutUser();
				}
			} catch (Exception e) {
				Log.d(TAG + "DeleteSelfie", result + " || " + e.getMessage());
			}
			// This dismiss runs on every outcome, including a parse failure caught above.
			progressDialog.dismiss();
		}  	

		//Http
		@Override
		protected String doInBackground(String... params) {		
			// Same request and read pattern as the other two tasks: each stage closes the
			// connection manager on failure and the reader's finally block closes it after
			// reading.
			HttpClient httpclient = new DefaultHttpClient();
			try{				
				HttpPost method = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id",sessionId));
				nameValuePairs.add(new BasicNameValuePair("op", op));		
				nameValuePairs.add(new BasicNameValuePair("id",id ) );

				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));	    
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e){
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}
			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				this.result=sb.toString();
			}
			catch(Exception e){
				this.result = e.getMessage();
			}
			finally{
				httpclient.getConnectionManager().shutdown();
			}
			return this.result;									
		}
	}
}
