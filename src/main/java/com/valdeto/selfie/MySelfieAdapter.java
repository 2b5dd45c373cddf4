/*
 * Backs a list of the user's own selfies, building each row from one of two layouts depending on
 * whether the item has a message. Each row shows the category, an image and action buttons. Images
 * come from a "home" folder under the app cache, or are fetched by a background task that saves
 * them into that folder. The weila, delete and privacy actions each run an AsyncTask that POSTs
 * form fields with the session id and, back on the UI thread, reads a JSON reply whose "session"
 * and "success" booleans decide what happens. The adapter-wide progress dialog and popup fields
 * are shared between the click handlers that open them and the tasks that close them.
 */
package com.valdeto.selfie;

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

public class MySelfieAdapter extends ArrayAdapter<SelfieBean> {


	private String TAG = "SelfieAdapter->";
	/**
	 * Holds the app cache directory with a trailing separator, so appending "home" names the image
	 * cache subfolder used by getImage, buildDirImage and LoadImagefromUrl.
	 */
	private String dirImagePath = "";
	private Context myContext = null;
	/**
	 * Replaced on every callPopup call; Privacy.onPostExecute and the popup buttons dismiss
	 * whichever popup was created most recently.
	 */
	private PopupWindow popupWindow;
	private Spinner popupSpinner;
	private SessionManager session;






	public MySelfieAdapter(Context context, int textViewResourceId, ArrayList<SelfieBean> item){

		super(context, textViewResourceId,item);
		this.myContext = context;
		// The trailing separator matters because callers build paths by plain concatenation, for
		// example cache path + "/" + "home".
		this.dirImagePath = myContext.getCacheDir().getAbsolutePath() + File.separator;
		this.session = SessionManager.getInstance();
		// One dialog is shared by the whole adapter: the delete confirmation and the privacy OK
		// button show it, and DeleteSelfie and Privacy dismiss it in onPostExecute.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.dismiss();
		// Only a placeholder; callPopup overwrites this field with the spinner found in the
		// inflated popup layout.
		popupSpinner = new Spinner(context,Spinner.MODE_DIALOG);
		

	}

