/*
 * Binds selfie rows to recycled views and starts background work per row. Images are read from a
 * "home" folder under the app cache when the name resolves inside that folder; otherwise they are
 * downloaded at the view's size and saved there. The Weila button posts a toggle to the server
 * and, on success, flips the item's flag and redraws. Each ImageView is tagged with its row
 * position so a download that finishes after the view was reused for another row is dropped.
 */
package com.valdeto.chart;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.selfie.SelfieBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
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

public class ChartAdapter extends ArrayAdapter<SelfieBean> {

	private String TAG = "SelfieAdapter->";
	/**
	 * App cache directory with a trailing separator; images live in its "home" subfolder.
	 */
	private String dirImagePath = "";
	private SessionManager session;

	public ChartAdapter(Context context, int textViewResourceId,
			ArrayList<SelfieBean> item) {
		super(context, textViewResourceId, item);
		dirImagePath = context.getCacheDir().getAbsolutePath()
				+ File.separator;
		session = SessionManager.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		return getViewOptimize(position, convertView, parent);
	}

	/**
	 * Reuses the ViewHolder stored in the view's tag when Android hands back a recycled row, so
	 * the findViewById lookups run only once per inflated view.
	 */
	public View getViewOptimize(final int position, View convertView,
			ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.adapter_chart_selfie_item, parent,
					false);
			
			viewHolder = new ViewHolder();
			viewHolder.id = (TextView) convertView.findViewById(R.id.id);
			viewHolder.categoria = (TextView) convertView
					.findViewById(R.id.categoria);
			viewHolder.messaggio = (TextView) convertView
					.findViewById(R.id.messaggio);
			viewHolder.weila = (TextView) convertView.findViewById(R.id.weila);
			viewHolder.numWeila = (TextView) convertView.findViewById(R.id.numWeila);
			viewHolder.buttonWeila = (Button) convertView.findViewById(R.id.buttonWeila);
			viewHolder.immagine = (ImageView) convertView
					.findViewById(R.id.immagine);			
			
			convertView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The loading placeholder is set before each bind so a reused row never shows the previous
		// row's picture while its own image loads.
		Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
		Bitmap defaultBitmap  = ((BitmapDrawable) drawable).getBitmap();		
		viewHolder.immagine.setImageBitmap(defaultBitmap);
		viewHolder.immagine.setScaleType(ImageView.ScaleType.CENTER);
		
		SelfieBean item = getItem(position);
		viewHolder.id.setText(""+item.getId());
		viewHolder.numWeila.setText(""+item.getNumWeila());
		viewHolder.categoria.setText("#" + item.getCategoria());
		viewHolder.messaggio.setText(item.getMessaggio());		
		getImage(viewHolder.immagine, item.getImmagine(), convertView, position);
		updateWeilaState(viewHolder.buttonWeila, item.getWeila());

