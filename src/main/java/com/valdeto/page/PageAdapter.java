/*
 * An ArrayAdapter that draws one row per SelfieBean and sends the row's actions to a remote
 * server. getView inflates a fresh row each time, shows a loading bitmap, then takes the picture
 * from a "home" folder in the app cache or downloads it with LoadImagefromUrl. The Weila,
 * DeleteSelfie and Privacy tasks post form fields with the current session id on a background
 * thread. Their onPostExecute reads a JSON reply with boolean "session" and "success" keys. They
 * share the adapter's SessionManager, ProgressDialog and PopupWindow, and their results flow back
 * through updateWeilaState, updatePrivacy and notifyDataSetChanged.
 */
package com.valdeto.page;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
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

public class PageAdapter extends ArrayAdapter<SelfieBean> {
	private PopupWindow popupWindow;
	private String TAG = "SelfieAdapter->";
	/**
	 * Cache directory path with a trailing separator, so appending "home" names the image folder
	 * used by getImage, buildDirImage and LoadImagefromUrl.
	 */
	private String dirImagePath = "";
	private Context myContext;
	private SessionManager session;
	private ProgressDialog progressDialog;

	public PageAdapter(Context context, int textViewResourceId,
			ArrayList<SelfieBean> item) {
		super(context, textViewResourceId, item);
		myContext = context;
		dirImagePath = context.getCacheDir().getAbsolutePath() + File.separator;
		session = SessionManager.getInstance();
		// One dialog is built here and shared by every task; it is dismissed at once so it starts
		// hidden, and Privacy dismisses it again when it finishes.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.dismiss();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		return getViewOptimize(position, convertView, parent);
	}