	@Override
	public View getView(final int position, View convertView ,ViewGroup parent) {

		return getViewOptimize(position, convertView, parent);

	}  
	/**
	 * Inflates a new row on every call rather than reusing convertView. The listeners capture the
	 * final position and call getItem(position) again at click time, so they act on whatever item
	 * sits at that index when clicked.
	 */
	public View getViewOptimize(final int position, View convertView ,ViewGroup parent)  {
		final  View view;
		SelfieBean item = getItem(position);
		
		// equalsIgnoreCase("") is true only for a zero-length string, so an empty message picks
		// the layout without a message field.
		if (item.getMessaggio().equalsIgnoreCase("") && item.getMessaggio().length()==0) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.adapter_myselfie_item_no_message, parent, false);
			 	
		
	
		}
		else {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_myselfie_item, parent, false);
	
		}

		TextView categoria = (TextView) view.findViewById(R.id.categoria);
		ImageView immagine = (ImageView) view.findViewById(R.id.immagine);
		Button buttonWeila = (Button) view.findViewById(R.id.buttonWeila);
		Button buttonSend = (Button) view.findViewById(R.id.buttonSend);
		Button buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
		Button buttonPrivacy = (Button) view.findViewById(R.id.buttonPrivacy);


		// A loading placeholder is drawn centred first; it stays when the download fails, and
		// LoadImagefromUrl switches to CENTER_CROP once a bitmap arrives.
		Drawable drawable = view.getResources().getDrawable(R.drawable.loading);
		Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
		immagine.setImageBitmap(defaultBitmap);
		immagine.setScaleType(ScaleType.CENTER);
		
		categoria.setText("#"+item.getCategoria());

		// The messaggio view is looked up only in the branch where the message layout was
		// inflated, matching the test above.
		if (!item.getMessaggio().equalsIgnoreCase("") && item.getMessaggio().length()>0) {
			TextView messaggio = (TextView) view.findViewById(R.id.messaggio);
			messaggio.setText(item.getMessaggio());	

		}

		// Sets the cached bitmap straight away if one exists, otherwise starts a background
		// download for this row.
		getImage(immagine, item.getImmagine(), view, position);
		
	
		
		// The weila button is visible only when privacy is "1"; the privacy button gets a lock or
		// earth icon.
		updateWeilaState(buttonWeila, item.getWeila(), item.getPrivacy());
		updatePrivacy(buttonPrivacy, item.getPrivacy());
		
		//Event

		categoria.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelfieBean item = getItem(position);
				Intent i = ValdeToActivity.getiCategoryMySelfieActivity();
				i.putExtra("cat", item.getCategoria());
				getContext().startActivity(i);

			}
		});

		buttonPrivacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
					callPopup(v,getItem(position));
					
			}

			
		});
		
		

		immagine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelfieBean item = getItem(position);
				// Only privacy "0" opens the full-screen viewer; any other value ignores the tap.
				// The position is passed as a string extra.
				if (item.getPrivacy().equalsIgnoreCase("0")) {

				Intent i = new Intent(getContext(), ImageTouchMySelfieActivity.class);
				i.putExtra("id", item.getId());
				i.putExtra("url", item.getImmagine());
				i.putExtra("cat", item.getCategoria());
				i.putExtra("msg", item.getMessaggio());
				i.putExtra("pri", item.getPrivacy());
				i.putExtra("wei",item.getWeila());
				i.putExtra("codeCliente", item.getCodeCliente()); 
				i.putExtra("pos", position+"");
				getContext().startActivity(i);
				}
				else return;
			}
		});



		buttonSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelfieBean item = getItem(position);
				Intent i=new Intent(getContext(), ContactsActivity.class);
				i.putExtra("id_object", item.getId());
				i.putExtra("id_type_object", "1");
				getContext().startActivity(i);
			}
		});


		
		//Weila

		buttonWeila.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling blocks repeat taps while the request runs; Weila.onPostExecute
				// re-enables the button on every outcome.
				v.setEnabled(false);
				SelfieBean item = getItem(position);

				new Weila(v, "https://www.photoshare.example/sSelf.php", session.getSessionId(), item).execute();

			}
		});
		
		//delete
		
		buttonDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				
				final SelfieBean item = getItem(position);
				
				new AlertDialog.Builder(getContext())
				.setMessage(getContext().getString(R.string.text_adapter_myselfie_delete))
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// Shown before the request starts; DeleteSelfie.onPostExecute dismisses it
						// whatever the reply.
						progressDialog.show();
						
						
						new DeleteSelfie(v, "https://www.photoshare.example/sSelf.php", session.getSessionId(), "del", item).execute();
						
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
		
		
		

		return view;
	}
	private ProgressDialog progressDialog;
	/**
	 * Toggles the weila state of one item on the server. The constructor snapshots weila, id and
	 * privacy, so the request reflects the state at click time.
	 */
	private class Weila extends AsyncTask<String, String, String>{

		View viewHolder;
		String url;
		String sessionId;
		SelfieBean item;
		String op;
		String id;
		String privacy;

		String result = null;
		String line = null;
		InputStream is = null;

		public Weila(View viewHolder, String url, String sessionId, SelfieBean item) {
			this.viewHolder = viewHolder;
			this.url = url;
			this.sessionId = sessionId;
			this.item = item;

			// The current weila value, "0" or "1", decides whether doInBackground sends "weila" or
			// "weilaOff".
			this.op = item.getWeila();
			this.id = item.getId();
			this.privacy = item.getPrivacy();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session")) {

					if (json_data.getBoolean("success")) {

						updateWeilaState((Button)viewHolder, op, privacy);
						// Flips the stored value: "0" gives (0+1)%2 = 1, and "1" gives (1+1)%2 =
						// 0. A non-numeric value throws, and the empty catch skips
						// notifyDataSetChanged.
						item.setWeila(""+(Integer.parseInt(item.getWeila())+1)%2);
						notifyDataSetChanged();
					}else {
						Log.d(TAG+"Weila", result);
					}

				}else {
					Log.d(TAG+"session", result);
				}

			} catch (Exception e) {
			}
			// Runs after the catch, so the button comes back even when the reply is not valid
			// JSON.
			viewHolder.setEnabled(true);

		}

		@Override
		protected String doInBackground(String... params) {
			
			HttpClient httpclient = new DefaultHttpClient();
			try {

				HttpPost method = new HttpPost(url); 

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", sessionId));

				// A weila value other than "0" or "1" adds no op field at all.
				if (op.equalsIgnoreCase("0")) {
					nameValuePairs.add(new BasicNameValuePair("op","weila"));
				}else 
					if (op.equalsIgnoreCase("1")) {
						nameValuePairs.add(new BasicNameValuePair("op","weilaOff"));
					}

				nameValuePairs.add(new BasicNameValuePair("id", id));
					
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity(); 
				is = entity.getContent();

			} catch (Exception e) {
				// On any failure while sending, the exception message is returned as the result.
				// onPostExecute then fails to parse it as JSON and only re-enables the button.
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			} 


			try{
				// Reads the whole body as ISO-8859-1 through an 8-character buffer, adding a
				// newline after each line.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();

				result=sb.toString();
			}catch(Exception e){
				result = e.getMessage();
			}finally{
				// The connection manager is shut down whether or not reading succeeded.
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}

	}



	/**
	 * Downloads one image sized to the screen, falls back to the app logo when nothing loads, and
	 * caches successful downloads for getImage.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object,Void,Bitmap> {
		ImageView ivPreview = null;
		String urlImage;
		int position;
		View convertView;
		
		public LoadImagefromUrl(ImageView ivPreview, String urlImage, View convertView, int position) {
			super();
			this.ivPreview = ivPreview;
			this.urlImage = urlImage;
			this.position = position;
			this.convertView = convertView;
			// The tag records which position this task serves; onPostExecute applies the bitmap
			// only if the tag still matches.
			ivPreview.setTag(position);
			
			Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
			Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
			ivPreview.setImageBitmap(defaultBitmap);
			ivPreview.setScaleType(ScaleType.CENTER);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap returnBitmap = null;

			try {
				
				SessionManager session = SessionManager.getInstance();
				String sessionCurrent = session.getSessionId();
				DisplayMetrics displayMetrics = myContext.getResources().getDisplayMetrics();

				int width = displayMetrics.widthPixels;
				int height =displayMetrics.heightPixels;

				// A zero display size or the mini-preview preference forces a 300x300 request. For
				// example, a 1080x1920 screen requests w=1080&h=1920 unless the preference is set.
				boolean myMiniPreview = AlexoTools.getBooleanMySharedPreferences(myContext, "valdeto_moni_preview");
				
				if (width == 0 || height == 0 ||myMiniPreview) {
					width = 300;
					height = 300;
				}

				Log.d(TAG+ "width->height",width+" "+height);
				// The session id travels as a query parameter, next to the image id and the
				// requested size.
				String url = "https://www.photoshare.example/sImg.php?op=get&id=" +urlImage+"&w="+width+"&h="+height+"&session_id="+sessionCurrent;
		
				returnBitmap = AlexoTools.loadBitmap(url);

				// A failed load uses the logo drawable and is not cached. A successful one is
				// saved under urlImage so the next getImage finds it locally.
				if ( returnBitmap == null) {
					Drawable drawable = convertView.getResources().getDrawable(R.drawable.ic_logo);
					returnBitmap = ((BitmapDrawable) drawable).getBitmap();

				}
				else {
					AlexoTools.saveFile(returnBitmap, urlImage,dirImagePath+"home");

				}

			} catch (Exception e) { }
			// Any exception is swallowed; a null result leaves the loading placeholder in place.
			return returnBitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// only apply if the view has not been recycled for another position
			if (result!=null)
				if ((Integer)ivPreview.getTag()==position) {
					ivPreview.setImageBitmap(result);
					ivPreview.setScaleType(ScaleType.CENTER_CROP);
				}

		}

	}
	
	/**
	 * Sends the operation given by the caller ("del" from the delete dialog) for one item's id.
	 */
	private class DeleteSelfie extends AsyncTask<String, String, String>{

		View viewHolder;
		String url;
		String sessionId;
		SelfieBean item;
		String op;
		String id;

		String result = null;
		String line = null;
		InputStream is = null;

		public DeleteSelfie(View viewHolder, String url, String sessionId, String op, SelfieBean item) {
			this.viewHolder = viewHolder;
			this.url = url;
			this.sessionId = sessionId;
			this.item = item;

			this.op = op;
			this.id = item.getId();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session")) {

					if (json_data.getBoolean("success")) {

						// On success the selfie activity is restarted with CLEAR_TOP so the list
						// reloads. A false "session" logs the user out, and a false "success"
						// changes nothing.
						Intent i = ValdeToActivity.getiMySelfieActivity();
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getContext().startActivity(i);

					}
					

				}
				 else {
					session.logoutUser();
				}

			} catch (Exception e) {
			}
			// Dismissed after every outcome, including unparseable replies.
			progressDialog.dismiss();
			

		}

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			try {

				HttpPost method = new HttpPost(url); 

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", sessionId));

				
					nameValuePairs.add(new BasicNameValuePair("op",op));
				
				nameValuePairs.add(new BasicNameValuePair("id", id));

				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity(); 
				is = entity.getContent();

			} catch (Exception e) {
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

				result=sb.toString();
			}catch(Exception e){
				result = e.getMessage();
			}finally{
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}

	}


	/**
	 * Opens a new focusable popup, centred on screen. Its spinner is preselected at the index
	 * parsed from the item's privacy, so "0" selects position 0 and "1" selects position 1; a
	 * non-numeric value makes parseInt throw.
	 */
	private void callPopup(final View v, final SelfieBean item) {
			
	    LayoutInflater layoutInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View popupView = layoutInflater.inflate(R.layout.popup, null);
	    popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, true);  


	    popupWindow.setTouchable(true);
	    popupWindow.setFocusable(true);
	    
	    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	    
	    popupSpinner = (Spinner) popupView.findViewById(R.id.spinner);
	    popupSpinner.setSelection(Integer.parseInt(item.getPrivacy()));

	    Button buttonOk = (Button) popupView.findViewById(R.id.buttonOk);
	    buttonOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The selected spinner position becomes the new privacy string. When it equals the
				// current value, the popup just closes and no request is sent.
				String newPrivacy = ""+popupSpinner.getSelectedItemPosition();
				if (!newPrivacy.equalsIgnoreCase(item.getPrivacy())) {
					// Privacy.onPostExecute closes the popup only on success, but dismisses the
					// progress dialog on every outcome.
					progressDialog.show();
					new Privacy(v, "https://www.photoshare.example/sSelf.php", session.getSessionId(), item,newPrivacy).execute();
				}
				else popupWindow.dismiss();
				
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
	
	/**
	 * Creates the cache folder first, because a download started here saves into it.
	 */
	private void getImage(final ImageView ivPreview, final String urlImage, final View convertView, final int position) {
		
		buildDirImage();

		// use the cached copy when present, otherwise download it
		Bitmap localBitmap = AlexoTools.findFile(urlImage, dirImagePath+"home");

		if (localBitmap==null) {
			new LoadImagefromUrl(ivPreview, urlImage, convertView,position).execute();
		}
		else ivPreview.setImageBitmap(localBitmap);
	}	
	private void buildDirImage() {

		String dirPath=dirImagePath+"home";
		File projDir = new File(dirPath);
		if (!projDir.exists())
			projDir.mkdirs();
	}
	
	/**
	 * A weila value of "0" shows a grey "Weila" button and "1" shows an orange "No weila" one.
	 * Other values keep the previous colour and text, and any privacy other than "1" hides the
	 * button.
	 */
	private void updateWeilaState(Button viewHolder, String weila, String privacy) {
		
		if (privacy.equalsIgnoreCase("1")) {
 			viewHolder.setVisibility(View.VISIBLE);
			if (weila.equalsIgnoreCase("0")) {
				viewHolder.setBackgroundColor(0xffcacaca);
				viewHolder.setText("Weila");
			}
			else if (weila.equalsIgnoreCase("1")) { 
				viewHolder.setBackgroundColor(0xffff8627);
				viewHolder.setText("No weila");
			}
			
			viewHolder.invalidate();
		}
		else 
		viewHolder.setVisibility(View.GONE);

		
	}
	
