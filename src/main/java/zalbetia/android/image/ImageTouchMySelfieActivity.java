/*
 * Shows one selfie full-screen with drag, pinch zoom and double-tap zoom, together with its
 * caption, category, owner name and a count, and lets the user toggle a weila, edit the caption,
 * reload the image at a large size, share it or send it. onCreate picks a layout from the intent
 * extras, binds the views and their listeners, and loads the image from a preview cache directory
 * or from the image endpoint. onStart, once the session passes its login check, starts Selfie,
 * whose JSON reply fills selfiePreviewBean; the weila button does nothing until that bean exists.
 * Four AsyncTasks post form fields (session_id, op, id and sometimes m) and read the reply as
 * text, and each acts only when the JSON flags "session" and "success" are both true. The first
 * edit tap inflates the layout again, and setMyContentView finds the new views and binds their
 * listeners, carrying over the name, count and weila state.
 */
package zalbetia.android.image;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.contacts.ContactsActivity;
import com.valdeto.selfie.SelfiePreviewBean;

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

/**
 * Activity that is its own touch listener for the image view; matrix holds the transform shown on
 * the image, and savedMatrix holds a copy taken when a drag or pinch starts.
 */
public class ImageTouchMySelfieActivity extends Activity implements OnTouchListener {

	private static final String TAG = "ImageTouchActivity->";
	
	/**
	 * Endpoint for Selfie, Weila, EditSelfie and WeilaCount; the posted op field picks the action:
	 * "get", "weila" or "weilaOff", "edit" and "getCount".
	 */
	private static final String URL_SELFIE = "https://www.photoshare.example/sSelf.php";
	/**
	 * Queried by LoadImagefromUrl with op, id, w, h and session_id in the query string.
	 */
	private static final String URL_IMAGE = "https://www.photoshare.example/sImg.php";
	
	private ActionBar actionBar;
	
	/**
	 * Drags and pinches rebuild matrix from savedMatrix on every move, so offsets and scales count
	 * from the gesture's start and do not pile up event by event.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	
	/**
	 * Static, so one Intent is shared by every instance; it is built only when null at the end of
	 * onCreate, and each send overwrites its id_object extra.
	 */
	private static Intent iSendSelfieActivity = null;
	
	// We can be in one of these 3 states.
	public static final int NONE = 0;
	public static final int DRAG = 1;
	public static final int ZOOM = 2;
	public static final int DOUBLE_CLICK = 2;
	/**
	 * Static gesture state for onTouch: DRAG after a single touch, ZOOM after a second finger
	 * lands more than 10 px away, NONE after any finger lifts.
	 */
	public static int mode = NONE;
	
	// Remember some things for zooming
	private PointF start = new PointF();
	/**
	 * Pivot for both the pinch scale and the double-tap scale; only midPoint on
	 * ACTION_POINTER_DOWN writes to it.
	 */
	public static PointF mid = new PointF();
	/**
	 * Finger spacing at the start of a pinch; each move scales by newDist / oldDist.
	 */
	float oldDist;
	
	private Button buttonSend; 
	private Button buttonWeila;
	private Button buttonEdit;
	private Button buttonHd;
	private Button buttonShared;
	private OnClickListener buttonHdListener, buttonSharedListener;

	private TextView messaggio;
	/**
	 * Caption as it was before editing; EditSelfie puts it back when the server refuses the edit
	 * or the reply cannot be parsed.
	 */
	private String prevEditMessaggio = ""; 
	private EditText messaggioEdit;
	
	/**
	 * Cache directory path with a trailing separator; images are stored in its "preview"
	 * subdirectory, each named after the url extra.
	 */
	private String dirImagePath = "";
	
	private TextView name;
	private TextView count;
	private TextView categoria;
	
	private SelfiePreviewBean selfiePreviewBean;

	private SessionManager session;
	
	/**
	 * Both default to "0"; with codeCliente at "0", a tap on the name opens nothing.
	 */
	private String idSelfie = "0";
	private String codeCliente = "0";
	private String cat;
	private String itemPosition;
	
