/*
 * Binds each MessageBean row of the offline selfie list: its id, "#"-prefixed category, message,
 * privacy icon and image, plus click handlers for viewing, privacy editing and deletion. Images
 * are looked up first under the cache directory's "home" folder, and otherwise a LoadImagefromUrl
 * task downloads them with the current session id and saves them there for later rows. Privacy
 * changes and deletions are written through MyDatabase and then ValdeToOfflineActivity is started
 * with FLAG_ACTIVITY_CLEAR_TOP to show the result. The progress dialog, the popup window and its
 * spinner are fields shared by these handlers.
 */
package com.valdeto.selfie;

import zalbetia.android.image.ImageTouchMySelfieOfflineActivity;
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
import com.valdeto.ValdeToOfflineActivity;
import com.valdeto.database.MyDatabase;
import com.valdeto.messages.MessageBean;

import java.io.File;
import java.util.ArrayList;

public class MySelfieOfflineAdapter extends ArrayAdapter<MessageBean>{
    private String TAG ="SelfieAdapter->";
	/**
	 * Set in the constructor to the cache directory path with a trailing separator, so appending
	 * "home" gives the image folder used by getImage, buildDirImage, the download task and
	 * deletion.
	 */
	private String dirImagePath ="";
	private Context context;
	private ProgressDialog progressDialog;
	private PopupWindow popupWindow;
	private Spinner popupSpinner;
	
	public MySelfieOfflineAdapter(Context context, int textViewResourceId, ArrayList<MessageBean> item) {
		super(context, textViewResourceId, item);
		this.context=context;
		dirImagePath = context.getCacheDir().getAbsolutePath()+File.separator;
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.dismiss();
		
		// Replaced by the spinner found in the popup layout each time callPopup runs; the OK
		// handler reads the selection from this field.
		popupSpinner = new Spinner(context,Spinner.MODE_DIALOG);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewOptimize(position, convertView, parent);
	}