/**
 * A privacy of "0" puts the lock icon above the text and "1" puts the earth icon there; other
 * values leave the current icon.
 */
private void updatePrivacy(Button viewHolder, String privacy) {
		
		if (privacy.equalsIgnoreCase("0")) 
			viewHolder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lock76, 0, 0);
		
		else if (privacy.equalsIgnoreCase("1")) 
			viewHolder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.earth205, 0, 0);
	
		viewHolder.invalidate();
		
	}
	
/**
 * Sends the chosen privacy value for one item. On success it updates the icon, closes the popup
 * and restarts the selfie activity.
 */
private class Privacy extends AsyncTask<String, String, String>{

	View viewHolder;
	String url;
	String sessionId;
	SelfieBean item;
	String op;
	String id;
	String privacy, newPrivacy;

	String result = null;
	String line = null;
	InputStream is = null;

	public Privacy(View viewHolder, String url, String sessionId, SelfieBean item, String newPrivacy) {
		this.viewHolder = viewHolder;
		this.url = url;
		this.sessionId = sessionId;
		this.item = item;

		this.op = item.getWeila();
		this.id = item.getId();
		this.privacy = item.getPrivacy();
		this.newPrivacy = newPrivacy;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			JSONObject json_data = new JSONObject(result);
			if (json_data.getBoolean("session")) {

				if (json_data.getBoolean("success")) {

					// The icon follows the "pri" value returned by the server, not the value that
					// was sent.
					updatePrivacy((Button)viewHolder, json_data.getString("pri"));
					notifyDataSetChanged();
					popupWindow.dismiss();
				
					// CLEAR_TOP brings the existing MySelfieActivity to the front so the list is
					// rebuilt with the new privacy.
					Intent j=new Intent(getContext(), MySelfieActivity.class);
					j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getContext().startActivity(j);
				}

			}

		} catch (Exception e) {
		}
		// Runs on every outcome. After a failed request the popup stays open, so the user can
		// retry or cancel.
		viewHolder.setEnabled(true);
		progressDialog.dismiss();

	}

	@Override
	protected String doInBackground(String... params) {
		
		HttpClient httpclient = new DefaultHttpClient();
		try {

			HttpPost method = new HttpPost(url); 

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("session_id", sessionId));

			// The request carries the session, the fixed "setPrivacy" operation, the item id and
			// the new privacy index.
			nameValuePairs.add(new BasicNameValuePair("op","setPrivacy"));

			nameValuePairs.add(new BasicNameValuePair("id", id));
			nameValuePairs.add(new BasicNameValuePair("pri", newPrivacy));
				
			method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(method);
			HttpEntity entity = response.getEntity(); 
			is = entity.getContent();

		} catch (Exception e) {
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

			result=sb.toString();
		}catch(Exception e){
			result = e.getMessage();
		}finally{
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

}

	private class ViewHolder  {

		public TextView id;
		public TextView categoria;
		public TextView messaggio;
		public TextView weila;
		public ImageView immagine;
		public Button buttonWeila;
		public Button buttonSend;
		public Button  buttonDelete; 
		public Button  buttonPrivacy; 


	}

}
