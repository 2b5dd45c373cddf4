/*
 * Fills a list with contact rows: id, name and a thumbnail for each ContactBean. Row views are
 * reused, with their child views cached in a ViewHolder kept as the view's tag. Every bind first
 * shows a loading placeholder. getImage then looks for a saved bitmap in the app cache folder. If
 * none is found, a LoadImagefromUrl task downloads a 50x50 image using the current session id and
 * saves it to that folder. The ImageView's tag holds the row position it was last bound to, so a
 * finished download is shown only if the view still belongs to that row.
 */
package com.valdeto.contacts;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdeto.R;

import java.io.File;
import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapter<ContactBean> {
	
	private String TAG = "ContactsAdapter->";
	
	/**
	 * Set in the constructor to the cache directory plus a separator; joined with
	 * dirImageDirectory it gives the folder where thumbnails are saved and looked up by image id.
	 */
	private String dirImagePath = "";		
	private String dirImageDirectory = "contacts";

	/**
	 * Stored as the row view's tag so a recycled row reuses these references instead of searching
	 * its layout again.
	 */
	private class ViewHolder {
	    public TextView id;
	    public TextView nome;
	    public ImageView immagine;
	}
	
	public ContactsAdapter(Context context, int textViewResourceId, ArrayList<ContactBean> item) {
		super(context, textViewResourceId, item);
		
		dirImagePath = context.getCacheDir().getAbsolutePath() + File.separator;  
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		return getViewOptimize(position, convertView, parent);		
		
	}
	
	/**
	 * Inflates a row only when there is no view to recycle, then rebinds every field from the item
	 * at position.
	 */
	public View getViewOptimize(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_contacts_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.id = (TextView) convertView
					.findViewById(R.id.id);
			viewHolder.nome = (TextView) convertView
					.findViewById(R.id.nome);
			viewHolder.immagine = (ImageView) convertView
					.findViewById(R.id.immagine);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The image is reset on every bind so a recycled row never keeps the previous contact's
		// picture while its own is looked up.
		Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
		Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();  
		
		viewHolder.immagine.setImageBitmap(defaultBitmap);
		viewHolder.immagine.setScaleType(ImageView.ScaleType.CENTER);
		
		ContactBean item = getItem(position);
		
		// The id is turned into a String before it is set as text.
		viewHolder.id.setText(item.getId() + "");
		viewHolder.nome.setText(item.getNome());

		getImage(viewHolder.immagine, item.getImmagine(), convertView, position);
		
		return convertView;
		
	}
	
	/**
	 * Either shows a cached bitmap at once or hands the work to a background download that keeps
	 * the placeholder until it finishes.
	 */
	private void getImage(ImageView ivPreview, String urlImage,
			View convertView, int position) {

		// Creates the cache folder if it is missing, before both the lookup here and the save made
		// after a download.
		buildDirImage();

		Bitmap localBitmap = AlexoTools.findFile(urlImage, dirImagePath + dirImageDirectory);

		if (localBitmap == null) {

				new LoadImagefromUrl(ivPreview, urlImage, convertView, position)
						.execute();

		} else {
			// a pending download for this view's previous row then leaves it alone
			ivPreview.setTag(position);
			ivPreview.setImageBitmap(localBitmap);

		}
	}	
	
	private void buildDirImage(){
		String dirPath = dirImagePath + dirImageDirectory;
		File projDir = new File(dirPath);
		if (!projDir.exists())
			projDir.mkdirs();
	}	
	
	/**
	 * The constructor runs on the calling thread, before execute, so the tag and the logo
	 * placeholder are set at once. doInBackground fetches and saves the image. onPostExecute
	 * applies it only if the tag still matches. Example: a view bound to row 3 is reused for row
	 * 10, so its tag becomes 10. When the row-3 download ends, 10 != 3, and the result is dropped.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> {

		ImageView ivPreview = null;
		View convertView;
		int position;
		String urlImage = null;

		public LoadImagefromUrl(ImageView ivPreview, String urlImage, View convertView, int position) {

			this.ivPreview = ivPreview;
			this.urlImage = urlImage;
			this.convertView = convertView;
			this.position = position;

			// the tag lets onPostExecute skip results for a recycled view
			ivPreview.setTag(position);

			Drawable drawable = convertView.getResources().getDrawable(R.drawable.ic_logo);
			Bitmap defaultBitmap = ((BitmapDrawable) drawable).getBitmap();
			
			ivPreview.setImageBitmap(defaultBitmap);
			ivPreview.setScaleType(ImageView.ScaleType.CENTER);

		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap returnBitmap = null;
			
			try {
	            SessionManager session = SessionManager.getInstance();
	            String sessionCurrent = session.getSessionId();
				
				// The size is sent as the w and h query parameters, so the server is asked for a
				// 50x50 image.
				int width = 50;
				int height = 50;
				
				String url = "https://www.photoshare.example/sImg.php?op=get&id=" + urlImage + "&w=" + width + "&h="
						+ height + "&session_id=" + sessionCurrent;
				
				returnBitmap = AlexoTools.loadBitmap(url);
				
				// A failed download falls back to the logo bitmap, which is not saved. Only real
				// images go into the cache folder, so a later bind can find them.
				if(returnBitmap == null){
					Drawable drawable = convertView.getResources().getDrawable(R.drawable.ic_logo);
					returnBitmap = ((BitmapDrawable) drawable).getBitmap();
				}else{
					AlexoTools.saveFile(returnBitmap, urlImage, dirImagePath + dirImageDirectory);
				}							
			} catch (Exception e) {
			}

			return returnBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			

			super.onPostExecute(result);
			if (result != null) {
				
				// Every path that can start this task sets an Integer position tag first, in the
				// constructor, so the unboxing cast has a value to read.
				int tag = (Integer) ivPreview.getTag();
				
				if (tag == position){
					ivPreview.setImageBitmap(result);
					// Downloaded images are cropped to fill the view; placeholders stay centered
					// at their own size.
					ivPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);					
				}
					
			}

		}
	}	
}