	/**
	 * Ignores convertView and inflates a new row on every call, so no state from an earlier row
	 * can leak in. The click listeners capture only position and look the bean up again when
	 * clicked.
	 */
	public View getViewOptimize(final int position, View convertView,
			ViewGroup parent) {
		SelfieBean item = getItem(position);
		View view;
		// An empty message picks the layout without a message view; the check at the messaggio
		// step is its mirror, so R.id.messaggio is only looked up in the layout that has it.
		if (item.getMessaggio().equalsIgnoreCase("") && item.getMessaggio().length() == 0){
			view = ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.adapter_selfie_item_no_message, parent, false);
		} else {
			view = ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.adapter_selfie_item, parent, false);
		}

		/** setto l'immagine di loading */
		Drawable drawable = view.getResources().getDrawable(R.drawable.loading);
		// The cast requires R.drawable.loading to be a bitmap resource; any other drawable type
		// would throw ClassCastException here.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		/** immagine */
		ImageView immagine = (ImageView) view.findViewById(R.id.immagine);
		immagine.setImageBitmap(bitmap);
		immagine.setScaleType(ImageView.ScaleType.CENTER);
		/** categoria */
		TextView categoria = (TextView) view.findViewById(R.id.categoria);
		// Category is shown with a leading "#", e.g. "sea" becomes "#sea".
		categoria.setText("#" + item.getCategoria());
		/** messaggio */
		if (!item.getMessaggio().equalsIgnoreCase("")
				&& item.getMessaggio().length() > 0){
				TextView messaggio = (TextView) view.findViewById(R.id.messaggio);
				messaggio.setText(item.getMessaggio());
		}
		/** get image */
		getImage(immagine, item.getImmagine(), view, position);
		/** weila */
		Button buttonWeila = (Button) view
				.findViewById(R.id.buttonWeila);
		// The button is shown or hidden from the item's privacy value before any listener is
		// attached.
		updateWeilaState(buttonWeila, item.getWeila(),
				item.getPrivacy());
		/** on categoria click */
		categoria.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The bean is read at click time rather than captured, so the intent carries the
				// item at this position when the click happens.
				SelfieBean item = getItem(position);
				Intent iCategorySelfieActivity = ValdeToActivity
						.getiCategorySelfieActivity();
				iCategorySelfieActivity.putExtra("cat", item.getCategoria());
				getContext().startActivity(iCategorySelfieActivity);
			}
		});

		/** on immagine click */
		immagine.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SelfieBean item = getItem(position);
				Intent iImageTouchActivity = ValdeToActivity
						.getiImageTouchActivity();
				iImageTouchActivity.putExtra("id", item.getId());
				iImageTouchActivity.putExtra("url", item.getImmagine());
				iImageTouchActivity.putExtra("cat", item.getCategoria());
				iImageTouchActivity.putExtra("msg", item
						.getMessaggio());
				iImageTouchActivity.putExtra("wei", item
						.getWeila());
				iImageTouchActivity.putExtra("codeCliente", item
						.getCodeCliente());
				getContext().startActivity(iImageTouchActivity);
			}
		});

		/** on buttonWeila click */
		buttonWeila.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling the button blocks repeated posts while one is in flight;
				// Weila.onPostExecute enables it again whatever the outcome.
				v.setEnabled(false);
				SelfieBean item = getItem(position);
				// The session id is read when the click happens, so the request carries the
				// session current at that moment.
				new Weila(v, "https://www.snapshare.example/sSelf.php",
						session.getSessionId(), item).execute();
			}
		});

		return view;
	}

	/**
	 * The image key urlImage is used as the file name inside the home folder. On a cache hit the
	 * bitmap is set at once; on a miss the download task shows the loading image and replaces it
	 * later.
	 */
	private void getImage(ImageView ivPreview, String urlImage, View view,
			int position) {
		Bitmap bitmap = null;
		// The folder is created before the lookup so that findFile and the later saveFile see an
		// existing directory.
		buildDirImage();
		bitmap = AlexoTools.findFile(urlImage, dirImagePath + "home");
		if (bitmap == null) {
			new LoadImagefromUrl(ivPreview, urlImage, view, position).execute();
		} else
			ivPreview.setImageBitmap(bitmap);
	}

	/**
	 * Creates the cache folder only when it is missing; the boolean returned by mkdirs is ignored.
	 */
	private void buildDirImage() {
		String dirPath = dirImagePath + "home";
		File projDir = new File(dirPath);
		if (!projDir.exists())
			projDir.mkdirs();
	}

	/**
	 * Privacy "1" shows the button: weila "0" gives grey with "Weila", weila "1" gives orange with
	 * "No weila", and any other value keeps the current look. Any privacy other than "1" removes
	 * the button with GONE. Example: privacy "1", weila "1" gives an orange "No weila" button.
	 */
	private void updateWeilaState(Button viewHolder, String weila,
			String privacy) {
		if (privacy.equalsIgnoreCase("1")) {
			viewHolder.setVisibility(View.VISIBLE);
			if (weila.equalsIgnoreCase("0")) {
				viewHolder.setBackgroundColor(0xffcacaca);
				viewHolder.setText("Weila");
			} else if (weila.equalsIgnoreCase("1")) {
				viewHolder.setBackgroundColor(0xffff8627);
				viewHolder.setText("No weila");
			}
			viewHolder.invalidate();
		} else
			viewHolder.setVisibility(View.GONE);
	}

	/**
	 * Puts a top icon on the button, a lock for "0" and an earth for "1", then
	 * notifyDataSetChanged makes the list rebuild every row.
	 */
	private void updatePrivacy(Button privacyB, String privacy) {
		if (privacy.equalsIgnoreCase("0")) {
			privacyB.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lock76,
					0, 0);
		} else if (privacy.equalsIgnoreCase("1")) {
			privacyB.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.earth205,
					0, 0);
		}
		privacyB.invalidate();
		notifyDataSetChanged();
	}

	/**
	 * Downloads one row image. The constructor tags the ImageView with the row position, and
	 * onPostExecute only draws the bitmap if the tag still equals that position.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> {
		ImageView ivPreview = null;
		String urlImage;
		View view;
		int position;

		public LoadImagefromUrl(ImageView ivPreview, String urlImage,
				View view, int position) {
			this.ivPreview = ivPreview;
			this.urlImage = urlImage;
			this.view = view;
			this.position = position;
			// The tag must be set before execute, because onPostExecute unboxes it and compares it
			// with position.
			ivPreview.setTag(position);
			/** setto l'immagine di loading */
			Drawable drawable = view.getResources().getDrawable(R.drawable.loading);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			ivPreview.setImageBitmap(bitmap);
			ivPreview.setScaleType(ImageView.ScaleType.CENTER);
		}

		@Override
		protected Bitmap doInBackground(Object... arg0) {
			Bitmap result = null;
			try {
				SessionManager session = SessionManager.getInstance();
				String sessionCurrent = session.getSessionId();
				/* recupero le dimensioni dello schermo */
				DisplayMetrics metrics = getContext().getResources()
						.getDisplayMetrics();
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				boolean myMiniPreview = AlexoTools.getBooleanMySharedPreferences(
						myContext, "valdeto_moni_preview");
				// Falls back to 300x300 when the metrics report a zero size or the preview
				// preference is on. Otherwise a 1080x1920 screen sends w=1080&h=1920.
				if (width == 0 || height == 0 || myMiniPreview) {
					width = 300;
					height = 300;
				}
				// The query is built by plain concatenation with urlImage as the id, so the values
				// are sent exactly as stored, without encoding.
				String url = "https://www.snapshare.example/sImg.php" + "?op=get"
						+ "&id=" + urlImage + "&w=" + width + "&h=" + height
						+ "&session_id=" + sessionCurrent;
				result = AlexoTools.loadBitmap(url);
				// When the download fails the logo is returned and not saved, so the next getImage
				// for this key misses the cache and tries again.
				if (result == null) {
					// DEFAULT
					Drawable drawable = view.getResources().getDrawable(
							R.drawable.ic_logo);
					result = ((BitmapDrawable) drawable).getBitmap();
				} else {
					// SAVE
					AlexoTools.saveFile(result, urlImage, dirImagePath + "home");
				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				// A bitmap that arrives for a view now tagged with another position is dropped.
				if ((Integer) ivPreview.getTag() == position) {
					ivPreview.setImageBitmap(result);
					ivPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
		}
	}

	private class ViewHolder {
		public TextView id;
		public TextView name;
		public TextView categoria;
		public TextView messaggio;
		public TextView weila;
		public ImageView immagine;
		public Button buttonWeila;
	}

	/**
	 * Toggles the like state of one item. op holds the item's weila value as it was when the task
	 * was created, and it decides which operation is posted.
	 */
	private class Weila extends AsyncTask<String, String, String> {
		View viewHolder;
		String result = null;
		String line = null;
		InputStream is = null;
		String url;
		String sessionId;
		SelfieBean item;
		String op;
		String id;
		String privacy;

		public Weila(View viewHolder, String url, String sessionId,
				SelfieBean item) {
			this.viewHolder = viewHolder;
			this.url = url;
			this.sessionId = sessionId;
			this.item = item;
			op = item.getWeila();
			id = item.getId();
			privacy = item.getPrivacy();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session")) {

					if (json_data.getBoolean("success")) {
						// The button is drawn from op, the value captured before the toggle.
						// notifyDataSetChanged then rebuilds the rows from the toggled bean.
						updateWeilaState((Button) viewHolder, op, privacy);
						// Flips between "0" and "1": (0+1)%2 gives "1" and (1+1)%2 gives "0". A
						// non-numeric value throws NumberFormatException, which the catch logs.
						item.setWeila(""+((Integer.parseInt(item.getWeila())+1))%2);
						notifyDataSetChanged();
					} else Log.d(TAG+"Weila", result);
				} else Log.d(TAG+"session", result);
			} catch (Exception e) {
				Log.d(TAG+"Weila", result + " " + e.getMessage());
			}
			// Runs after the try block on every path, including failures.
			viewHolder.setEnabled(true);
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", sessionId));
				// Weila "0" sends op=weila and "1" sends op=weilaOff; any other value posts no op
				// field.
				if (op.equalsIgnoreCase("0"))
					nameValuePairs.add(new BasicNameValuePair("op", "weila"));
				else if (op.equalsIgnoreCase("1"))
					nameValuePairs.add(new BasicNameValuePair("op", "weilaOff"));
				nameValuePairs.add(new BasicNameValuePair("id", id));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				httpclient.getConnectionManager().shutdown();
				// The connection is shut down here because the finally block below belongs only to
				// the reading step.
				return e.getMessage();
			}

			// convert response to string
			try {
				// Decodes the body as ISO-8859-1 with an 8-character buffer and adds "\n" after
				// each line, so the string always ends with a newline.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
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

	/**
	 * Posts the given op for one item id. On success it reopens the "my selfie" activity with
	 * CLEAR_TOP; a false "session" calls logoutUser, and parse errors are ignored.
	 */
	private class DeleteSelfie extends AsyncTask<String, String, String> {
		View viewHolder;
		String result = null;
		String line = null;
		InputStream is = null;
		String url;
		String sessionId;
		SelfieBean item;
		String op;
		String id;

		public DeleteSelfie(View viewHolder, String url, String sessionId,
				String op, SelfieBean item) {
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
						Intent iMySelfieActivity = ValdeToActivity
								.getiMySelfieActivity();
						// CLEAR_TOP removes any activities above an existing instance of that
						// activity rather than stacking a new copy on top.
						iMySelfieActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getContext().startActivity(iMySelfieActivity);
					}
				} else
					session.logoutUser();
			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(String... params) {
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

			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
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

	/**
	 * Posts op=setPrivacy with the new value for one item. It only acts when both "session" and
	 * "success" are true, and on every path it enables the view again and hides the shared dialog.
	 */
	private class Privacy extends AsyncTask<String, String, String> {
		View viewHolder;
		String result = null;
		String line = null;
		InputStream is = null;
		String url;
		String sessionId;
		SelfieBean item;
		String op;
		String id;
		String privacy;
		String newPrivacy;

		public Privacy(View viewHolder, String url, String sessionId,
				SelfieBean item, String newPrivacy) {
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
				if (json_data.getBoolean("session")
						&& json_data.getBoolean("success")) {
					// The icon follows the "pri" value in the server reply, not newPrivacy. A
					// reply without "pri" throws, and the catch skips the popup and restart steps.
					updatePrivacy((Button) viewHolder, json_data.getString("pri"));
					popupWindow.dismiss();
					Intent iPageActivity = new Intent(getContext(),
							PageActivity.class);
					// PageActivity is restarted with CLEAR_TOP so that the list reloads with the
					// new privacy value.
					iPageActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getContext().startActivity(iPageActivity);
				}
			} catch (Exception e) {
			}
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
				nameValuePairs.add(new BasicNameValuePair("op", "setPrivacy"));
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

			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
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
