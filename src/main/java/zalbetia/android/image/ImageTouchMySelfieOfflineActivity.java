/*
 * Shows one locally stored selfie image that the user can pan, pinch-zoom or double-tap to
 * enlarge, and lets them edit its category and message in place. onCreate reads the intent extras,
 * fills the labels and loads the image. The image comes from the "home" folder under the cache
 * directory, or is downloaded in the background and then cached there. Each edit button toggles
 * between a label and its editor, and the second click writes the text to MyDatabase under
 * idSelfie. onTouch keeps the gesture state in fields between events, and onStart closes the
 * activity when the network is up but the session is not logged in.
 */
package zalbetia.android.image;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.database.MyDatabase;
import com.valdeto.selfie.SelfiePreviewBean;

import java.io.File;

public class ImageTouchMySelfieOfflineActivity extends Activity implements View.OnTouchListener
{   
	public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int DOUBLE_CLICK = 2;
    /**
     * Static, so the current gesture mode is shared by every instance of this activity, not kept
     * per screen.
     */
    public static int mode = NONE;
    public static final int ZOOM = 2;
    private static final String TAG = "ImageTouchMySelfieOfflineActivity->";
    private static Intent iSendSelfieActivity = null;
    
    private SessionManager session;
    private ActionBar actionBar;
	private Button buttonCategoriaEdit, buttonEdit;
	private EditText categoriaEdit, messaggioEdit;
	private TextView categoria, messaggio;	
	private SelfiePreviewBean selfiePreviewBean;
	/**
	 * The two prev fields hold the text shown before editing began, so it can be put back if the
	 * database write throws.
	 */
	private String prevEditMessaggio = "";
	private String prevEditcategoria = "";
	private String dirImagePath = "";
	/**
	 * Both default to "0" when the matching extra is missing, and idSelfie is the key passed to
	 * the database updates.
	 */
	private String idSelfie = "0", codeCliente = "0";
	private String cat;
	
    /**
     * matrix is the transform currently on the image; savedMatrix is a snapshot taken when a
     * gesture starts, so each move is rebuilt from the snapshot instead of piling up on earlier
     * moves.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    // Punti di controllo
    private PointF start = new PointF();
    /**
     * Static pinch centre; it is also the pivot for double-tap zoom, so before any pinch it is
     * (0,0) and a double tap scales about the view's top-left corner.
     */
    public static PointF mid = new PointF();
    /**
     * Finger distance at the start of a pinch, later used as the divisor of the zoom ratio.
     */
    float oldDist;
    