		// Listeners capture position and read the item again at click time.
		viewHolder.categoria.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelfieBean item = getItem(position);
				Intent iCategorySelfieActivity = ValdeToActivity
						.getiCategorySelfieActivity();
				iCategorySelfieActivity.putExtra("cat", item.getCategoria());
				getContext().startActivity(iCategorySelfieActivity);
			}
		});

		viewHolder.immagine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelfieBean item = getItem(position);
				Intent iImageTouchActivity = ValdeToActivity
						.getiImageTouchActivity();
				iImageTouchActivity.putExtra("id", item.getId());
				iImageTouchActivity.putExtra("url", item.getImmagine());
				iImageTouchActivity.putExtra("cat", item.getCategoria());
				iImageTouchActivity.putExtra("msg", item.getMessaggio());
				iImageTouchActivity.putExtra("wei", item.getWeila());
				iImageTouchActivity.putExtra("codeCliente", item.getCodeCliente());
				getContext().startActivity(iImageTouchActivity);
			}
		});

		viewHolder.buttonWeila.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The button stays disabled until the Weila task's onPostExecute enables it again,
				// whatever the outcome.
				v.setEnabled(false);
				SelfieBean item = getItem(position);
				new Weila(v, "https://www.app-server.example/sSelf.php", session.getSessionId(), item).execute();

			}
		});

		return convertView;
	}
	
	private class ViewHolder{
		public Button buttonWeila;
		public TextView weila;
		public TextView messaggio;
		public TextView categoria;
		public ImageView immagine;
		public TextView id;
		public TextView numWeila;
	}
	
	// uses the cached image if present, otherwise downloads it
	private void getImage(ImageView ivPreview, String urlImage, View convertView, int position){
		// The cache is checked only for names that pass isInsideImageDir; any other name is always
		// downloaded.
		buildDirImage();
		Bitmap localBitmap = isInsideImageDir(urlImage)
				? AlexoTools.findFile(urlImage, dirImagePath + "home") : null;
		if (localBitmap == null) {
			new LoadImagefromUrl(ivPreview, urlImage, convertView, position).execute();
		} else {
			// Tagging on a cache hit as well makes any download still pending for this view's
			// earlier row fail the tag check.
			ivPreview.setTag(position);
			ivPreview.setImageBitmap(localBitmap);
		}
	}
	
	/**
	 * Resolves the name against the canonical "home" folder and accepts it only if the result lies
	 * strictly below it. Example: "a.jpg" resolves to home/a.jpg and passes; "../a.jpg" resolves
	 * to the cache folder and fails. A null name or an IOException while resolving also returns
	 * false.
	 */
	private boolean isInsideImageDir(String name) {
		if (name == null) {
			return false;
		}
		try {
			File base = new File(dirImagePath + "home").getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void buildDirImage(){
		String dirPath = dirImagePath + "home";
		File projDir = new File(dirPath);
		if (!projDir.exists())
			projDir.mkdirs();
	}
	
	/**
	 * "0" gives a grey "Weila" button, "1" an orange "No weila" button; any other value leaves the
	 * button as it is.
	 */
	private void updateWeilaState(Button viewHolder, String weila){
		if (weila.equalsIgnoreCase("0")) {
			viewHolder.setBackgroundColor(0xFFCACACA);
			viewHolder.setText("Weila");
		} else if (weila.equalsIgnoreCase("1")) {
			viewHolder.setBackgroundColor(0xFFFF8627);
			viewHolder.setText("No weila");
		}
	}

	/**
	 * Sends the like or unlike request for one item; the button passed in is enabled again when
	 * the reply has been handled.
	 */
	private class Weila extends AsyncTask<String, String, String> {

		String result = null;
		String line = null;
		InputStream is = null;
		View viewHolder;
		String url;
		String sessionId;
		SelfieBean item;
		String op;
		String id;

		public Weila(View viewHolder, String url, String sessionId,
				SelfieBean item) {
			super();
			this.viewHolder = viewHolder;
			this.url = url;
			this.sessionId = sessionId;
			this.item = item;
			// op and id are copied when the task is built, so the request uses the flag the row
			// showed at the moment of the click.
			this.op = item.getWeila();
			this.id = item.getId();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);

				if (json_data.getBoolean("session")) {
					if (json_data.getBoolean("success")) {
						// The button is styled from op, the flag taken when the task was built;
						// the item's flag is then flipped by (n + 1) % 2, "0" to "1" and "1" to
						// "0", and notifyDataSetChanged lets getView redraw the row from the new
						// flag.
						updateWeilaState((Button)viewHolder, op);
						item.setWeila(""+(((Integer.parseInt(item.getWeila()) + 1)%2)));
						notifyDataSetChanged();
					} else {
						Log.d(TAG + "Weila", result);
					}

				} else {
					Log.d(TAG + "session", result);
				}

			} catch (Exception e) {
				Log.d(TAG + "Weila", result + " || " + e.getMessage());
			}
			viewHolder.setEnabled(true);
		}

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id",
						sessionId));

				// op "0" sends "weila" and op "1" sends "weilaOff"; any other value sends no op
				// field.
				if (op.equalsIgnoreCase("0")) {
					nameValuePairs
							.add(new BasicNameValuePair("op", "weila"));
				} else if (op.equalsIgnoreCase("1")) {
					nameValuePairs.add(new BasicNameValuePair("op",
							"weilaOff"));
				}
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
	 * Downloads one row image off the UI thread and shows it only if the ImageView still belongs
	 * to the same row.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> {

		ImageView ivPreview = null;
		String urlImage = null;
		int position;
		View convertView = null;

		public LoadImagefromUrl(ImageView imageView, String urlImage,
				View convertView, int position) {

			super();
			this.ivPreview = imageView;
			this.urlImage = urlImage;
			this.position = position;
			
			// tag the view so a recycled row ignores a stale download
			ivPreview.setTag(position);

			this.convertView = convertView;
			Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
			Bitmap defaultBitmap  = ((BitmapDrawable) drawable).getBitmap();		
			ivPreview.setImageBitmap(defaultBitmap);
			ivPreview.setScaleType(ImageView.ScaleType.CENTER);
		}

		@Override
		protected Bitmap doInBackground(Object... args) {
			Bitmap bitmap = null;
			
			try {
				SessionManager session = SessionManager.getInstance();
				String sessionCurrent = session.getSessionId();
				// The view's current size is sent to the server; before layout it is 0.
				int width = ivPreview.getWidth();
				int height = ivPreview.getHeight();
				String urlServer = "https://www.app-server.example/sImg.php"+"?op=get&id="
						+ urlImage + "&w=" + width + "&h=" + height
						+ "&session_id=" + sessionCurrent;
				
				bitmap = AlexoTools.loadBitmap(urlServer);
				
				// When no bitmap comes back the app logo is shown instead and nothing is written
				// to the cache.
				if (bitmap == null) {
					Drawable drawable = convertView.getResources().getDrawable(R.drawable.ic_logo);
					bitmap  = ((BitmapDrawable) drawable).getBitmap();
				} else if (isInsideImageDir(urlImage)) {
					AlexoTools.saveFile(bitmap, urlImage, dirImagePath + "home");
				}				
			} catch (Exception e) {
				
			}		
			return bitmap;
		}

		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);	
			// Skips a null result and any view whose tag now holds another position because the
			// row was recycled.
			if (bitmap != null && ((Integer)ivPreview.getTag()).intValue() == position) {
				ivPreview.setImageBitmap(bitmap);
				ivPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}

	}

}
