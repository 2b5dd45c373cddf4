/*
 * Binds a list of MessageBean items to rows, choosing a photo-message layout for type "1" and a
 * text-message layout for type "2", and wiring clicks that open the detail, category, reply and
 * full-image screens. For photo rows, getImage first looks in a "message" subfolder of the app
 * cache and otherwise starts LoadImagefromUrl, which fetches a bitmap sized to the screen, stores
 * it in that folder and applies it only if the ImageView still carries the same position tag. The
 * delete button asks for confirmation, then DeleteSelfie posts the request off the main thread and
 * reacts to the JSON reply by reopening the message list or logging out. Network calls take the
 * session id from the SessionManager singleton.
 */
package com.valdeto.messages;

import zalbetia.android.image.ImageTouchMySelfieActivity;
import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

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

public class MyMessageAdapter extends ArrayAdapter<MessageBean> {

	private String TAG = "SelfieAdapter->";
	/**
	 * Cache root ending in a separator, so appending "message" gives the image cache folder used
	 * by getImage, buildDirImage and the download task.
	 */
	private String dirImagePath = "";
	/**
	 * Kept for the background download, which reads display metrics and a shared preference
	 * through it.
	 */
	private Context myContext = null;
	/**
	 * Session whose id is sent with delete requests; it is also used to log out when the server
	 * reports the session gone.
	 */
	private SessionManager session;

	public MyMessageAdapter(Context context, int textViewResourceId, ArrayList<MessageBean> item) {
		super(context, textViewResourceId, item);
		dirImagePath = context.getCacheDir().getAbsolutePath() + File.separator;
		session = SessionManager.getInstance();
		myContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// All row building happens in getViewOptimize; for type "1" and "2" items the incoming
		// convertView is replaced by a freshly inflated layout.
		return getViewOptimize(position, convertView, parent);
	}

	public View getViewOptimize(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		final MessageBean item = getItem(position);
		// Type "1" rows carry an image; a blank message picks the layout variant without message
		// text, so viewHolder.messaggio stays null and the later setText is skipped by the same
		// emptiness check.
		if (item.getIdTipoMessaggio().equalsIgnoreCase("1")) {

			if((item.getMessaggio().equalsIgnoreCase("") && item.getMessaggio().length() == 0)) {
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_mymessage_item_no_message, parent, false);
			}
			else {
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_mymessage_item, parent, false);
			}
			viewHolder = new ViewHolder();
			viewHolder.categoria = (TextView) convertView.findViewById(R.id.categoria);
			
			if(!item.getMessaggio().equalsIgnoreCase("") && item.getMessaggio().length() > 0) {
				viewHolder.messaggio = (TextView) convertView.findViewById(R.id.messaggio);
			}
			
			viewHolder.weila = (TextView) convertView.findViewById(R.id.weila);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.buttonDelete = (Button) convertView.findViewById(R.id.buttonDelete);
			viewHolder.immagine = (ImageView) convertView.findViewById(R.id.immagine);