    /**
     * Together with lastClickTime, remembers whether a first tap happened and when, for double-tap
     * detection.
     */
    boolean firstTouch = false;
    long lastClickTime = 0;
   
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myselfie_offline_image_touch);				
		
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);			
		
		buttonCategoriaEdit = (Button) findViewById(R.id.buttonEditCategoria);
		buttonEdit = (Button) findViewById(R.id.buttonEdit);
		messaggio = (TextView)findViewById(R.id.messaggio); 
		messaggioEdit = (EditText)findViewById(R.id.messaggioEdit); 
		categoria = (TextView)findViewById(R.id.categoria); 
		categoriaEdit = (EditText)findViewById(R.id.categoriaEdit); 
		
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setOnTouchListener(this);	
		
		session = SessionManager.getInstance();
		session.init(getApplicationContext()); // onStart needs it once the network is back
		// Ends with a separator so a folder name such as "home" can be appended directly.
		dirImagePath = getCacheDir().getAbsolutePath() + File.separator;
		
		if(getIntent().getExtras() != null)
		{						
			if(getIntent().getExtras().getString("url") != null)
			{				
				String url = getIntent().getExtras().getString("url");
							
				// The "url" extra is used as the image id, both as the cache file name and as the
				// id query parameter.
				getImage(imageView, url, imageView, 0);				
			}
			
			if(getIntent().getExtras().getString("cat") != null)
			{
				cat = getIntent().getExtras().getString("cat");
				TextView txtView = (TextView) findViewById(R.id.categoria);
				// The category is shown with a '#' prefix, which the category edit handler strips
				// again.
				txtView.setText("#" + cat);
			}
			
			if(getIntent().getExtras().getString("msg") != null)
			{
				String msg = getIntent().getExtras().getString("msg");
				TextView txtView = (TextView) findViewById(R.id.messaggio);
				txtView.setText(msg);
			}
			
			// "wei" and "pri" are read but change nothing on screen.
			if(getIntent().getExtras().getString("wei") != null)
			{
				@SuppressWarnings("unused")
				String wei = getIntent().getExtras().getString("wei");
				
				if(getIntent().getExtras().getString("pri") != null)
				{
					if (getIntent().getExtras().getString("pri").equalsIgnoreCase("1"))
					{
						
					}
				}
			}
			
			if(getIntent().getExtras().getString("id") != null)
			{
				idSelfie = getIntent().getExtras().getString("id");
			}
			
			if(getIntent().getExtras().getString("codeCliente") != null)
			{
				codeCliente = getIntent().getExtras().getString("codeCliente");
			}				
		}	
		
		buttonCategoriaEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (categoria.getVisibility() == View.VISIBLE)
				{
					categoria.setVisibility(View.GONE);
					// replaceAll removes every '#' in the text, not just the leading one.
					prevEditcategoria = categoria.getText().toString().replaceAll("#", "");
					categoriaEdit.setText(categoria.getText().toString().replaceAll("#", ""));
					categoriaEdit.setVisibility(View.VISIBLE);
				}
				else
				{
					// The edited text is saved whenever the editor is closed, including when it is
					// empty.
					if (categoriaEdit.getText().toString() != null)
					{
						try
						{
							MyDatabase db = new MyDatabase(getApplicationContext());					
							
							db.open();
							
							db.setCategorySelfieOffline(idSelfie, categoriaEdit.getText().toString());
							
							db.close();							
							
							categoria.setText("#" + categoriaEdit.getText());
						}
						catch (Exception e)
						{
							// The label goes back to the text from before the edit if opening or
							// writing the database throws.
							categoria.setText("#" + prevEditcategoria);
						}
					}
					// The label is shown again whether or not the save succeeded.
					categoria.setVisibility(View.VISIBLE);
					categoriaEdit.setVisibility(View.GONE);
				}
			}
		});
		
		
		// Works like the category toggle, but the message has no '#' prefix to strip or add.
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{	
				if (messaggio.getVisibility() == View.VISIBLE)
				{
					messaggio.setVisibility(View.GONE);
					prevEditMessaggio = messaggio.getText().toString();
					messaggioEdit.setText(messaggio.getText());
					messaggioEdit.setVisibility(View.VISIBLE);
				}
				else
				{
					if (messaggioEdit.getText().toString() != null)
					{
						try
						{
							MyDatabase db = new MyDatabase(getApplicationContext());					
							
							db.open();
							
							db.setMessageSelfieOffline(idSelfie, messaggioEdit.getText().toString());
							
							db.close();							
							
							messaggio.setText(messaggioEdit.getText());
						}
						catch (Exception e)
						{
							messaggio.setText(prevEditMessaggio);
						}
					}
					messaggio.setVisibility(View.VISIBLE);
					messaggioEdit.setVisibility(View.GONE);
				}			
			}
		});
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		
		//Controllo la connessione di rete
		if (AlexoTools.isNetworkAvailable(getApplicationContext()))
		{
			// The login check runs only when the network is available; offline, the activity stays
			// open.
			if (!session.checkLogin())
				finish(); // termina l'Activity
		}
	}
	
	/**
	 * Prefers the cached copy and only starts a download when findFile returns null.
	 */
	private void getImage(ImageView imageView, String urlImage, View convertView, int position)
	{
		//Creiamo la cartella delle immagini se non esiste
				buildDirImage();
			
				//Controlliamo se la risorsa è disponibile nel sistema
				Bitmap localBitmap = AlexoTools.findFile(urlImage, dirImagePath + "home");
				
				//Se la risorsa non è disponibile la scarichiamo in asyntask
				if(localBitmap == null)
				{													
					(new LoadImagefromUrl(imageView, urlImage, convertView, position)).execute();
				}
				else //In caso contrario l'andiamo a prendere in locale
				{									
					imageView.setImageBitmap(localBitmap);
				}
	}
	
	private void buildDirImage()
	{
		String dirPath =  dirImagePath + "home";
	 	File projDir = new File(dirPath);
	 	if(!projDir.exists())
	 	 	projDir.mkdirs();
	}	
	
	/**
	 * Downloads the image off the UI thread, caches it, and sets it on the view in onPostExecute,
	 * which runs on the UI thread.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> 
	{
		ImageView imageView = null;
		String urlImage;
		public LoadImagefromUrl(ImageView imageView, String urlImage, View convertView, int position) 
		{
			this.imageView = imageView;
			this.urlImage = urlImage;
		}
		
		protected Bitmap doInBackground(Object... args) 
		{	
			Bitmap returnBitmap = null;
			// Any exception during the download leaves returnBitmap null, so the image view is
			// left unchanged.
			try 
			{	
				String url = "";				
				
				//Preleviamo il Session id
				SessionManager session = SessionManager.getInstance();
				String sessionCurrent = session.getSessionId();
				
				Display display = getWindowManager().getDefaultDisplay();		
				
				
				Point size = new Point();
				
				display.getSize(size);
				
				int width = size.x;
				int height = size.y;
					        
		
			
				// Asks the server for the image sized to the screen, for example a 1080x1920
				// display sends w=1080&h=1920, along with the current session id.
				url = "https://www.picturehub.example/sImg.php?op=get&id=" + urlImage + "&w=" + width + "&h="+ height + "&session_id=" + sessionCurrent;	
				
				
																				
				returnBitmap = AlexoTools.loadBitmap(url);
				
				if(returnBitmap != null)
				{
					//Salviamo il file in local
					AlexoTools.saveFile(returnBitmap, urlImage, dirImagePath + "home");
				}				

			} 
			catch (Exception e) 
			{
			}
			return returnBitmap;
		}

		protected void onPostExecute(Bitmap result) 
		{
			super.onPostExecute(result);

			if(result != null)
			{										
				imageView.setImageBitmap(result);				
			}			
		}		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		ImageView view = (ImageView) v;
        // Gestisco i gesti del touch
        switch (event.getAction() & MotionEvent.ACTION_MASK) 
        {
        case MotionEvent.ACTION_DOWN:	
        		        	
    		// A second press within 300 ms of the first counts as a double tap. For example,
    		// presses at 1000 and 1250 ms are 250 ms apart, so the image scales by 1.5. firstTouch
    		// then becomes false, so a third press starts a new detection.
    		if( firstTouch && (System.currentTimeMillis() - lastClickTime) <= 300)
    		{
    			float scaleX = 1.5f;
    			float scaleY = 1.5f;
    			
    			firstTouch = !firstTouch;
    			    			
    			matrix.postScale(scaleX, scaleY , mid.x ,mid.y);
    			
    			mode = DOUBLE_CLICK;
    			
    		}else
    		{
    			firstTouch = true;
    			lastClickTime  = System.currentTimeMillis();
    			// Snapshot and start point let ACTION_MOVE compute the drag as an offset from
    			// where the finger went down.
    			savedMatrix.set(matrix);
    			start.set(event.getX(), event.getY());
    			mode = DRAG;
    		}        			
    		
             
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // Inizio del pinch: memorizzo distanza e punto centrale
            oldDist = spacing(event);
            // Two fingers closer than 10 px are ignored, which avoids a tiny divisor and a jumpy
            // scale.
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
            }
            break;
        // ACTION_UP falls through, so lifting any finger ends the gesture.
        case MotionEvent.ACTION_UP:
            
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;            	
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
                /**
                 * Nel DRAG sposto l'immagine sulla superficie all'interno del
                 * touch
                 */
                matrix.set(savedMatrix);
                // The offset is measured from the press. For example, start (100,200) and current
                // (130,180) translate the snapshot by (30,-20).
                matrix.postTranslate(event.getX() - start.x, event.getY()
                        - start.y);
            } else if (mode == ZOOM) {
            	try
            	{	
                // pinch zooming
                float newDist = spacing(event);                
                
                // Prevenire lo scaling indesiderato
                if (newDist > 10f) { 
                    matrix.set(savedMatrix);
                    // The ratio is relative to the pinch start. For example, fingers going from
                    // 100 px to 150 px apart give a scale of 1.5 about mid.
                    float scale = newDist / oldDist;     
                    matrix.postScale(scale, scale, mid.x, mid.y);
                }
            	}catch (Exception e){};
            }
            break;
        }

        // Applico le nuove trasformazioni e mostro l'immagine
        view.setImageMatrix(matrix);

        // Returning true consumes the event, so the view keeps receiving the following move and up
        // events.
        return true;
    }

    /**
     * Calcolo la distanza tra due punti
     */
    private float spacing(MotionEvent event) 
    {
        // Uses pointers 0 and 1, so it needs two fingers down. For example, (0,0) and (30,40) are
        // 50 px apart.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Calcolo del punto centrale
     */
    private void midPoint(PointF point, MotionEvent event) 
    {
        // Averages the two pointer positions. For example, (0,0) and (30,40) give a centre of
        // (15,20).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