	public View getViewOptimize(int position, View convertView, ViewGroup parent){
		// Inflate a new view and setup the view holder for future use
		ViewHolder viewHolder;    
        if (convertView == null) {
        	convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.adapter_myselfie_offline_item, parent, false);
    	  
        	viewHolder = new ViewHolder();
            viewHolder.id                 		= (TextView) convertView.findViewById(R.id.id);
            viewHolder.categoria             	= (TextView) convertView.findViewById(R.id.categoria);
            viewHolder.messaggio               	= (TextView) convertView.findViewById(R.id.messaggio);
            viewHolder.buttonPrivacy            = (Button) convertView.findViewById(R.id.buttonPrivacy);
            viewHolder.buttonDelete             = (Button) convertView.findViewById(R.id.buttonDelete);
           	viewHolder.immagine             	= (ImageView) convertView.findViewById(R.id.immagine);
            convertView.setTag(viewHolder);
            
        } else {
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // Resets the image to the loading placeholder before binding, so a recycled row does not
        // keep showing the previous row's picture while the new one is found or downloaded.
        Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
        Bitmap defaultBitmap =  ((BitmapDrawable)drawable).getBitmap();
    	viewHolder.immagine.setImageBitmap(defaultBitmap);
    	viewHolder.immagine.setScaleType(ScaleType.CENTER);
            
		// Get the data item for this position
		final MessageBean item = getItem(position);
		// Text, image and privacy icon are bound only when the message type id equals "1",
		// compared ignoring case.
		if (item.getIdTipoMessaggio().equalsIgnoreCase("1")){
			viewHolder.id.setText(item.getIdObject()+"");
			viewHolder.categoria.setText("#"+item.getCategoria());
			viewHolder.messaggio.setText(item.getMessaggio());
			getImage(viewHolder.immagine,item.getImmagine(),convertView,position);
			updatePrivacy(viewHolder.buttonPrivacy,item.getPrivacy());
		}

		viewHolder.categoria.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBean item = getItem(position);
			}
		});
		
		viewHolder.buttonPrivacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the clicked privacy button itself, so callPopup can update that button's
				// icon once a new value is saved.
				callPopup(v, getItem(position));
			}
		});
		
		viewHolder.immagine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBean item = getItem(position);
				// The image viewer receives the row's id, image name, category, message and
				// privacy as extras under the keys "id", "url", "cat", "msg" and "pri".
				Intent i = new Intent(getContext(), ImageTouchMySelfieOfflineActivity.class);
				i.putExtra("id", item.getIdObject());
	    		i.putExtra("url", item.getImmagine());
	    		i.putExtra("cat", item.getCategoria());
	    		i.putExtra("msg", item.getMessaggio());
	    		i.putExtra("pri", item.getPrivacy());
	    		getContext().startActivity(i);
	    		
			}
		});
		
		viewHolder.buttonDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final MessageBean item = getItem(position);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(getContext().getString(R.string.text_adapter_myselfie_delete))
				       .setCancelable(false)
				       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, int id) {
				        	   // The delete runs in this click handler, with the dialog shown
				        	   // until the database row and the cached file are gone.
				        	   progressDialog.show();
				        	    try {
				        	    	MyDatabase db = new MyDatabase(getContext());
				        			db.open();
				        			db.delSelfieOffline(item.getIdObject());
				        			db.close();
				        			// Same path that getImage reads and the download task writes,
				        			// cacheDir/home/<image name>, so the cached copy is removed
				        			// together with the record.
				        			File f = new File(dirImagePath+"home"+File.separator+item.getImmagine());
				        			f.delete();
				        	    } catch (Exception ignore) {
				        	    	// On any failure the dialog is dismissed here and the flow
				        	    	// still continues to cancel, dismiss and restart the list.
				        	    	progressDialog.dismiss();
									
				        	    }
				        	    dialog.cancel();
				        	    progressDialog.dismiss();
				        	    // The shown code does not remove the item from this adapter's
				        	    // list; restarting ValdeToOfflineActivity with CLEAR_TOP displays
				        	    // the list again after the delete.
				        	    Intent iValdeToOfflineActivity = new Intent(getContext(), ValdeToOfflineActivity.class);
		           				iValdeToOfflineActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		           				getContext().startActivity(iValdeToOfflineActivity);
				           }
				       })
				       .setNegativeButton("No", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       })
				       .show();	
			}
		});
		
		return convertView;
	}
	
	/**
	 * The popup is a focusable, touchable window shown centred, with full parent height and
	 * content width.
	 */
	private void callPopup(View v, final MessageBean item){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, true);
		 
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	  
		popupSpinner = (Spinner) popupView.findViewById(R.id.spinner);
		// Privacy is stored as a string that must parse as an int spinner index: "0" selects the
		// first entry, "1" the second.
		popupSpinner.setSelection(Integer.parseInt(item.getPrivacy())); //By index
		
        Button buttonOk      	= (Button) popupView.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The new value is the selected index as a string, e.g. position 1 gives "1"; when
				// it equals the stored privacy the popup just closes without touching the
				// database.
				String newPrivacy = popupSpinner.getSelectedItemPosition()+"";
				if (!newPrivacy.equalsIgnoreCase(item.getPrivacy())){
					try {
						MyDatabase db = new MyDatabase(getContext());
						db.open();
						db.setPrivacySelfieOffline(item.getIdObject(), newPrivacy);
						db.close();
						// v is the privacy button passed from getView, so its icon switches
						// immediately; the activity is then restarted below whether or not the
						// update succeeded.
						updatePrivacy((Button)v,newPrivacy);
						notifyDataSetChanged();
					} catch (Exception ignore) {
					}
					popupWindow.dismiss();
					Intent iValdeToOfflineActivity = new Intent(getContext(), ValdeToOfflineActivity.class);
					iValdeToOfflineActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getContext().startActivity(iValdeToOfflineActivity);
					} else {
						popupWindow.dismiss();
					}
			}
		});
	     
        Button buttonCancel  	= (Button) popupView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
        
	}
	
	/**
	 * Downloads one row's image off the main thread and shows it only if the ImageView still
	 * belongs to the same row.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> {
	    ImageView ivPreview = null;
	    String urlImage ;
	    int position ;
	    View convertView;
	  
	    public LoadImagefromUrl(ImageView iv, String urlImage, View convertView, int position) {
	        ivPreview = iv;
	        this.urlImage = urlImage;
	        this.position = position ;
	        this.convertView = convertView;
	        // Tagging the view with the row position lets onPostExecute detect that a recycled
	        // view was rebound to another row before the download finished.
	        ivPreview.setTag(position);
	        Drawable drawable = convertView.getResources().getDrawable(R.drawable.loading);
	        Bitmap defaultBitmap =  ((BitmapDrawable)drawable).getBitmap();
	    	ivPreview.setImageBitmap(defaultBitmap);
	    	ivPreview.setScaleType(ScaleType.CENTER);
	    }

	    @Override
	    protected Bitmap doInBackground(Object... args) {
	        Bitmap returnBitmap = null;
			try {
				
				SessionManager session = SessionManager.getInstance();
				String sessionCurrent = session.getSessionId();			
				
				int width 	= ivPreview.getWidth();
	    		int height 	= ivPreview.getHeight();
	    		// A view not yet laid out reports 0 for width or height; both then fall back to
	    		// 180, so the request asks for a 180 by 180 image.
	    		if (width==0 || height==0){
	    			width=180;
	    			height=180;
	    		}

				String url = "https://www.photo-app.example/sImg.php?op=get&id="+urlImage+"&w="+width+"&h="+height+"&session_id="+sessionCurrent;
				
				returnBitmap = AlexoTools.loadBitmap(url);
				// A failed load shows the ic_logo drawable instead and is not cached, so the next
				// bind tries the download again; only real downloads are saved under the image
				// name.
				if (returnBitmap==null){
					Drawable drawable = convertView.getResources().getDrawable(R.drawable.ic_logo);
			        returnBitmap = ((BitmapDrawable)drawable).getBitmap();
				} else {
					AlexoTools.saveFile(returnBitmap, urlImage, dirImagePath+"home");
				}
			} catch (Exception ignore) {
			}
			return returnBitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        super.onPostExecute(result);
	        // Example: a view started loading for position 3 but was rebound to position 7, whose
	        // tag is now 7, so the stale bitmap for 3 is dropped.
	        if(result != null && (Integer)ivPreview.getTag() == position){
	        	ivPreview.setImageBitmap(result);
	        	ivPreview.setScaleType(ScaleType.CENTER_CROP);
	        }
	    }
	}

	
	/**
	 * Cached in each row view's tag by getViewOptimize so findViewById runs only when a row is
	 * inflated.
	 */
	private class ViewHolder {
		public TextView id;
		public ImageView immagine;
		public TextView categoria;
		public TextView messaggio;
		public TextView weila;
		
		public Button buttonWeila;
		public Button buttonPrivacy;
		public Button buttonDelete;
		public Button buttonCategoriaEdit;
	}
	
	// Shows the cached image if present, otherwise downloads it
	private void getImage(ImageView ivPreview, String url, View convertView, int position){
		buildDirImage();
		Bitmap localBitmap = AlexoTools.findFile(url, dirImagePath+"home");
		if (localBitmap==null){
			new LoadImagefromUrl(ivPreview, url, convertView, position).execute();
		} else {
			// as LoadImagefromUrl does, so a download still running for this recycled view leaves it alone
			ivPreview.setTag(position);
			ivPreview.setImageBitmap(localBitmap);
		}
	}
	
	/**
	 * Creates cacheDir/home, parent folders included, when missing; getImage calls it before every
	 * lookup.
	 */
	private void buildDirImage(){
		String dirPath = dirImagePath+"home";
		File projDir = new File(dirPath);
		if (!projDir.exists()){
		   projDir.mkdirs();
		}
	}
	
	private void updatePrivacy(Button buttonPrivacy, String privacy){
		// "0" shows the lock icon and "1" the earth icon; any other value leaves the button's
		// current drawable unchanged.
		if (privacy.equalsIgnoreCase("0")){
			buttonPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lock76, 0, 0);
		} else if (privacy.equalsIgnoreCase("1")){
			buttonPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.earth205, 0, 0);
		}
		buttonPrivacy.invalidate();
	}

}