			convertView.setTag(viewHolder);
			
		} else if(item.getIdTipoMessaggio().equalsIgnoreCase("2")) {
			
			// Type "2" rows use the text-message layout, which always has a message field but no
			// image view.
			convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_mymessage_sms_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.categoria = (TextView) convertView.findViewById(R.id.categoria);
			viewHolder.messaggio = (TextView) convertView.findViewById(R.id.messaggio);
			viewHolder.weila = (TextView) convertView.findViewById(R.id.weila);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.buttonDelete = (Button) convertView.findViewById(R.id.buttonDelete);
			
			convertView.setTag(viewHolder);
		}
		
		// A blank category hides its whole container instead of showing a bare "#"; a category of
		// "food" is shown as "#food".
		if(!item.getCategoria().equalsIgnoreCase("") && item.getCategoria().length() > 0) {
			viewHolder.categoria.setText("#" + item.getCategoria());
		}
		else {
			convertView.findViewById(R.id.linearLayoutCategoria).setVisibility(View.GONE);
		}
		
		if(!item.getMessaggio().equalsIgnoreCase("") && item.getMessaggio().length() > 0) {
			viewHolder.messaggio.setText(item.getMessaggio());
		}
		
		viewHolder.name.setText(item.getNomeContatto());

		if (item.getIdTipoMessaggio().equalsIgnoreCase("1")) {

			// Show the bundled loading bitmap centered until getImage supplies the cached or
			// downloaded picture.
			Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
			Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
			viewHolder.immagine.setImageBitmap(defaultBitmap);
			viewHolder.immagine.setScaleType(ScaleType.CENTER);
			getImage(viewHolder.immagine, item.getImmagine(), convertView, position);

			// Click handlers look the item up again by position when clicked and pass its ids,
			// image key, category and message to the full-image screen.
			viewHolder.immagine.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageBean item = getItem(position);
					Intent imageTouchActivity = new Intent(getContext(), ImageTouchMySelfieActivity.class);
	    			imageTouchActivity.putExtra("id", item.getIdObject());
					imageTouchActivity.putExtra("url", item.getImmagine());
					imageTouchActivity.putExtra("cat", item.getCategoria());
					imageTouchActivity.putExtra("msg", item.getMessaggio());
					imageTouchActivity.putExtra("notifica", item.getIdMessaggio());
					imageTouchActivity.putExtra("codeCliente", item.getCodeCliente());

					getContext().startActivity(imageTouchActivity);
				}
			});
			
		} else if (item.getIdTipoMessaggio().equalsIgnoreCase("2")) {
			convertView.findViewById(R.id.linearLayoutMessaggio).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageBean item = getItem(position);
				}
			});
			// The send button fills the shared new-message intent from ValdeToActivity with the
			// contact id, name and client code, so the reply goes to the same contact.
			convertView.findViewById(R.id.buttonSend).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageBean item = getItem(position);
					Intent iNewMessageActivity = ValdeToActivity.getiNewMessageActivity();
					iNewMessageActivity.putExtra("id_contatto", item.getIdContatto());
					iNewMessageActivity.putExtra("id_name_contatto", item.getNomeContatto());
					iNewMessageActivity.putExtra("codeCliente",item.getCodeCliente());
					getContext().startActivity(iNewMessageActivity);
				}
			
			});
		}
		
		// The contact name opens the conversation detail for either row type.
		viewHolder.name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBean item = getItem(position);
				Intent i = new Intent(getContext(), MyMessegeSmsDetailActivity.class);
				i.putExtra("id", item.getIdObject());
				i.putExtra("cat", item.getCategoria());
				i.putExtra("id_contatto", item.getIdContatto());
				i.putExtra("notifica", item.getIdMessaggio());
				i.putExtra("codeCliente", item.getCodeCliente());
				i.putExtra("id_name_contatto", item.getNomeContatto());
				getContext().startActivity(i);
			}
		});

		// Only type "1" items open the category screen; for type "2" the click does nothing.
		viewHolder.categoria.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final MessageBean item = getItem(position);
				if(item.getIdTipoMessaggio().equalsIgnoreCase("1")) {
					Intent iCategorySelfieActivity = ValdeToActivity.getiCategorySelfieActivity();
					iCategorySelfieActivity.putExtra("cat", item.getCategoria());
					getContext().startActivity(iCategorySelfieActivity);
				} else if(item.getIdTipoMessaggio().equalsIgnoreCase("2")) {
					
				}
				
			}
		});
		
		viewHolder.buttonDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				final MessageBean item = getItem(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				// The dialog cannot be dismissed with back; only "Yes" starts DeleteSelfie with op
				// "del" for this item, and either button closes the dialog.
				builder.setMessage(getContext().getString(R.string.text_adapter_mymessage_delete)).setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new DeleteSelfie(v, "https://www.photoservice.example/sM.php", session.getSessionId(),"del", item).execute();
						dialog.cancel();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
			}
		});

		return convertView;
	}

	/**
	 * Makes sure the cache folder exists, then serves the picture stored under urlImage in that
	 * folder; on a miss it starts an asynchronous download that writes into the same folder for
	 * later rows.
	 */
	private void getImage(ImageView ivPreview, String urlImage, View convertView, int position) {
		// If file image for this selfie does not exist in cache, will be download it
		buildDirImage();
		Bitmap localBitmap = AlexoTools.findFile(urlImage, dirImagePath + "message");
		if (localBitmap == null) {
			new LoadImagefromUrl(ivPreview, urlImage, convertView, position).execute();

		} else {
			ivPreview.setImageBitmap(localBitmap);
		}
	}

	/**
	 * Downloads one row image off the main thread; the ImageView is tagged with its position so
	 * that a stale result can be recognized when it arrives.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> {

		ImageView ivPreview = null;
		String urlImage;
		int position;
		View convertView;

		public LoadImagefromUrl(ImageView ivPreview, String urlImage, View convertView, int position) {

			this.ivPreview = ivPreview;
			this.urlImage = urlImage;
			this.position = position;
			// The tag must be set before the task runs because onPostExecute compares it with
			// position.
			ivPreview.setTag(Integer.valueOf(position));

			// For efficiency change immediately image in loading
			Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
			Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
			ivPreview.setImageBitmap(defaultBitmap);
			ivPreview.setScaleType(ScaleType.CENTER);
			this.convertView = convertView;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap returnBitmap = null;
			try {
				SessionManager session = SessionManager.getInstance();
				String sessionCurrent = session.getSessionId();
				// take size of screen, and use with preview
				DisplayMetrics metrics = myContext.getResources().getDisplayMetrics();
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				boolean myMiniPreview = AlexoTools.getBooleanMySharedPreferences(myContext, "valdeto_moni_preview");
				// Zero screen dimensions or the mini-preview preference fall back to 300x300;
				// otherwise a 1080x1920 display requests w=1080&h=1920.
				if (width == 0 || height == 0 || myMiniPreview) {
					width = 300;
					height = 300;
				}

				// The server is asked for the image identified by urlImage at the chosen size,
				// with the current session id attached.
				String url = "https://www.photoservice.example/sImg.php" + "?op=get&id=" + urlImage + "&w=" + width + "&h=" + height + "&session_id=" + sessionCurrent;
				returnBitmap = AlexoTools.loadBitmap(url);
				// A failed download yields the app logo, which is shown but not saved, so the next
				// getImage for this key tries the network again.
				if (returnBitmap == null) {
					Drawable drawable = convertView.getResources().getDrawable(R.drawable.ic_logo);
					returnBitmap = ((BitmapDrawable) drawable).getBitmap();
				} else {
					// Salvo l'immagine dentro la cartella
					AlexoTools.saveFile(returnBitmap, urlImage, dirImagePath + "message");
				}
			} catch (Exception e) {
				// Nothing to do
			}
			// Any exception leaves returnBitmap as it was, possibly null, and onPostExecute
			// ignores a null result.
			return returnBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Only apply the image if the view was not recycled for another position
			if (result != null && (Integer)  ivPreview.getTag() == position) {
				// Downloaded images are cropped to fill the view, unlike the centered placeholder.
				ivPreview.setImageBitmap(result);
				ivPreview.setScaleType(ScaleType.CENTER_CROP);
			}
		}
	}

	/**
	 * Creates the "message" cache folder, including missing parents, if it is absent; getImage
	 * calls it before every lookup.
	 */
	private void buildDirImage() {
		// Build folder to cache image
		String dirPath = dirImagePath + "message";
		File projDir = new File(dirPath);
		if (!projDir.exists()) {
				projDir.mkdirs();
		}
	}

	/**
	 * Maps a state of "0" to a grey button labelled "Weila" and "1" to an orange one labelled "No
	 * weila", leaves other values unchanged, then asks the list to redraw.
	 */
	private void updateWeilaState(Button viewHolder, String weila) {
		// Not used
		if (weila.equalsIgnoreCase("0")) {
			viewHolder.setBackgroundColor(0xFFCACACA);
			viewHolder.setText("Weila");
		} else if (weila.equalsIgnoreCase("1")) {
			viewHolder.setBackgroundColor(0xFFFF8627);
			viewHolder.setText("No weila");
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Per-row view references stored as the row's tag; fields not set for a given layout stay
	 * null.
	 */
	private class ViewHolder {
		public TextView id;
		public TextView weila;
		public TextView categoria;
		public TextView messaggio;
		public ImageView immagine;
		public Button buttonWeila;
		public Button buttonDelete;
		public TextView name;
	}

	/**
	 * Sends a delete request for one message and, back on the main thread, turns the JSON reply
	 * into navigation or logout.
	 */
	private class DeleteSelfie extends AsyncTask<String, String, String> {

		private String url = null;
		private String op = null;
		private String id = null;
		private String sessionId = null;
		private String result = null;
		private String line = null;
	    private InputStream is = null;
	    private MessageBean item = null;
	    private View viewHolder = null;

		public DeleteSelfie(View viewHolder, String url, String sessionId, String op, MessageBean item) {
			this.viewHolder = viewHolder;
			this.url = url;
			this.sessionId = sessionId;
			this.item = item;
			this.op = op;
			// The message id, not the object id, is what the server is asked to delete.
			this.id = item.getIdMessaggio();
		}

		@Override
		protected void onPostExecute(String result) {
            super.onPostExecute(result);
			try {
				// A reply with "session" false logs the user out; with "session" and "success"
				// both true, the message list is started with CLEAR_TOP so it comes back on top of
				// the stack; "success" false does nothing; a non-JSON reply or a missing key shows
				// the raw text in a toast.
				JSONObject json_data = new JSONObject(result);
				if(json_data.getBoolean("session")) {
					if(json_data.getBoolean("success")) {
						Intent iMyMessageActivity = ValdeToActivity.getiMyMessageActivity();
						iMyMessageActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getContext().startActivity(iMyMessageActivity);
					}
				} else {
					session.logoutUser();
				}
			} catch (Exception e) {
				Toast.makeText(getContext(), "error: " + result, Toast.LENGTH_LONG).show();
			}

		}
		
		@Override
		protected String doInBackground(String... params) {

			// Posts session_id, op and id as a URL-encoded form; a connection failure shuts the
			// client down and returns the exception message, which then fails JSON parsing and
			// appears in the error toast.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				// http post
				HttpPost method = new HttpPost(this.url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", this.sessionId));
				nameValuePairs.add(new BasicNameValuePair("op", this.op));
				nameValuePairs.add(new BasicNameValuePair("id", this.id));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				// error connection
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try {
				// recover data result in stream
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();

			} catch (Exception e) {
				// error stream
				result = e.getMessage();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}
	}
}