	/**
	 * Double-tap detection: a second ACTION_DOWN within 300 ms of the one stored in lastClickTime
	 * counts as a double tap.
	 */
	boolean firstTouch = false;
	long lastClickTime = 0;

	
    /**
     * Builds the screen from the intent extras, each of which is optional and keeps its field
     * default when absent, then binds listeners and creates the shared send Intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// An empty msg selects the no-message layout; a missing or non-empty msg selects the
		// layout that has a caption.
		if (getIntent().getExtras().getString("msg") != null) {
			String msg = getIntent().getExtras().getString("msg");
			if (msg.equalsIgnoreCase("") && msg.length() == 0) {
				setContentView(R.layout.activity_myselfie_image_touch_no_message);
			}else{
				setContentView(R.layout.activity_myselfie_image_touch);
			}
		}else{
			setContentView(R.layout.activity_myselfie_image_touch);
		}
        
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// button
		buttonSend = (Button) findViewById(R.id.buttonSend);
		buttonWeila = (Button) findViewById(R.id.buttonWeila);
		buttonEdit = (Button) findViewById(R.id.buttonEdit);
		buttonHd = (Button) findViewById(R.id.buttonHd);
		buttonShared = (Button) findViewById(R.id.buttonShared);

		//messaggio
		this.messaggio = (TextView) findViewById(R.id.messaggio);
		
		//messaggioEdit
		this.messaggioEdit = (EditText) findViewById(R.id.messaggioEdit);
		
		//textView
		this.name = (TextView) findViewById(R.id.name);
		this.count = (TextView) findViewById(R.id.weilaCount);
		this.categoria = (TextView) findViewById(R.id.categoria);
		
		//imageView
        ImageView imageView = (ImageView)findViewById(R.id.imageView);
        // Touches on the image go to onTouch, which pans and zooms it through the image matrix.
        imageView.setOnTouchListener(this);
        
        session = SessionManager.getInstance();

		// path dir image
		dirImagePath = getCacheDir().getAbsolutePath() + File.separator;

        if (getIntent().getExtras() != null) { 
			if (getIntent().getExtras().getString("url") != null) { 
				String url = getIntent().getExtras().getString("url"); 
				// Mode 0 shows a cached preview when there is one and downloads only when there is
				// not.
				getImage(imageView, url, imageView, 0);
			}
			
			if (getIntent().getExtras().getString("cat") != null) {
				cat = getIntent().getExtras().getString("cat");
				TextView categoria = (TextView) findViewById(R.id.categoria);
				categoria.setText(("#" + cat));
			}
			
			if (getIntent().getExtras().getString("msg") != null) {
				String msg = getIntent().getExtras().getString("msg"); 
				if ((!msg.equalsIgnoreCase("") && msg.length() > 0)) {
					TextView messaggio = (TextView) findViewById(R.id.messaggio);
					messaggio.setText(msg);
				}
			}
			if (getIntent().getExtras().getString("wei") != null) {
				String wei = getIntent().getExtras().getString("wei");
				if (getIntent().getExtras().getString("pri") != null) {
					String pri = getIntent().getExtras().getString("pri");
					// pri "1" shows the count and the weila button and styles it from wei; any
					// other value hides both; when pri is missing, neither branch runs and the
					// layout's own visibility stays.
					if (pri.equalsIgnoreCase("1")) {
						count.setVisibility(Button.VISIBLE);
						buttonWeila.setVisibility(Button.VISIBLE);
						updateWeilaState(buttonWeila, wei, pri);
					}else{
						count.setVisibility(Button.GONE);
						buttonWeila.setVisibility(Button.GONE);
					}
				}
			}
			
			if (getIntent().getExtras().getString("id") != null) {
				this.idSelfie = getIntent().getExtras().getString("id");
			}
			
			if (getIntent().getExtras().getString("codeCliente") != null) {
				codeCliente = getIntent().getExtras().getString("codeCliente");
			}
			if (getIntent().getExtras().getString("pos") != null) {
				itemPosition = getIntent().getExtras().getString("pos");
			}
        }
        
        
        name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!codeCliente.equalsIgnoreCase("0")) {
					Intent iPageActivity = ValdeToActivity.getiPageActivity();
					iPageActivity.putExtra("codeCliente", codeCliente);
					startActivity(iPageActivity);
				}
			}
		});
        
        buttonSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is written into the shared static Intent just before each start, so it
				// always carries the selfie shown here.
				iSendSelfieActivity.putExtra("id_object", idSelfie);
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				startActivity(iSendSelfieActivity);
			}
		});
        
        buttonWeila.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// a weila needs the details (selfiePreviewBean); until they come the tap does nothing
				if (selfiePreviewBean != null && AlexoTools.isNetworkAvailable(getApplicationContext())){
					// Disabled until Weila.onPostExecute enables it again, so repeated taps cannot
					// start overlapping toggles.
					v.setEnabled(false);
					new Weila(
							v,
							URL_SELFIE,
							session.getSessionId())
							.execute();
				}
			}
		});
        
        // First tap only: it inflates the full layout again, so a screen that opened with the
        // no-message layout gains the caption views, then it toggles into editing.
        buttonEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String currentName = name.getText().toString();
				// setContentView swaps the whole view tree and leaves every view field pointing at
				// old views; the name is read first because the new layout starts blank, and
				// setMyContentView finds the new views.
				setContentView(R.layout.activity_myselfie_image_touch);
				setMyContentView(currentName);
				// With the caption showing, the tap enters edit mode with the current text copied;
				// otherwise it posts the EditSelfie request when online and shows the caption
				// again without waiting for the reply.
				if (messaggio.getVisibility() == View.VISIBLE) {
					messaggio.setVisibility(TextView.GONE);
					prevEditMessaggio = messaggio.getText().toString();
					messaggioEdit.setText(messaggio.getText());
					messaggioEdit.setVisibility(EditText.VISIBLE);
				}else{
					if (messaggioEdit.getText().toString() != null && AlexoTools.isNetworkAvailable(getApplicationContext())){
						new EditSelfie().execute(URL_SELFIE, session.getSessionId() ,"edit" ,idSelfie ,messaggioEdit.getText().toString());
					}
					messaggio.setVisibility(TextView.VISIBLE);
					messaggioEdit.setVisibility(EditText.GONE);
				}
			}
		});
        
        // The listener is kept in a field so setMyContentView can attach the same instance to the
        // new button; mode 1 always downloads and does not use the cache.
        buttonHd.setOnClickListener(buttonHdListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = getIntent().getExtras().getString("url"); 
				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				getImage(imageView, url, imageView, 1);
			}
		});
        
        buttonShared.setOnClickListener(buttonSharedListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String url = getIntent().getExtras().getString("url");
				// Reads the preview file that an earlier load cached under the url name, writes it
				// as a JPEG into a Weila folder on external storage, and shares that file through
				// a chooser.
				File f = new File(dirImagePath + "preview" + File.separator + url);

				Uri imageUri = Uri.parse("file://" + f.getAbsolutePath());
				Bitmap imageBitmap = AlexoTools.uriToBitmap(imageUri, getApplicationContext());
				
				String fileName = "weila_tmp_image.jpg";
				String pathSD = Environment.getExternalStorageDirectory().getPath() + File.separator + "Weila";
				AlexoTools.saveFile(imageBitmap, fileName,pathSD);
				Uri sharedImageUri = Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + File.separator + "Weila" + File.separator + fileName);

				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_STREAM,sharedImageUri);
				share.setType("image/*");
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(share, "Share image File"));
			}
		});
        
		this.categoria.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iCategoryMySelfieActivity = ValdeToActivity.getiCategoryMySelfieActivity();
				iCategoryMySelfieActivity.putExtra("cat", cat);
				startActivity(iCategoryMySelfieActivity);
			}
		});
        
		// Created only once per process because the field is static; FLAG_ACTIVITY_CLEAR_TOP and
		// id_type_object "1" are set here once, and only id_object changes per send.
		if (iSendSelfieActivity == null) {
			iSendSelfieActivity = new Intent(ImageTouchMySelfieActivity.this,
					ContactsActivity.class);
			iSendSelfieActivity.addFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP);
			iSendSelfieActivity.putExtra("id_type_object", "1");
		}
    }

	/**
	 * Repeats the binding from onCreate on the layout that was just set, keeping the name passed
	 * in, the count text and the weila state from selfiePreviewBean.
	 */
	private void setMyContentView(String currentName) {
		//button
		buttonSend = (Button) findViewById(R.id.buttonSend);
		buttonWeila = (Button) findViewById(R.id.buttonWeila);
		buttonEdit = (Button) findViewById(R.id.buttonEdit);
		buttonHd = (Button) findViewById(R.id.buttonHd);
		buttonHd.setOnClickListener(buttonHdListener);
		buttonShared = (Button) findViewById(R.id.buttonShared);
		buttonShared.setOnClickListener(buttonSharedListener);
		
		//messaggio
		this.messaggio = (TextView) findViewById(R.id.messaggio);

		//messaggioEdit
		this.messaggioEdit = (EditText) findViewById(R.id.messaggioEdit);
		
		//textView
		this.name = (TextView) findViewById(R.id.name);
		this.name.setText(currentName);
		((TextView) findViewById(R.id.weilaCount)).setText(count.getText());
		this.count = (TextView) findViewById(R.id.weilaCount);
		this.categoria = (TextView) findViewById(R.id.categoria);
		
		//imageView
        ImageView imageView = (ImageView)findViewById(R.id.imageView);
        imageView.setOnTouchListener(this);
        
        session = SessionManager.getInstance();
        
		// path dir image
		dirImagePath = getCacheDir().getAbsolutePath() + File.separator;
        
        // Reapplies the intent extras, so the caption and the weila state first come back as they
        // were at launch; the bean state below then overrides the weila state.
        if (getIntent().getExtras() != null) { 
			if (getIntent().getExtras().getString("url") != null) { 
				String url = getIntent().getExtras().getString("url");
				getImage(imageView, url, imageView, 0);
			}
			
			if (getIntent().getExtras().getString("cat") != null) {
				cat = getIntent().getExtras().getString("cat");
				TextView categoria = (TextView) findViewById(R.id.categoria);
				categoria.setText(("#" + cat));
			}
			
			if (getIntent().getExtras().getString("msg") != null) {
				String msg = getIntent().getExtras().getString("msg"); 
				if ((!msg.equalsIgnoreCase("") && msg.length() > 0)) {
					TextView messaggio = (TextView) findViewById(R.id.messaggio);
					messaggio.setText(msg);
				}
			}
			if (getIntent().getExtras().getString("wei") != null) {
				String wei = getIntent().getExtras().getString("wei");
				if (getIntent().getExtras().getString("pri") != null) {
					String pri = getIntent().getExtras().getString("pri");
					if (pri.equalsIgnoreCase("1")) {
						count.setVisibility(Button.VISIBLE);
						buttonWeila.setVisibility(Button.VISIBLE);
						updateWeilaState(buttonWeila, wei, pri);
					}else{
						count.setVisibility(Button.GONE);
						buttonWeila.setVisibility(Button.GONE);
					}
				}
			}
			
			if (getIntent().getExtras().getString("id") != null) {
				this.idSelfie = getIntent().getExtras().getString("id");
			}
			
			if (getIntent().getExtras().getString("codeCliente") != null) {
				codeCliente = getIntent().getExtras().getString("codeCliente");
			}
		}
		// the weila state of before the new layout stays
		if (selfiePreviewBean != null) updateWeilaState(buttonWeila, selfiePreviewBean.getWeila(), selfiePreviewBean.getPrivacy());
		
		name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!codeCliente.equalsIgnoreCase("0")) {
					Intent iPageActivity = ValdeToActivity.getiPageActivity();
					iPageActivity.putExtra("codeCliente", codeCliente);
					startActivity(iPageActivity);
				}
			}
		});
        
        buttonSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				iSendSelfieActivity.putExtra("id_object", idSelfie);
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				startActivity(iSendSelfieActivity);
			}
		});
        
        buttonWeila.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// a weila needs the details (selfiePreviewBean); until they come the tap does nothing
				if (selfiePreviewBean != null && AlexoTools.isNetworkAvailable(getApplicationContext())){
					v.setEnabled(false);
					new Weila(
							v,
							URL_SELFIE,
							session.getSessionId())
							.execute();
				}
			}
		});
        
		// Unlike the one in onCreate, this edit listener does not inflate the layout again, so
		// later taps only switch between viewing and editing the caption.
		this.buttonEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (messaggio.getVisibility() == View.VISIBLE) {
					messaggio.setVisibility(TextView.GONE);
					prevEditMessaggio = messaggio.getText().toString();
					messaggioEdit.setText(messaggio.getText());
					messaggioEdit.setVisibility(EditText.VISIBLE);
				}else{
					if (messaggioEdit.getText().toString() != null && AlexoTools.isNetworkAvailable(getApplicationContext())){
						new EditSelfie().execute(URL_SELFIE, session.getSessionId() ,"edit" ,idSelfie ,messaggioEdit.getText().toString());
					}
					messaggio.setVisibility(TextView.VISIBLE);
					messaggioEdit.setVisibility(EditText.GONE);
				}			
			}
		});
        
		this.categoria.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iCategoryMySelfieActivity = ValdeToActivity.getiCategoryMySelfieActivity();
				iCategoryMySelfieActivity.putExtra("cat", cat);
				startActivity(iCategoryMySelfieActivity);
			}
		});
	}
	
	/**
	 * Runs on every start, including a return from another activity, so the details are fetched
	 * again each time; with no network nothing is fetched and the weila button stays inactive.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// check for Internet status
		if (AlexoTools.isNetworkAvailable(getApplicationContext())) {
			if (session.checkLogin()) {
				if (AlexoTools.isNetworkAvailable(getApplicationContext())) {
					//prendo i dettgli del selife
					new Selfie().execute(URL_SELFIE, session.getSessionId(),"get", idSelfie);
				}
			} else {
				// A failed login check closes the screen.
				finish();
			}
		}
	}
	
	//immagine in cache
	private void getImage(ImageView imageView, String urlImage, View convertView, int fullHd){
				
		// Makes sure the preview directory exists, then looks for a cached copy; mode 1 ignores
		// that copy, and both modes save the downloaded bitmap under the same name, so a large
		// download replaces the preview.
		buildDirImage();
		Bitmap localBitmap = AlexoTools.findFile(urlImage, dirImagePath + "preview");
		
		if(fullHd == 1){
			new LoadImagefromUrl(imageView, urlImage, convertView, fullHd).execute();
		}else{
			if(localBitmap != null){
				imageView.setImageBitmap(localBitmap);
			}else{
				new LoadImagefromUrl(imageView, urlImage, convertView, fullHd).execute();
			}

		}

	}
	
	/**
	 * Downloads an image sized to the screen, or a very large one in mode 1, caches it and shows
	 * it; any failure gives null and leaves the current image in place.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> {

		ImageView imageView = null;
		String urlImage = null;
    	int fullHd;
    	
		public LoadImagefromUrl(ImageView imageView, String urlImage, View convertView, int fullHd) {
			this.imageView = imageView;
			this.urlImage = urlImage;
			this.fullHd = fullHd;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
	    	Bitmap returnBitmap = null;
    		try{
    			
    			SessionManager session = SessionManager.getInstance();
    			String sessionCurrent = session.getSessionId();
    			
		        Display display = getWindowManager().getDefaultDisplay();
		        Point size = new Point();
		        display.getSize(size);
		        int width = size.x;
		        int height = size.y;
				
		        // Asks the server for a 10000 x 10000 bound in mode 1; otherwise a 1080 x 1920
		        // screen, for example, sends w=1080&h=1920.
		        if(fullHd == 1){
			        width = 10000;
			        height = 10000;
		        }
		        
		        String url = URL_IMAGE + "?op=get&id=" + urlImage + "&w=" + width + "&h=" + height + "&session_id=" + sessionCurrent;
		        
				returnBitmap =  AlexoTools.loadBitmap(url);
				if(returnBitmap != null){
					// Saved under the urlImage name, the file that getImage looks up later and
					// that the share button reads.
					AlexoTools.saveFile(returnBitmap, urlImage, dirImagePath + "preview");
				}
			}catch(Exception e){
			}
			return returnBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(result != null){
				imageView.setImageBitmap(result);
			}
		}
	}
	
	/**
	 * Creates the preview directory, with any missing parents, when it does not exist yet.
	 */
	private void buildDirImage(){
		String dirPath = dirImagePath + "preview";
		File projDir = new File(dirPath);
		if (!projDir.exists()){
			projDir.mkdirs();
		}
	}
	
	//aggiorno i dati del selfie selezionato
	private void updateSelfie(String resultJson) {
		// Parses the details JSON into selfiePreviewBean, which the weila button and
		// setMyContentView depend on; any failure is only logged, and the name and count keep
		// their text.
		try {
			selfiePreviewBean = SelfiePreviewBean.getSelfieItem(resultJson);
			name.setText(selfiePreviewBean.getName());
			count.setText(selfiePreviewBean.getCount());
		} catch (Exception e) {
			Log.d(TAG+"updateSelfie", e.getMessage());
		}
	}
	
	/**
	 * privacy "1" shows the button: weila "0" gives a gray "Weila" button and "1" an orange "No
	 * weila" one, and any other value keeps its look; any other privacy value hides the button.
	 */
	private void updateWeilaState(Button viewHolder, String weila, String privacy) {
		
		if (privacy.equalsIgnoreCase("1")) {
			viewHolder.setVisibility(Button.VISIBLE);
			
			if (weila.equalsIgnoreCase("0")) {
				viewHolder.setBackgroundColor(Color.rgb(0xCA, 0xCA, 0xCA));// gray
				viewHolder.setText("Weila");
			}

			else if (weila.equalsIgnoreCase("1")) {
				viewHolder.setBackgroundColor(Color.rgb(0xff, 0x86, 0x27));// orange
				viewHolder.setText("No weila");
			}
		}else{
			viewHolder.setVisibility(Button.GONE);
		}
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		
		ImageView view = (ImageView) v;
		
		// Masking drops the pointer-index bits, so a second finger arrives as ACTION_POINTER_DOWN
		// whichever index it has.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
   		
		case MotionEvent.ACTION_DOWN:
            // A first touch, or one more than 300 ms after the stored time, starts a drag and
            // records the time; otherwise the image zooms. For example, downs at 1000 ms and 1200
            // ms zoom, and because firstTouch goes back to false, the next down starts a new drag.
            if (!firstTouch || System.currentTimeMillis() - lastClickTime > 300) {
            	firstTouch = true;
                lastClickTime = System.currentTimeMillis();
            }else{
    			// ...Zoom
    			firstTouch = false;      
				// Scale...
            	float scale = 1.5f;
				// Scales by 1.5 around mid and breaks out early, so no drag is set up for this
				// touch.
				matrix.postScale(scale, scale, mid.x, mid.y);
				mode = DOUBLE_CLICK;
				break;
            }
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		// Falls through on purpose: lifting the last finger or any one finger both end the
		// gesture.
		case MotionEvent.ACTION_UP:
			
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// ...Drag 
				matrix.set(savedMatrix);
				// The offset runs from the touch-down point to the current point and is applied to
				// the saved matrix, so it is the total move, not a step.
				matrix.postTranslate(event.getX() - start.x,event.getY() - start.y);															
			}else if (mode == ZOOM) {
				// ...Zoom
				try{
					float newDist = spacing(event);
					// Spacings of 10 px or less are skipped, which keeps the ratio below from
					// blowing up when the fingers nearly meet.
					if (newDist > 10) {
						matrix.set(savedMatrix);
						// For example, fingers that start 200 px apart and move to 300 px scale
						// the saved matrix by 1.5 around mid.
						float scale = newDist/oldDist;
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				} catch (Exception e) {
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// A pinch starts only when the fingers are more than 10 px apart; otherwise the mode
			// does not change.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(ImageTouchMySelfieActivity.mid, event);						
				mode = ZOOM;
			}
			break;
		default:
            break;
		}
		
		// The matrix is set on every event; returning true on ACTION_DOWN is what makes the view
		// deliver the rest of the gesture here.
		view.setImageMatrix(matrix);
		return true; // indicate event was handled
	}

   //Determine the space between the first two fingers
   private float spacing(MotionEvent event) {
	   // Straight-line distance between pointers 0 and 1; at (0,0) and (30,40) it is 50.
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
   }
   
   //Calculate the mid point of the first two fingers
   private void midPoint(PointF point, MotionEvent event) {
	   // Average of pointers 0 and 1; (100,200) and (300,400) give (200,300).
	   float x = event.getX(0) + event.getX(1);
	   float y = event.getY(0) + event.getY(1);
	   point.set(x / 2, y / 2);
   }
	
	/**
	 * Fetches the selfie details; params are url, session id, op and id. doInBackground returns
	 * the reply body or an exception message, and a message that is not JSON makes onPostExecute
	 * do nothing.
	 */
	private class Selfie extends AsyncTask<String, String, String> {
		String result = null;
		InputStream is = null; 
		String line = null;
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session") == true) {
					if (json_data.getBoolean("success") == true) {
						updateSelfie(result);
					}
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("id", params[3]));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				// On a failed request the connection manager is shut down here, since the finally
				// below only covers the reading stage.
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}
			try {
				// The body is read as ISO-8859-1 line by line, each line followed by a newline.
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
	
	/**
	 * Toggles the weila for the current selfie; the constructor runs on the UI thread and copies
	 * the weila state, id and privacy from selfiePreviewBean, so the button's guard that the bean
	 * is non-null must hold.
	 */
	private class Weila extends AsyncTask<String, String, String> {
		String result = null;
		InputStream is = null;
        String line = null;
        View viewHolder;
        String url;
		String sessionId;
        String op;
        String id;
        String privacy;
        
        public Weila(View viewHolder, String url, String sessionId) {
			super();
			this.viewHolder = viewHolder;
			this.url = url;
			this.sessionId = sessionId;
			op = selfiePreviewBean.getWeila();
			id = selfiePreviewBean.getId();
			privacy = selfiePreviewBean.getPrivacy();
		}
        
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session") == true) {
					if (json_data.getBoolean("success") == true) {
						// Flips the state with (w + 1) % 2, "0" to "1" and "1" to "0", updates the
						// button first and then the bean, and then fetches the new count.
						updateWeilaState((Button)viewHolder, "" + (Integer.parseInt(selfiePreviewBean.getWeila()) + 1)%2, privacy);
						selfiePreviewBean.setWeila("" + (Integer.parseInt(selfiePreviewBean.getWeila()) + 1)%2);
						if (AlexoTools.isNetworkAvailable(getApplicationContext())){
							new WeilaCount().execute(URL_SELFIE, session.getSessionId(),"getCount",idSelfie);
						}
					}
				}
			} catch (Exception e) {
			}
			// Enabled again whatever the outcome, including an error reply or one that cannot be
			// parsed.
			viewHolder.setEnabled(true);
        }
        
        @Override
        protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", sessionId));
				// The stored state picks the op: "0" sends weila and "1" sends weilaOff; any other
				// state sends no op field.
				if (op.equalsIgnoreCase("0")) {// weila addobject 0 = add
					nameValuePairs.add(new BasicNameValuePair("op", "weila"));
				}else if (op.equalsIgnoreCase("1")) {// weila removeobjekt 1 = remove
					nameValuePairs.add(new BasicNameValuePair("op", "weilaOff"));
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
			try {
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
	
	
	/**
	 * Posts the edited caption; params are url, session id, op, id and the text as field m.
	 */
	private class EditSelfie extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null; 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session") == true) {
					if (json_data.getBoolean("success") == true) {
						// Takes the EditText's text as it is when the reply arrives, which is the
						// sent text unless it was changed while the request ran.
						messaggio.setText(messaggioEdit.getText());
					} else {
						messaggio.setText(prevEditMessaggio);
					}
				} else {
					messaggio.setText(prevEditMessaggio);
				}
			} catch (Exception e) {
				messaggio.setText(prevEditMessaggio);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("id", params[3]));
				nameValuePairs.add(new BasicNameValuePair("m", params[4]));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}
			try {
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
	
	/**
	 * Fetches the weila count after a toggle; params are url, session id, op and id, and on
	 * success the count view shows the reply's "count" field.
	 */
	private class WeilaCount extends AsyncTask<String, String, String> {
		String result = null;
		InputStream is = null;
        String line = null;
        
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session") == true) {
					if (json_data.getBoolean("success") == true) {
						count.setText(""+json_data.getString("count"));
					}
				}
			} catch (Exception e) {
			}
        }
        
        @Override
        protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			try {
	            HttpPost method = new HttpPost(params[0]);
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
	            nameValuePairs.add(new BasicNameValuePair("op", params[2]));
	            nameValuePairs.add(new BasicNameValuePair("id", params[3])); 
	            method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(method);
	            HttpEntity entity = response.getEntity();
	            is = entity.getContent();
	        } catch (Exception e) {
	        	httpclient.getConnectionManager().shutdown();
	        	return e.getMessage();
	        }
	        try {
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
