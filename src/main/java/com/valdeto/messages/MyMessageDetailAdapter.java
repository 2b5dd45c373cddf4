/*
 * Binds MessageBean items to rows of a message detail list and picks the row layout by the item's
 * message type. Type "1" rows show a category, a contact name and an image. Type "2" rows show
 * only the text, in a rounded bubble. Rows are aligned left or right by comparing the item's
 * client code with the code stored in shared preferences under "weila_link_code". Images are
 * looked up first in a "message" folder under the cache directory, and otherwise fetched by a
 * background task that saves each successful download there. A second background task posts a form
 * and, based on the JSON reply, either returns to the messages screen or logs the user out.
 */
package com.valdeto.messages;

import zalbetia.android.image.ImageTouchMySelfieActivity;
import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;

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

public class MyMessageDetailAdapter extends ArrayAdapter<MessageBean> {

	private String TAG = "SelfieAdapter->";

	/**
	 * Absolute cache directory path with a trailing separator, set in the constructor. Image
	 * lookups, saves and the folder check all append "message" to it.
	 */
	private String dirImagePath = "";
	private Context myContext = null;
	
	/**
	 * Shared session singleton. The delete task calls logoutUser on it when the reply's session
	 * flag is false.
	 */
	private SessionManager session;
		
	/**
	 * Keeps the context for display metrics and colours, and derives the cache image path from it,
	 * so a null context fails here at getCacheDir.
	 */
	public MyMessageDetailAdapter(Context context, int textViewResourceId,ArrayList<MessageBean> item) {
		super(context, textViewResourceId, item);

		dirImagePath = context.getCacheDir().getAbsolutePath() + File.separator;

		session = SessionManager.getInstance();
		
		myContext = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		return getViewOptimize(position, convertView, parent);
	}

