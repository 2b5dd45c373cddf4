/*
 * Shows a user's page: a header with title, subtitle and banner image above a list of selfies that
 * loads ten items at a time as the user scrolls to its end. onStart checks the network and the
 * session, then starts background POST tasks. GetPage fills the header, and PageSelfie appends
 * list items and records the server's total. CheckPageUser runs only when a client code was passed
 * in, and lets the page owner edit the title. Each task builds a form-encoded request off the UI
 * thread and handles the JSON reply in onPostExecute, logging the user out when the reply's
 * session flag is false. The scroll listener and PageSelfie share the paging fields currentPage,
 * totalElement and isLoading, and the banner image is cached under the app's cache directory.
 */
package com.valdeto.page;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdeto.R;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PageActivity extends Activity {
	/**
	 * Wraps selfieItem; calling notifyDataSetChanged on it is how newly added pages appear in the
	 * list.
	 */
	private PageAdapter arrayAdapter=null;
	private ListView listView;
	/**
	 * Prefix for log tags; each log call appends the method or task name.
	 */
	private String TAG="PageActivity->";
	/**
	 * Backing list handed to the adapter in onCreate; onStart clears it before reloading page one,
	 * and updateSelfie reassigns the field to whatever SelfieBean.getSelfieItem returns.
	 */
	private ArrayList<SelfieBean> selfieItem;
	private ProgressDialog progressDialog;
	private SessionManager session;
	/**
	 * Client code from the launching intent's extras; it stays null when none is given, and then
	 * the ownership check is not run.
	 */
	private String codeCliente=null;
	/**
	 * Cache directory path ending in a separator, so appending page gives the banner image folder.
	 */
	private String dirImagePath="";
	/**
	 * Static so the title click listener and the menu handler can reach the options menu; both
	 * rely on onCreateOptionsMenu having stored it first.
	 */
	private static Menu menu;
	/**
	 * Title shown before the last switch into edit mode; EditPageTitle restores it when a save
	 * fails, and only the owner's title click listener sets it.
	 */
	private String prevEditPageTitle="";
	/**
	 * True while a scroll-triggered page request is outstanding; it blocks further requests and
	 * tells PageSelfie to roll back currentPage if the page did not arrive.
	 */
	private boolean isLoading=false;
	/**
	 * Last page requested, counting from 1, with ten items per page.
	 */
	private int currentPage=1;
	/**
	 * Item total reported by the server; it is zero until the first PageSelfie reply, so no scroll
	 * paging happens before then.
	 */
	private int totalElement=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		// Stored before any image lookup, because getImage, buildDirImage and LoadImagefromUrl all
		// build paths from it.
		this.dirImagePath=this.getCacheDir().getAbsolutePath()+File.separator;
		// Set up the progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog is only prepared here; onStart shows it, and every GetPage and PageSelfie
		// reply dismisses it, so it closes when the first of them returns.
		progressDialog.dismiss();
		
		if(getIntent().getExtras()!=null && getIntent().getExtras().getString("codeCliente")!=null){
			this.codeCliente=getIntent().getExtras().getString("codeCliente");
		}
		
		//listView
		this.selfieItem=new ArrayList<SelfieBean>();
		arrayAdapter=new PageAdapter(
				this,
				R.layout.adapter_selfie_item,
				this.selfieItem
				);
		this.listView=(ListView)findViewById(R.id.listViewSelfie);
		this.listView.setAdapter(arrayAdapter);
		//setOnScrollListener
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view,
            		final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view,
                    final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {
                // totalItemCount is the number of items in the list

                // firstVisibleItem contains the position of the first visible item in the
                // list, for the first item in the list it is 0
                   
                   if(totalItemCount>0){
	                    // now to know that the scroll reached the end , you need to find
	                    // the last visible item
	                    final int lastInScreen = firstVisibleItem + visibleItemCount;
	                    
	                    // The end is reached when the last visible position equals the item count;
	                    // for example, 10 items with first visible 6 and 4 visible gives 6+4 = 10.
	                    if (lastInScreen == totalItemCount) {
	                        if (!isLoading) {
	                        	// Paging stops once the fetched pages cover the total: with
	                        	// totalElement 25, pages 2 and 3 are requested because 10 and 20
	                        	// are below 25, and then 30 is not.
	                        	if(currentPage*10< totalElement){
	                        		// Incremented before the request so the page parameter names
	                        		// the new page; PageSelfie decrements it again if that request
	                        		// fails.
	                        		currentPage=currentPage+1;
		                        	// The header is fetched again alongside each new page.
		                        	new GetPage().execute("https://www.photoapp.example/sC.php",session.getSessionId(),"getPage",codeCliente);
									new PageSelfie().execute("https://www.photoapp.example/sSelf.php",session.getSessionId(),"pagepager",codeCliente,currentPage+"","10");
									arrayAdapter.notifyDataSetChanged();
		                            // Set after the launches; the replies run later on the UI
		                            // thread, after this listener returns, so they always see it
		                            // true and can clear it.
		                            isLoading = true;
	                        	}
	                        }
	                    }
	               }
            }
        });
		this.listView .setTextFilterEnabled(true);
		registerForContextMenu(this.listView);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(final AdapterView<?> parent, final View view,final int position, final long id) {
		    }
		});
	}
	@Override
	public void onStart(){
		super.onStart();
		// With no network nothing is loaded and session is not assigned.
		if(AlexoTools.isNetworkAvailable(getApplicationContext())){
			// using singleton to restore user
						session=SessionManager.getInstance();
						session.init(getApplicationContext());
			// check if user is already logged in or not
						if (session.checkLogin()) {
							//start operation
							progressDialog.show();
							// Cleared so a restart reloads from page one instead of appending the
							// same items again.
							this.selfieItem.clear();
							// is this my page?
							if(this.codeCliente!=null){
								new CheckPageUser().execute("https://www.photoapp.example/sC.php",session.getSessionId(),"isMyCode",codeCliente);
							}
							new GetPage().execute("https://www.photoapp.example/sC.php",session.getSessionId(),"getPage",codeCliente);
							new PageSelfie().execute("https://www.photoapp.example/sSelf.php",session.getSessionId(),"pagepager",codeCliente,"1","10");
							// The replies are handled only after onStart returns, so this reset
							// still takes effect before them; isLoading is not set here, so a
							// failed first page is never rolled back.
							currentPage=1;
							
						}else{
							// user is not logged in
							finish();
						}
		}
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_page_menu, menu);
		// Kept in the static field for the handlers that show or hide the save item.
		PageActivity.menu=menu;
		return super.onCreateOptionsMenu(menu);
	}
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()){
			case R.id.menu_save_pageTitle:
				TextView pageTitle=(TextView)findViewById(R.id.pageTitle);
				EditText pageTitleEdit=(EditText)findViewById(R.id.pageTitleEdit);
				// A visible title means display mode, so this press switches to edit mode;
				// otherwise the press saves the edited text.
				if(pageTitle.getVisibility()==View.VISIBLE){
					pageTitle.setVisibility(View.GONE);
					pageTitleEdit.setText(pageTitle.getText());
					pageTitleEdit.setVisibility(View.VISIBLE);
					menu.findItem(R.id.menu_save_pageTitle).setVisible(true);
				}else{
					menu.findItem(R.id.menu_save_pageTitle).setVisible(false);
					if(pageTitleEdit.getText().toString()!=null){
						pageTitle.setText(pageTitleEdit.getText());
						// The label already shows the new text; EditPageTitle keeps it or reverts
						// it according to the reply.
						new EditPageTitle().execute("https://www.photoapp.example/sC.php",session.getSessionId(),"editPageTitle",pageTitleEdit.getText().toString());
					}
					pageTitle.setVisibility(View.VISIBLE);
					pageTitleEdit.setVisibility(View.GONE);
				}
			break;
			default:
		        return super.onOptionsItemSelected(item);
			}
			return true;
	}
	
	
	
	/**
	 * Fetches the page header with params URL, session id, operation and client code, and fills
	 * the title, subtitle and banner image.
	 */
	private class GetPage extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null;
		
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				// A false session flag logs the user out; a false success flag leaves the header
				// unchanged.
				if(json_data.getBoolean("session")){
						if(json_data.getBoolean("success")){
							try {
								String titolo=json_data.getString("ti");
								String sottotitolo=json_data.getString("st");
								String img=json_data.getString("im");
								// The in and p values are not used, but getString throws when a
								// key is missing, so if any of the five keys is absent, every
								// header update is skipped.
								json_data.getString("in");
								json_data.getString("p");
								TextView pageTitle=(TextView)findViewById(R.id.pageTitle);
								// An empty title falls back to My page, while an empty subtitle
								// leaves the view's existing text.
								if(!titolo.equalsIgnoreCase("")){
									pageTitle.setText(""+titolo);
								}else{
									pageTitle.setText("My page");
								}
								TextView pageSubtitle=(TextView)findViewById(R.id.pageSubtitle);
								if(!sottotitolo.equalsIgnoreCase("")){
									pageSubtitle.setText(""+sottotitolo);
								}
								//loadImage
								ImageView pageImg=(ImageView)findViewById(R.id.pageImg);
								getImage(pageImg,img);
								
							} catch (JSONException e) {
								Log.d(TAG+"getSelfieItem",e.getMessage());
							}
							
						}
				}else{
					session.logoutUser();
				}
			} catch (Exception e) {
				// Reached when the result is not JSON, including the exception message
				// doInBackground returns on a network failure.
				Log.d(TAG+"GetPage",result+" "+e.getMessage());
			}
			// Runs whatever the outcome, so a failed reply still clears the spinner.
			progressDialog.dismiss();
		}// onPostExecute(String result)

		@Override
		protected String doInBackground(final String... params) {
			// Posts params[1] to params[3] as form fields to params[0] and returns the body as
			// text, or the exception message on failure; the caller tells the two apart only by
			// whether the text parses as JSON.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("p", params[3]));

				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				// The connection manager is shut down here because the finally below is not
				// reached on this early return.
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			// convert response to string
			try {
				// The body is decoded as ISO-8859-1 and each line gets a trailing newline, which
				// JSON parsing ignores.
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
		}// protected String doInBackground(String... params)
	}// private class GetPage extends AsyncTask<String, String, String>
	
	/**
	 * Fetches one page of selfies with params URL, session id, operation, client code, page number
	 * and page size, then appends the items and updates the paging state.
	 */
	private class PageSelfie extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null;
		
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if(json_data.getBoolean("session")){
						if(json_data.getBoolean("success")){
							try {
								// The page value is unused but must be present; if it or total is
								// missing, the JSONException is logged and the items are still
								// added.
								json_data.getString("page");
								String total=json_data.getString("total");
								// A total that is not an integer throws NumberFormatException,
								// which jumps to the outer catch, so no items are added and
								// isLoading stays set.
								totalElement=Integer.parseInt(total);
							} catch (JSONException e) {
								Log.d(TAG+"getSelfieItem",e.getMessage());
							}
							PageActivity.this.updateSelfie(result);
							isLoading=false;
						}
				}else{
					session.logoutUser();
				}
			} catch (Exception e) {
				Log.d(TAG+"PageSelfie",result+" "+e.getMessage());
			}
			// isLoading is still true only when a scroll-triggered request added no items: an
			// unparsable reply, a false session or success flag, or a non-integer total. For
			// example, a failed page 3 moves currentPage back to 2.
			if(isLoading){
				// the page did not come: the next scroll asks for it again
				isLoading=false;
				currentPage=currentPage-1;
			}
			progressDialog.dismiss();
		}// onPostExecute(String result)

		@Override
		protected String doInBackground(final String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("id", params[3]));
				nameValuePairs.add(new BasicNameValuePair("page", params[4]));
				// rp is the page size; the scroll listener's currentPage*10 check assumes the 10
				// sent here, so changing one needs the other.
				nameValuePairs.add(new BasicNameValuePair("rp", params[5]));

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
		}// protected String doInBackground(String... params)
	}//private class PageSelfie extends AsyncTask<String, String, String>
	
	
	
	/**
	 * Asks whether the client code belongs to the logged-in user and, when the reply's check flag
	 * is true, makes the title and the banner clickable.
	 */
	private class CheckPageUser extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null;
		
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if(json_data.getBoolean("session")){
						if(json_data.getBoolean("success")){
							try {
								boolean isMyCode=json_data.getBoolean("check");
								// When check is false nothing is attached, so the page stays
								// read-only; every error in this handler is swallowed without
								// logging.
								if(isMyCode){
									//abilita operazioni
									LinearLayout linearLayoutPageTitle=(LinearLayout)findViewById(R.id.linearLayoutPageTitle);
									linearLayoutPageTitle.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											TextView pageTitle=(TextView)findViewById(R.id.pageTitle);
											EditText pageTitleEdit=(EditText)findViewById(R.id.pageTitleEdit);
											// A tap in display mode stores the current text in
											// prevEditPageTitle for rollback and shows the save
											// item; a tap in edit mode returns to display without
											// saving and leaves the save item as it was.
											if(pageTitle.getVisibility()==View.VISIBLE){
												pageTitle.setVisibility(View.GONE);
												prevEditPageTitle=pageTitle.getText().toString();
												pageTitleEdit.setText(pageTitle.getText());
												pageTitleEdit.setVisibility(View.VISIBLE);
												menu.findItem(R.id.menu_save_pageTitle).setVisible(true);
											}else{
												pageTitle.setVisibility(View.VISIBLE);
												pageTitleEdit.setVisibility(View.GONE);
											}
										}
									});
									
									LinearLayout linearLayoutBannerPageImg=(LinearLayout)findViewById(R.id.linearLayoutBannerPageImg);
									linearLayoutBannerPageImg.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											// A banner click only shows a toast.
											Toast.makeText(getBaseContext(), "pageImg.setOnClickListener was clicked!", Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e) {
							}
						}
				}else{
					session.logoutUser();
				}
			} catch (Exception e) {
			}
		}// onPostExecute(String result)

		@Override
		protected String doInBackground(final String... params) {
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
		}// protected String doInBackground(String... params)
	}// private class CheckPageUser extends AsyncTask<String, String, String>
	
	
	/**
	 * Sends a new page title with params URL, session id, operation and title text, then keeps or
	 * reverts the label according to the reply.
	 */
	private class EditPageTitle extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null;
		/**
		 * The views are looked up when the task is constructed, which happens on the UI thread in
		 * onOptionsItemSelected.
		 */
		TextView pageTitle=(TextView)findViewById(R.id.pageTitle);
		EditText pageTitleEdit=(EditText)findViewById(R.id.pageTitleEdit);
		
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				Log.d(TAG+"EditPageTitle",result);
				if(json_data.getBoolean("session")){
						if(json_data.getBoolean("success")){
								// On success the label takes the edit field's current text; every
								// other outcome, including a reply that is not JSON, restores
								// prevEditPageTitle.
								pageTitle.setText(pageTitleEdit.getText());
						}else{
							pageTitle.setText(prevEditPageTitle);
						}
				}else{
					pageTitle.setText(prevEditPageTitle);
				}
			} catch (Exception e) {
				pageTitle.setText(prevEditPageTitle);
			}
		}// onPostExecute(String result)

		@Override
		protected String doInBackground(final String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("m", params[3]));
				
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
		}// protected String doInBackground(String... params)
	}// private class EditPageTitle extends AsyncTask<String, String, String>
	
	/**
	 * Merges a PageSelfie reply into the list through SelfieBean.getSelfieItem, titles the
	 * activity with the first item's client name and refreshes the adapter. Errors are only
	 * logged, and PageSelfie clears isLoading after this call either way, so a failed merge does
	 * not roll back currentPage.
	 */
	private void updateSelfie(String result){
            try {
            	selfieItem=SelfieBean.getSelfieItem(selfieItem,result);
            	if(selfieItem.size()>0){
            		this.setTitle(selfieItem.get(0).getNomeCliente());
            	}
				arrayAdapter.notifyDataSetChanged();
				isLoading=false;
			} catch (Exception e) {
				Log.d(TAG+"updateSelfie",e.getMessage());
			}
	}
	
	
	/**
	 * Shows the banner from the cache folder when a file for this image id is there; otherwise it
	 * downloads the image, showing a placeholder first and saving the result for the next call.
	 */
	private void getImage(ImageView ivPreview,String urlImage){
		buildDirImage();
		Bitmap localBitmap=AlexoTools.findFile(urlImage,dirImagePath+"page");
		if(localBitmap==null){
			new LoadImagefromUrl(ivPreview,urlImage).execute();
		}else{
			ivPreview.setImageBitmap(localBitmap);
		}
	}//private void getImage(ImageView ivPreview,String urlImage)
	
	/**
	 * Creates the page image folder under the cache directory on first use; the result of mkdirs
	 * is not checked.
	 */
	private void buildDirImage(){
		String dirPath=this.dirImagePath+"page";
		File projDir=new File(dirPath);
		if(!projDir.exists()){
			projDir.mkdirs();
		}
	}//private void buildDirImage()
	
	/**
	 * Downloads one banner image sized to the banner layout, caches it under its image id and
	 * shows it in the given view.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object,Void,Bitmap> {
		ImageView ivPreview=null;
		String urlImage;

	    public LoadImagefromUrl(ImageView ivPreview,String urlImage){
	    	this.ivPreview=ivPreview;
	    	this.urlImage=urlImage;
	    	// The constructor runs on the caller's thread, here the UI thread, so the loading
	    	// placeholder appears before the download starts.
	    	Drawable drawableCaricamento = getResources().getDrawable(R.drawable.loading);
			Bitmap bitmapCaricamento = ((BitmapDrawable) drawableCaricamento).getBitmap();
			
			ivPreview.setImageBitmap(bitmapCaricamento);
	    }
	    
	    @Override
	    protected Bitmap doInBackground(Object... args) {
	        Bitmap ricevutoBitmap=null;
	        try {
	        	SessionManager session=SessionManager.getInstance();
	        	String sessionCurrent=session.getSessionId();
	        	
	        	LinearLayout linearLayoutBannerPageImg=(LinearLayout)findViewById(R.id.linearLayoutBannerPageImg);
	        	int w=linearLayoutBannerPageImg.getWidth();
	        	linearLayoutBannerPageImg.getHeight();
	        	// The width is sent as both w and h, which asks for a square image; a layout that
	        	// has not been measured yet gives 0.
	        	String url="https://www.photoapp.example/sImg.php?op=get&id="+urlImage+"&w="+w+"&h="+w+"&session_id="+sessionCurrent;
	        	ricevutoBitmap= AlexoTools.loadBitmap(url);
	        	// A failed download or an empty image id falls back to the logo, which is not
	        	// cached; only real downloads are saved.
	        	if((ricevutoBitmap==null)|| (urlImage.equalsIgnoreCase(""))){
	        		//errore
	        		Drawable drawableImageNONCaricata = getResources().getDrawable(R.drawable.logo);
	    			ricevutoBitmap = ((BitmapDrawable) drawableImageNONCaricata).getBitmap();
	        	}else{
	        		AlexoTools.saveFile(ricevutoBitmap,urlImage,dirImagePath+"page");
	        	}
	        } catch (Exception e) {
	        }
	        // Any exception is swallowed, and the bitmap may then be null; onPostExecute passes it
	        // on, which clears the view.
	        return ricevutoBitmap;
	    }

		@Override
	    protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
	    	ivPreview.setImageBitmap(result);
	    }
	}//private class LoadImagefromUrl extends AsyncTask<Object,Void,Bitmap>
	
}