	/**
	 * A recycled or newly inflated row is prepared first. For types "1" and "2" it is then
	 * replaced by a freshly inflated layout for that type, with a new holder, before binding. Any
	 * other type binds the first view as it is.
	 */
	public View getViewOptimize(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
				
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.adapter_mymessage_detail_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.id = (TextView) convertView.findViewById(R.id.id);
			viewHolder.categoria = (TextView) convertView.findViewById(R.id.categoria);
			
			viewHolder.messaggio = (TextView) convertView.findViewById(R.id.messaggio);		
			viewHolder.weila = (TextView) convertView.findViewById(R.id.weila);			

		    viewHolder.name = (TextView) convertView.findViewById(R.id.name);			    
		    viewHolder.buttonDelete = (Button) convertView.findViewById(R.id.buttonDelete);

			viewHolder.immagine = (ImageView) convertView.findViewById(R.id.immagine);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final MessageBean item = getItem(position);

		// popolo la view
		if(item.getIdTipoMessaggio().equalsIgnoreCase("1")) {
			
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.adapter_mymessage_detail_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.id = (TextView) convertView.findViewById(R.id.id);
			viewHolder.categoria = (TextView) convertView.findViewById(R.id.categoria);
			
			viewHolder.messaggio = (TextView) convertView.findViewById(R.id.messaggio);

			viewHolder.weila = (TextView) convertView.findViewById(R.id.weila);			
	
		    viewHolder.name = (TextView) convertView.findViewById(R.id.name);
	
			viewHolder.buttonDelete = (Button) convertView.findViewById(R.id.buttonDelete);
	
			viewHolder.immagine = (ImageView) convertView.findViewById(R.id.immagine);
			convertView.setTag(viewHolder);
						
			// A blank category hides the whole category row. Otherwise the category is shown with
			// a leading "#", so "sport" becomes "#sport".
			if(item.getCategoria().equalsIgnoreCase("") || item.getCategoria().length() <= 0) {
				convertView.findViewById(R.id.linearLayoutCategoria).setVisibility(View.GONE);
			}else {
				viewHolder.categoria.setText("#" + item.getCategoria());
			}
			
			viewHolder.name.setText(item.getNomeContatto());
		
		} else if(item.getIdTipoMessaggio().equalsIgnoreCase("2")) {
			
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.adapter_mymessage_detail_sms_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.id = (TextView) convertView.findViewById(R.id.id);
			viewHolder.messaggio = (TextView) convertView.findViewById(R.id.messaggio);
			
			convertView.setTag(viewHolder);
		}
		
		
		// Concatenating with an empty string makes setText show the id as text, whatever type the
		// getter returns.
		viewHolder.id.setText(item.getIdObject() + "");
		viewHolder.messaggio.setText(item.getMessaggio());
		
		
		// GET IMAGE
		if(item.getIdTipoMessaggio().equalsIgnoreCase("1")) {
				
			// The loading drawable is shown centred until getImage supplies a cached or downloaded
			// bitmap.
			Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
			Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
			viewHolder.immagine.setImageBitmap(defaultBitmap);
			viewHolder.immagine.setScaleType(ImageView.ScaleType.CENTER);
	
			
			getImage(viewHolder.immagine, item.getImmagine(), convertView, position);
			
			// Opens the full image screen with the id, image reference, category, text, message id
			// and client code as extras. The item is read again by position when the click
			// happens.
			viewHolder.immagine.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Get Weila item
					MessageBean item = getItem(position);
					
					Intent intent = new Intent(getContext(), ImageTouchMySelfieActivity.class);
					intent.putExtra("id", item.getIdObject());
					intent.putExtra("url", item.getImmagine());
					intent.putExtra("cat", item.getCategoria());
					intent.putExtra("msg", item.getMessaggio());
					intent.putExtra("notifica", item.getIdMessaggio());
					intent.putExtra("codeCliente", item.getCodeCliente());
					
					getContext().startActivity(intent);
				}
			});
	
			// Rows whose client code matches the stored link code, ignoring case, are aligned
			// left; all others are aligned right.
			String myCode = AlexoTools.getMySharedPreferences(getContext(), "weila_link_code");	
			if(myCode.equalsIgnoreCase(item.getCodeCliente())) {
				LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
				layout.setGravity(Gravity.LEFT);			
			}else {
				LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
				layout.setGravity(Gravity.RIGHT);
			}
						
		} else if(item.getIdTipoMessaggio().equalsIgnoreCase("2")) {
			
			String myCode = AlexoTools.getMySharedPreferences(getContext(), "weila_link_code");
						
			if(myCode.equalsIgnoreCase(item.getCodeCliente())) {
				
				// Modifico la dimensione in width del linearLayout
				RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutMyMessageDetailSms);
				layout.setGravity(Gravity.LEFT);
				
				DisplayMetrics displaymetrics = myContext.getResources().getDisplayMetrics();
				int uiWidth = displaymetrics.widthPixels;
				// test size
				if(uiWidth < 420){
					LinearLayout linLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutMessaggio);
					ViewGroup.LayoutParams lp = linLayout.getLayoutParams();					
					lp.width = uiWidth - ((uiWidth/100)*10);
					linLayout.setLayoutParams(lp);
				}
				// set background text message
				((LinearLayout) convertView.findViewById(R.id.linearLayoutMessaggio)).setBackgroundResource(R.layout.rounded_corner_white);
				viewHolder.messaggio.setTextColor(myContext.getResources().getColor(R.color.text_color_black));

				
			}else {

				RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutMyMessageDetailSms);
				layout.setGravity(Gravity.RIGHT);
				
				DisplayMetrics displaymetrics = myContext.getResources().getDisplayMetrics();
				int uiWidth = displaymetrics.widthPixels;
				// test size
				if(uiWidth < 420){
					LinearLayout linLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutMessaggio);
					ViewGroup.LayoutParams lp = linLayout.getLayoutParams();					
					lp.width = uiWidth - ((uiWidth/100)*10);
					linLayout.setLayoutParams(lp);
				}
				
				// set background text message
				((LinearLayout) convertView.findViewById(R.id.linearLayoutMessaggio)).setBackgroundResource(R.layout.rounded_corner);
				viewHolder.messaggio.setTextColor(myContext.getResources().getColor(R.color.text_color_weila));
				
			}
	
			convertView.findViewById(R.id.linearLayoutMessaggio).setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					MessageBean item = getItem(position);
					
				}
				
			});
		
		}
		
		
		return convertView;
	}
	
	
	//= GET IMAGE ==========

	private void getImage(ImageView ivPreview, String urlImage, View convertView, int position) {

		buildDirImage();

		Bitmap localBitmap = AlexoTools.findFile(urlImage, dirImagePath + "message");
		if (localBitmap == null) {

			new LoadImagefromUrl(ivPreview, urlImage, convertView, position).execute();

		} else {
			ivPreview.setImageBitmap(localBitmap);
		}

	}

	/**
	 * Creates the message folder along with any missing parents. Because it runs before every
	 * lookup, an existing folder costs only the exists check.
	 */
	private void buildDirImage() {

		String dirPath = dirImagePath + "message";
		File projDir = new File(dirPath);
		if (!projDir.exists())
			projDir.mkdirs();
	}

	
	/**
	 * "0" and "1" each set their own background colour and label on the button, and any other
	 * value leaves the button unchanged. In every case the adapter is told its data changed.
	 */
	private void updateWeilaState(Button viewHolder, String weila) {
		
		if(weila.equalsIgnoreCase("0")) {
			viewHolder.setBackgroundColor(0xffcacaca);
			viewHolder.setText("Weila");			
		} else if(weila.equalsIgnoreCase("1")) {
			viewHolder.setBackgroundColor(0xffff8627);
			viewHolder.setText("No weila");						
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Caches a row's child views on the row through setTag, so a recycled row skips findViewById.
	 * Type "2" rows fill only id and messaggio.
	 */
	private class ViewHolder {
		public TextView id;
		public TextView categoria;
		
		public TextView weila;
		
		public TextView messaggio;
		public Button buttonWeila;
		public TextView name;
		public Button buttonDelete;

		public ImageView immagine;
	}

	/**
	 * Downloads one image off the main thread and shows it only if its ImageView is still bound to
	 * the same position, because list rows are reused while scrolling.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> {

		ImageView ivPreview = null;
		String urlImage = "";
		View convertView;
		int position;

		public LoadImagefromUrl(ImageView ivPreview, String urlImage, View convertView, int position) {
			this.ivPreview = ivPreview;
			this.urlImage = urlImage;
			this.position = position;

			// The position tag lets onPostExecute drop stale results. If the view is later
			// retagged with 7, a task finishing for position 3 leaves the view alone.
			ivPreview.setTag(position);
			
			Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
			Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
			ivPreview.setImageBitmap(defaultBitmap);
			ivPreview.setScaleType(ImageView.ScaleType.CENTER);
			
			this.convertView = convertView;
		}

		@Override
		protected Bitmap doInBackground(Object... arg0) {
						
			String url = "";
			Bitmap returnBitmap = null;			
			
			try {

				SessionManager session = SessionManager.getInstance();
				String sessionCurrent = session.getSessionId();				
				
				DisplayMetrics displaymetrics = myContext.getResources().getDisplayMetrics();
				int uiWidth = displaymetrics.widthPixels;
				int uiHeight = displaymetrics.heightPixels;				
			
				// Asks for the image at the full screen size in pixels and sends the current
				// session id.
				url = "https://www.photoservice.example/sImg.php?op=get&id=" + urlImage + "&w=" + uiWidth + "&h=" + uiHeight + "&session_id=" + sessionCurrent;

				returnBitmap = AlexoTools.loadBitmap(url);				
	
				// A failed download falls back to the app logo, which is not saved. Only a real
				// download is written to the cache folder under urlImage, where findFile finds it
				// next time.
				if (returnBitmap == null) {
					Drawable drawable = convertView.getResources().getDrawable(R.drawable.ic_logo);
					returnBitmap = ((BitmapDrawable) drawable).getBitmap();
				} else {
					// Salvare la foto in memoria locale
					AlexoTools.saveFile(returnBitmap, urlImage, dirImagePath + "message");				
				}
			
			} catch (Exception e) {
			}

			// After a caught exception this is null if loadBitmap threw, or the downloaded bitmap
			// if only the save failed. onPostExecute ignores null and keeps the loading image.
			return returnBitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if(result != null) {
				// The cast relies on the Integer tag set in the constructor. CENTER_CROP then
				// fills the view with the real image.
				if(((Integer) ivPreview.getTag()).intValue() == position){					
					ivPreview.setImageBitmap(result);					
					ivPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);					
				}
			}
			
		}
		
	}
	

	/**
	 * Posts session_id, op and id as a form to url, with id taken from the item's message id, and
	 * reads the whole reply as text.
	 */
	private class DeleteSelfie extends AsyncTask<String, String, String> {

	    View viewHolder;
	    String url;
	    String result = null;
	    String line = null;
	    InputStream is = null;
	    String sessionId;

	    String id;
	    String op;
	    
	    MessageBean item;

	    public DeleteSelfie(View viewHolder, String url, String sessionId, String op, MessageBean item) {
	        this.viewHolder = viewHolder;
	        this.url = url;
	        this.sessionId = sessionId;

	        this.item = item;
	        
	        this.op = op;
	        this.id = item.getIdMessaggio();
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
	        try {
	        	JSONObject json_data = new JSONObject(result);

	        	// The reply must be a JSON object with a boolean "session". If it is true and
	        	// "success" is also true, the my-messages screen is started with CLEAR_TOP so
	        	// screens above it close. If "session" is false, the user is logged out. Any reply
	        	// that is not such JSON, including an exception message, throws here and nothing
	        	// happens.
	        	boolean isSession = json_data.getBoolean("session");
	        	if(isSession) {
	        		
	        		boolean success = json_data.getBoolean("success");		        		
	        		if(success) {		

	        			// torna alla schermata my messages
	        			Intent iMyMessageActivity = ValdeToActivity.getiMyMessageActivity();
	        			iMyMessageActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			getContext().startActivity(iMyMessageActivity);	        			
	        			
	        		}
	        		
	        	} else {
	        		session.logoutUser();
	        	}
	        	
	        } catch (Exception e) {
	        }
	    }

	    @Override
	    protected String doInBackground(String... params) {

	        // If sending fails, the client is shut down and the exception message is returned as
	        // the result, which onPostExecute then tries to parse.
	        HttpClient httpclient = new DefaultHttpClient();
	        try {

	            HttpPost method = new HttpPost(url);

	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            
	            nameValuePairs.add(new BasicNameValuePair("session_id", sessionId));
	            nameValuePairs.add(new BasicNameValuePair("op", op));
	            nameValuePairs.add(new BasicNameValuePair("id", id));

	            method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(method);
	            HttpEntity entity = response.getEntity();
	            is = entity.getContent();
	            
	        } catch (Exception e) {
	            httpclient.getConnectionManager().shutdown();
	            return e.getMessage();
	        }

	        try {
	            // Reads the body as ISO-8859-1 line by line and adds a newline after each line.
	            // The finally block shuts the client down whether reading succeeds or fails.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            
	            is.close();
	            result = sb.toString();
	            
	        } catch (Exception e) {
	            result = e.getMessage();	            
	        } finally {
	            httpclient.getConnectionManager().shutdown();
	        }

	        return result;
	    }
	}	

}
