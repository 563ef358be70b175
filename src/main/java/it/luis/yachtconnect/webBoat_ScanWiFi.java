/*
 * Lists the wireless networks that a router's web interface finds in a scan, and joins the one the
 * user picks. Every request is form-encoded HTTP carrying the session token in the path and the
 * cookie from the launching intent. Networks fetches the scan page, and HtmlCleaner turns each
 * form into a row through addItem. A tapped row goes through showConfirmWiFiAlert to SendChoice,
 * which either rescans (GET) or posts the chosen form and collects its hidden join fields into
 * wf_param. A key prompt (alertPassword) or a direct start leads to Connect, then ApplyConnection
 * posts the save action and finishes with "wifi"="yes". The tasks share listArray, wf_param, pd
 * and ip, and all HTML parsing runs in onPostExecute on the UI thread.
 */
package it.luis.yachtconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * Activity state below is changed only from the UI thread, by dialog callbacks, the list click
 * listener and the onPostExecute steps of the AsyncTasks.
 */
public class webBoat_ScanWiFi extends ActionBarActivity {
	
	/**
	 * One progress dialog handle shared by every task: showLoadingAlert replaces it and
	 * hideLoadingAlert dismisses whichever dialog it currently points at.
	 */
	private ProgressDialog pd;
	private Context mContext;
	private ListView listView;
	/**
	 * Backed directly by listArray, so edits to listArray only appear after notifyDataSetChanged
	 * or setAdapter.
	 */
	private ListAdapter adapter;
	/**
	 * Sent as the Cookie header on every request; token is inserted after ";stok=" in each request
	 * path.
	 */
	private String cookie;
	private String token;
	
	/**
	 * When true, every exit reports a "wifi" extra through setResult with code 10083, the skip
	 * menu is shown and the header shows an extra hint line.
	 */
	private boolean wizard = false;
	private boolean isLTE = false;
	/**
	 * Replaced in onCreate by Global.getIPWifiConnected; every request URL is built from this
	 * host.
	 */
	private String ip = "192.168.1.1";
	/**
	 * Holds the last key typed in the password dialog, which is also the value saved for that
	 * SSID.
	 */
	private String WPA_PASSWORD = "";
		
	private Toolbar toolbar;
	
	/**
	 * One map per row with keys lock, titolo, img, method, post and level; ListView row n shows
	 * element n-1 because the header takes position 0.
	 */
	private ArrayList<HashMap<String, Object>> listArray = new ArrayList<HashMap<String, Object>>();
	/**
	 * Field lists collected by SendChoice from the join page; Connect posts only element 0, and
	 * both cancel paths clear the list so the next choice starts at index 0 again.
	 */
	private ArrayList<List<NameValuePair>> wf_param = new ArrayList<List<NameValuePair>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.setLocale(this);
		// permitAll stops StrictMode from reporting any violation on the main thread, which is
		// where responses are read and parsed inside the onPostExecute steps.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.webboat_scan);
		
		mContext = getApplicationContext();
        // Overrides the default address before any task is created, so all requests go to this
        // host.
        ip = Global.getIPWifiConnected(mContext, true);
		
		Intent thisIntent = getIntent();
		cookie = thisIntent.getStringExtra("cookie");
		token = thisIntent.getStringExtra("token");
		wizard = thisIntent.getBooleanExtra("wizard", false);
		isLTE = thisIntent.getBooleanExtra("wizard", isLTE);
		
		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // The toolbar arrow behaves like Back: in wizard mode it returns "wifi"="no" before
        // finishing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Reuses the launch intent as the result intent, so the launch extras travel back
        		// along with "wifi".
        		Intent results = getIntent();
        		if(wizard){
        			results.putExtra("wifi", "no");
        			setResult(10083, results);
        		}
        		finish();
            }
        });
	
		getSupportActionBar().setHomeButtonEnabled( true );
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// ListAdapter.getView reads titolo, img and lock itself, so this key-to-view mapping is
		// not what draws the rows.
		String[] from = {"lock", "titolo", "img", "method", "post", "level"};	
        
		// Started before the adapter exists; its onPostExecute is posted to the main thread and
		// cannot run until onCreate returns, so adapter and listView are set by then.
		Networks n = new Networks("/admin/network/wireless_join?device=radio0",token);
		n.execute(0);
		
		adapter = new ListAdapter(mContext, 
                listArray,
                R.layout.webboat_scan_item, 
                from,
                new int[] {R.id.wifi_lock, R.id.wifi_name, R.id.wifi_indicator, 0, 0, 0});
		
		listView = (ListView) findViewById(R.id.listView1);
		listView.setKeepScreenOn(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        
            	try{    
            		
        			// Position 0 is the header, so list data is always read at position-1.
        			if (position > 0) {
        				// With 3 rows, positions 1 and 2 open the confirmation for indices 0 and
        				// 1, while position 3, the last row, skips confirmation.
        				if (position < listArray.size()){
        					showConfirmWiFiAlert(position-1);
        				} else {
            				// The last row is sent straight away with its own stored method and an
            				// empty ssid; a GET method makes SendChoice rescan.
            				SendChoice s = new SendChoice("/admin/network/wireless_join", token, (List<NameValuePair>) listArray.get(position-1).get("post"), listArray.get(position-1).get("method").toString(), "");
            				s.execute(0);
        				}
        			} else if (position == 0 && wizard){
                		Intent results = getIntent();
                		results.putExtra("wifi", "no");
                		setResult(10083, results);
                		finish(); 	
        			}
        			
         
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            	
            }
        });
		
		// Reuses a header layout whose flag icon is hidden, leaving only the text as the list
		// title.
		View header = View.inflate(mContext, R.layout.webboat_panel3g_header, null);
		
		ImageView flag = (ImageView) header.findViewById(R.id.country_icon);
		TextView countryName = (TextView) header.findViewById(R.id.country_name);
		
		flag.setVisibility(View.GONE);
		
		if (!wizard)
			countryName.setText(getString(R.string.wbb_scan_wifi));
		else 
			countryName.setText(getString(R.string.wbb_scan_wifi)+"\n"+getString(R.string.wbb_scan_jump));
		
		// Added here, before Networks calls setAdapter in its onPostExecute; older ListView
		// versions reject addHeaderView once an adapter is set.
		listView.addHeaderView(header);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The skip action exists only in wizard mode; returning true shows the menu, which is
		// empty otherwise.
		if (wizard) getMenuInflater().inflate(R.menu.skip, menu);
		return true;
	}

	
	//////////////////////////////////////////
    /*
	 * Aggiunge elenco
	 */
	public void addItem(boolean lock, String bssid, String title, int icon, String method, List<NameValuePair> params, int level) {

		// Lower-cased for comparison with the current BSSID; getCurrentBssid returns null when
		// Wi-Fi is not connected, and then no row is filtered by BSSID.
		String s = bssid.toLowerCase();
		String currentBSSID = getCurrentBssid(mContext);
		
		// Drops a fixed set of device network names, empty names and the access point the phone is
		// on now. Filtered forms add no row, so listArray can end up shorter than the number of
		// parsed forms.
		if ( !title.equals("Teltonika") && 
			 !title.equals("Glomex-WeBBoat") &&
			 !title.equals("Glomex-WeBBoat-4G") &&
			 !title.equals("Glomex_WeBBoat") &&
			 !title.equals("Glomex_WeBBoat_4G") &&
			 !title.equals("")               && 
			 !s.equals(currentBSSID) ) {				// aggiunge solo le connessioni di cui si conosce il nome

			// The value types must match what ListAdapter.getView casts: Boolean lock, String
			// titolo and Integer img.
			HashMap<String, Object> singleItem = new HashMap<String, Object>(); 
			singleItem.put("lock", lock);
			singleItem.put("titolo", title);	
			singleItem.put("img", icon);
			singleItem.put("method", method);
			singleItem.put("post", params);
			singleItem.put("level", level);
			listArray.add(singleItem);
			
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
            // Home reports "no" only in wizard mode, while skip always reports "no"; both finish
            // the activity.
            switch ( item.getItemId() )
            {
                    case android.R.id.home:
                    		Intent results = getIntent();
                    		if(wizard){
                    			results.putExtra("wifi", "no");
                    			setResult(10083, results);
                    		}
                    		finish();
                    	    break;
                    case R.id.action_skip:
                    		Intent skipResults = getIntent();
                    		skipResults.putExtra("wifi", "no");
                    		setResult(10083, skipResults);
                    		finish();
                    	    break;
            }

            // Returns true for every item, including ids that are not handled.
            return true;
    }

	/*
	 * Tasto Back
	 */
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed, which finishes the activity and sends
		// the result.
		Intent results = getIntent();
		if(wizard){
			results.putExtra("wifi", "no");
			setResult(10083, results);
		}
        super.onBackPressed();
		finish();  
	}
	
    
	/*
	 * Analizza richieste
	 */
	protected String parseResponse(HttpResponse response) {
		
		// Joins the body line by line without line breaks, so "OK\n" becomes "OK"; any exception
		// before the join leaves the result at "".
		BufferedReader in;
		String result = "";

		try {
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder str = new StringBuilder();
			String line = null;
			while((line = in.readLine()) != null){
			 str.append(line);
			}
			in.close();
			result = str.toString();
		} 
		catch (Exception e){}
		
		return result;
	}	
	
	/*
	 * Inserisci password
	 */

	@SuppressLint("InlinedApi")
	private void alertPassword(final String ssid){
		// Pre-fills the field with the key saved earlier for this SSID, when one exists.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final View v = getLayoutInflater().inflate(R.layout.webboat_alert_password, null);
		String prevPassword = readPassword(ssid);

        if(!prevPassword.equals("")){
	        EditText inputPassword = (EditText) v.findViewById(R.id.wifi_password);
			inputPassword.setText(prevPassword);
        }
        
		alertDialogBuilder.setTitle(getResources().getString(R.string.wb_alert_password_title))
            .setView(v)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.wb_alert_ok),new DialogInterface.OnClickListener() {
			// OK handler: the dialog is not cancelable, so only this button or Cancel closes it.
			public void onClick(DialogInterface dialog,int id) {
				hideSoftKeyboard();
				EditText pass = (EditText) v.findViewById(R.id.wifi_password);
				WPA_PASSWORD = pass.getText().toString();
				
				// Connect posts wf_param.get(0), so the key must go into that list; index 1
				// follows the leading cbi.submit=1 pair. Example: [cbi.submit=1, a, b] becomes
				// [cbi.submit=1, cbid.network.1.key=pw, a, b].
				List<NameValuePair> nameValuePairs = wf_param.get(0);
				nameValuePairs.add(1, new BasicNameValuePair("cbid.network.1.key", WPA_PASSWORD));
				// Inserts the same list object again at index 0, so indices 0 and 1 refer to one
				// list and Connect still reads the list that holds the key.
				wf_param.add(0, nameValuePairs);
				
				// Saved before connecting, so the next prompt for this SSID is pre-filled whether
				// or not the join succeeds.
				savePassword(ssid, WPA_PASSWORD);
				
				try{
					showLoadingAlert();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// The loading dialog is shown first, and Connect or ApplyConnection dismisses it
				// when the join ends.
				Connect c = new Connect("/admin/network/wireless_join", token);
				c.execute(0);
				hideSoftKeyboard(v);
            }
          })
        ;
		// Cancel restarts the scan, because SendChoice emptied listArray, and clears wf_param so
		// stale fields are never posted.
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.wb_alert_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				adapter.notifyDataSetChanged();
				listView.invalidate();
				
				Networks n = new Networks("/admin/network/wireless_join?device=radio0",token);
				n.execute(0);
				listView.setAdapter(adapter);
				
				wf_param.clear();
				dialog.cancel();
			}
		  });
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();

	}

	
	/*
	 * Imposta segnale Wi-Fi
	 */
    public int setSignalQuality(int quality) {

            // Maps a scan level to an icon. For example 80 gives signal_4, 60 gives signal_3, 26
            // gives signal_2, 25 gives signal_1, and 0 or less gives signal_0.
            int resId;

            if (quality > 75) {
                    resId = R.drawable.ic_network_signal_4;
            } else if (quality > 50) {
                            resId = R.drawable.ic_network_signal_3;
            } else if (quality > 25) {
                            resId = R.drawable.ic_network_signal_2;
            } else if (quality > 0) {
                            resId = R.drawable.ic_network_signal_1;
            } else {
                            resId = R.drawable.ic_network_signal_0;
            }

            return resId;
    }
    
	/*
	 * Mostra ProgressDialog
	 */
	public ProgressDialog showLoadingAlert(){
		// Replaces pd without dismissing any dialog already shown; if show throws, the previous
		// handle (possibly null) is returned.
		try{
			pd = ProgressDialog.show(this, "", getResources().getString(R.string.wb_loading_text));
			pd.setCancelable(true);
		} catch(Exception e){
			e.printStackTrace();
		}
		return pd;
	}
	
	/*
	 * Nasconde ProgressDialog
	 */
	public void hideLoadingAlert(){
		// Dismisses only the dialog pd points at now; a null pd or a detached window ends up in
		// the printed exception.
		try{
			pd.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    /*
	 * Nasconde tastiera
	 */
	public void hideSoftKeyboard() {	  
	    // Uses the decor view's window token, so it hides the keyboard for the activity window and
	    // not for a dialog window.
	    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/*
	 * Avvisi
	 */
	public void launchToast(String msg){
		
		try{
			
			// Uses the application context, so the toast does not depend on the activity still
			// being in front.
			Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				
		} catch (Exception e) {
			e.printStackTrace();
		}
        	
	}
	
	/*
	 * Verifica il bssid della connessione wifi
	 */
	public static String getCurrentBssid(Context context) {
	    // Returns the BSSID only when the Wi-Fi network info reports connected and the BSSID is
	    // non-empty; otherwise returns null.
	    ConnectivityManager connManager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connManager
	            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (networkInfo.isConnected()) {
	        final WifiManager wifiManager = (WifiManager) context
	                .getSystemService(Context.WIFI_SERVICE);
	        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
	        if (connectionInfo != null && !connectionInfo.getBSSID().isEmpty()) {
	            return connectionInfo.getBSSID();
	        }
	    }
	    return null;
	}

	/*
	 * Salva passowrd per SSID
	 */
	public void savePassword(String ssid, String password){
		// Each SSID has its own preference key: the prefix plus the SSID.
		saveString("gpw_"+ssid, password);
	}
	
	/*
	 * Leggi password per SSID
	 */
	public String readPassword(String ssid){
		// Returns "" when nothing has been saved, because readStringData defaults to "".
		return readStringData("gpw_"+ssid);
	}
	
    /*
	 * Messaggi popup
	 */
	@SuppressLint("InlinedApi")
	public void showConfirmWiFiAlert(final int position) {
		// position here is already a listArray index; the click handler subtracted the header.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.wb_alert_confirm_title))
			.setMessage(String.format(getResources().getString(R.string.wb_alert_confirm_wifi_connect_body),listArray.get(position).get("titolo").toString()))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.wb_alert_confirm_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Confirm sends the row's stored form with its method and passes the title as
				// ssid, which is used later to look up and save the key.
				SendChoice s = new SendChoice("/admin/network/wireless_join", token, (List<NameValuePair>) listArray.get(position).get("post"), listArray.get(position).get("method").toString(), listArray.get(position).get("titolo").toString());
				s.execute(0);
		}
	  })
	  .setNegativeButton(getResources().getString(R.string.wb_alert_confirm_cancel),new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			// Clears wf_param so a later choice does not post fields left from an earlier attempt.
			wf_param.clear();
			dialog.cancel();
		}
	  });
				
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	/*
	 * Method lettura locale
	 */
	private String readStringData(String name) {
		// Private preference file named by R.string.pkey; missing keys read as "".
		SharedPreferences pref = getSharedPreferences(getString(R.string.pkey), Context.MODE_PRIVATE); 
	    return pref.getString(name, "");
	}
	
	/*
	 * Method scrittura locale
	 */
	private void saveString(String name, String value) {
		SharedPreferences pref = getSharedPreferences(getString(R.string.pkey), Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(name, value);
		// apply writes in the background, so the value is visible to readStringData at once even
		// before it reaches disk.
		editor.apply();
	}
	
	/*
	 * Nasconde tastiera della vista indicata
	 */
	public void hideSoftKeyboard(View root) {
		InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(root.getApplicationWindowToken(), 0);
	}
	
    
    ////////////// INIZIO METODO CONNETI E METODI ASYNC /////////////////
	/*
	 * Asynch send request
	 */
    private class SendChoice extends AsyncTask<Integer, Integer, Boolean> {	
    	String pr;
    	/**
    	 * The response stream stays open from doInBackground until onPostExecute, where
    	 * HtmlCleaner reads it on the UI thread.
    	 */
    	InputStream pr2;
    	String url = "";
    	String token = "";
    	String method = "POST";
    	String ssid = "";
    	/**
    	 * Set when a hidden field shows the network needs a key; it decides between prompting and
    	 * connecting at once.
    	 */
    	boolean hasPassword = false;
    	/**
    	 * doInBackground always returns null, so this flag alone carries the outcome; it is set
    	 * only when the request completes without an exception.
    	 */
    	boolean success = false;
    	int position = 0;
    	List<NameValuePair> param = null;

        public SendChoice(String u, String t, List<NameValuePair> p, String m, String title) {
        	url = u;
        	token = t;
        	param = p;
        	method = m;
        	ssid = title;
        	System.out.println("URL: "+url);
        } 
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Empties the list before the request, so the screen is blank while loading and a
            // rescan never adds rows to old ones.
            listArray.clear();
            adapter.notifyDataSetChanged();
            showLoadingAlert();
            // GET means a rescan, so the dialog shows the search message instead of the plain
            // loading text.
            if (method.equals("GET")) pd.setMessage(getResources().getString(R.string.wb_alert_search_wifi));
        }
 
        @Override
        protected Boolean doInBackground(Integer... params) {

    	    // 30-second connect and read timeouts; a timeout raises IOException, which leaves
    	    // success false.
    	    HttpParams myParams = new BasicHttpParams();
    	    HttpConnectionParams.setConnectionTimeout(myParams, 30000);
    	    HttpConnectionParams.setSoTimeout(myParams, 30000);
        	
        	HttpClient httpclient = new DefaultHttpClient(myParams);
            
        	if (method.equals("POST")){
            	// The token is inserted as the ";stok=" path segment before the page path.
            	HttpPost httppost = new HttpPost("http://" + ip + "/cgi-bin/luci/;stok=" + token + url);
                List<NameValuePair> nameValuePairs = param;
                
                System.out.println("------ POST ----------");
                System.out.println(nameValuePairs.toString());
                
                try {
					// If encoding fails, the error is printed and the request still goes out
					// without a body.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
                httppost.setHeader("Cookie", cookie);
                
                try {
					HttpResponse response = httpclient.execute(httppost);    				
					pr2 = response.getEntity().getContent();
					success = true;
                } catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} else {
        		// The GET path appends the radio query itself, because the url passed in carries
        		// no query.
        		HttpGet httpget = new HttpGet("http://" + ip + "/cgi-bin/luci/;stok=" + token + url+"?device=radio0");                
                httpget.setHeader("Cookie", cookie);
                
                try {
					HttpResponse response = httpclient.execute(httpget);    				
					pr2 = response.getEntity().getContent();
					success = true;
                } catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	
            return null;
    	}
    	
    	@Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
            	if (success){
            	   	
            		if (method.equals("GET")){

                		listArray.clear();
                		// Scan page parsing, the same as in Networks: every form in the main
                		// content becomes a row, paired by index with a small element that holds
                		// its signal text.
                		String strength = "//div[@id='maincontent']//small";
                		String expression = "//div[@id='maincontent']//form";
                		HtmlCleaner cleaner = new HtmlCleaner();
                		TagNode node;
                		try {
                			node = cleaner.clean(pr2);
                			Object[] nodes = node.evaluateXPath(expression);
                			Object[] small = node.evaluateXPath(strength);
                			if (nodes.length > 0) {
                				for (int i = 0; i < nodes.length; i++) {
                					TagNode nodo = (TagNode) nodes[i];
                					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                					// Defaults kept for a form with no "join" input; such a form
                					// becomes an unlocked GET row.
                					String networkName = "Repeat Scan";
                					String networkBSSID = "00:00:00:00:00:00";
                					int networkSign = R.drawable.ic_network_signal_0;
                					int level = 0;
                                	List<TagNode> n = nodo.getChildTagList();
                                	
                                	String _wep = "0";
                                	String _wpa = "0";
                                	                                	
                                	for(TagNode tn : n){
                                		String name = tn.getAttributeByName("name");
                                		String value = tn.getAttributeByName("value");

                                		// Every named child is added, so posting the row's pairs
                                		// resubmits that form with all its fields.
                                		if (name != null) {
                                		try{
                             
                                			nameValuePairs.add(new BasicNameValuePair(name, value));

                                			if (name.equals("join")) {
                                				networkName = value;
                                				networkSign = R.drawable.ic_network_signal_2;
                                			try{
                        					
                                				// Pairs form i with small element i; if there are
                                				// fewer small elements, the index exception is
                                				// caught and the signal stays at signal_2 with level
                                				// 0.
                                				TagNode s = (TagNode) small[i];
                                				
	                                			// Drops the last character and parses the rest; for
	                                			// example "67%" gives 67 and then signal_3.
	                                			String sm = s.getText().toString().substring( 0, s.getText().toString().length() - 1 );	                                			
	                                			level = Integer.parseInt(sm);
	                                			networkSign = setSignalQuality(level);
	                                			
	                        				} catch (Exception e3) {
	                        					e3.printStackTrace();
	                        				}

                                			}
                                			if (name.equals("wep")) _wep = value;
                                			if (name.equals("wpa_version")) _wpa = value;
                                			if (name.equals("bssid")) networkBSSID = value;
                            
                                		}catch(NullPointerException e){
                                		}
                                		}
                                		
                                	}
                                	
                                	// No "join" gives a GET rescan row; wpa_version and wep both
                                	// "0" give an open row; anything else gives a locked row.
                                	if (networkName.equals("Repeat Scan")){
                                		addItem(false, "", networkName, 0, "GET", nameValuePairs, -100);
                                	} else if ( _wpa.equals("0") && _wep.equals("0") ) {
                                		addItem(false, networkBSSID, networkName, networkSign, "POST", nameValuePairs, level);
                                	} else {
                                		addItem(true, networkBSSID, networkName, networkSign, "POST", nameValuePairs, level);
                                	}
                        		}
                			}
                			
                			// Rebinding and dismissing happen only after a successful parse; an IO
                			// or XPath exception leaves the loading dialog shown.
                			adapter.notifyDataSetChanged();
                			listView.invalidate();
                			listView.setAdapter(adapter);
	                		hideLoadingAlert();
                		} catch (IOException e1) {
	                		e1.printStackTrace();
	                	} catch (XPatherException e) {
	                		e.printStackTrace();
	                	}
            			
            		} else {
	            		// On the join page only the third div of each form is read; its hidden
	            		// inputs are the fields to submit.
	            		String expression = "//div[@id='maincontent']//form/div[3]";
		                HtmlCleaner cleaner = new HtmlCleaner();						
		                TagNode node;
						try {
							node = cleaner.clean(pr2);
							Object[] nodes = node.evaluateXPath(expression);
							if (nodes.length > 0) {
								for (Object ns : nodes) {
			                    	TagNode nodo = (TagNode) ns;
			                		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			                		// Every list starts with cbi.submit=1, which is why
			                		// alertPassword inserts the key at index 1.
			                		nameValuePairs.add(new BasicNameValuePair("cbi.submit", "1"));
			                		List<TagNode> n = nodo.getChildTagList();
			                    	
			                		for(TagNode tn : n){
			                			String name = tn.getAttributeByName("name");
			                			String value = tn.getAttributeByName("value");
			                			String type = tn.getAttributeByName("type");
			                			
			                			try{
			            				
				    	            		// Only hidden inputs are kept; a child with no type,
				    	            		// name or value throws a NullPointerException that is
				    	            		// caught, skipping that child.
				    	            		if (type.equals("hidden")){	

				    	            			// A wpa_suites field, or wep equal to "1", marks the
				    	            			// network as needing a key. The dialog opens now,
				    	            			// but its OK runs in a later UI event, after this
				    	            			// list has been added to wf_param.
				    	            			if ( name.equals("wpa_suites") || (name.equals("wep") && value.equals("1")) ){
				    	            				hasPassword = true;
					    	            			nameValuePairs.add(new BasicNameValuePair(name, value));	
					    	            			// Mostra popup per inserimento password
					    	                		alertPassword(ssid);
				    	            			} else {
				    	            				nameValuePairs.add(new BasicNameValuePair(name, value));
				    	            			}
			    	                		}
			                			
			    		        	}catch(NullPointerException e){
			    		        	}

				                		
			                		
			                		
			        	            }
			                		
			                		// One list per matched div; Connect uses only the first.
			                		wf_param.add(nameValuePairs);
			                		System.out.println("-------- parametres --------");
			                		System.out.println(wf_param);
		                		}	
							}
						} catch (IOException e1) {
	                		e1.printStackTrace();
	                	} catch (XPatherException e) {
	                		e.printStackTrace();
	                	}
						
						// Open networks connect at once and keep the loading dialog; otherwise the
						// dialog is dismissed so the password prompt can be used.
						if (!hasPassword){
							Connect c = new Connect("/admin/network/wireless_join", token);
							c.execute(0);
						} else {
							hideLoadingAlert();
						}
            		}                	
            	} else {
            		// Request failed: a toast is shown and the now empty list stays until another
            		// scan.
            		launchToast(getResources().getString(R.string.read_error));
            		hideLoadingAlert();
            	}
            }
		}
    }
        
    private class Networks extends AsyncTask<Integer, Integer, Boolean> {	
    	/**
    	 * Response stream read later in onPostExecute on the UI thread.
    	 */
    	InputStream pr;
    	String url = "";
    	String token = "";
    	boolean success = false;
    	
        public Networks(String u, String t) {
        	url = u;
        	token = t;
        	System.out.println("URL: "+url);
        } 
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingAlert();
            pd.setMessage(getResources().getString(R.string.wb_alert_search_wifi));
        }
 
        @Override
        protected Boolean doInBackground(Integer... params) {

    	    HttpParams myParams = new BasicHttpParams();
    	    HttpConnectionParams.setConnectionTimeout(myParams, 30000);
    	    HttpConnectionParams.setSoTimeout(myParams, 30000);
        	
        	HttpClient httpclient = new DefaultHttpClient(myParams);
            
        	// Posts the scan page with no body; the cookie and token identify the session.
        	HttpPost httppost = new HttpPost("http://" + ip + "/cgi-bin/luci/;stok=" + token + url);                
        	
        	httppost.setHeader("Cookie", cookie);
            
            try {
					HttpResponse response = httpclient.execute(httppost);  					
				pr = response.getEntity().getContent();
				
				success = true;
                
            } catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        	
            return null;
    	}
    	
    	@Override
	    protected void onPostExecute(Boolean result) { 
    		if (!isCancelled()) {
    			if (success){

	        		String strength = "//div[@id='maincontent']//small";
	        		String expression = "//div[@id='maincontent']//form";
	        		HtmlCleaner cleaner = new HtmlCleaner();
	        		TagNode node;
	        		try {
	        			node = cleaner.clean(pr);

	        			Object[] small = node.evaluateXPath(strength);
	        			Object[] nodes = node.evaluateXPath(expression);
	        			if (nodes.length > 0) {
	                		for (int i = 0; i < nodes.length; i++) {
		                    	TagNode nodo = (TagNode) nodes[i];
		                		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		                		String networkName = "Repeat Scan";
		                		String networkBSSID = "00:00:00:00:00:00";
		                		int networkSign = R.drawable.ic_network_signal_0;
		                		int level = 0;
		                    	List<TagNode> n = nodo.getChildTagList();
		                    	
		                    	String _wep = "0";
		                    	String _wpa = "0";
		                    	
		                    	for(TagNode tn : n){
		                    		String name = tn.getAttributeByName("name");
		                    		String value = tn.getAttributeByName("value");
		                    		
		                    		
		                    		try{
		                    	    	// A child with no name attribute throws a
		                    	    	// NullPointerException here, which is caught and printed
		                    	    	// below, so that child is skipped.
		                    	    	if (!name.equals("null")){
			                    			
			                    			nameValuePairs.add(new BasicNameValuePair(name, value));
			                    			
			                    			if (name.equals("join")) {
			                    				networkName = value;
			                    				networkSign = R.drawable.ic_network_signal_2;
			                    				try{
			                    					
			                    				TagNode s = (TagNode) small[i];
			                    				
			                    				
				                    			String sm = s.getText().toString().substring( 0, s.getText().toString().length() - 1 );	                                			
				                    			level = Integer.parseInt(sm);
				                    			
				                    			networkSign = setSignalQuality(level);
				                    			
			                    				} catch (Exception e3) {
			                    					e3.printStackTrace();
			                    				}

			                    			}
			                    			if (name.equals("wep")) _wep = value;
			                    			if (name.equals("wpa_version")) _wpa = value;
			                    			if (name.equals("bssid")) networkBSSID = value;
			                    		}
		                    	    	
		                    		}catch(NullPointerException e){
		                    			e.printStackTrace();
		                    		}
		                    		
		                    	}
		                    	
		                    	if (networkName.equals("Repeat Scan")){
		                    		// Here the rescan row uses the localized label, unlike the
		                    		// literal title in SendChoice.
		                    		addItem(false, "", getResources().getString(R.string.wb_lbl_wifi_repeat_scan), 0, "GET", nameValuePairs, -100);
		                    	} else if ( _wpa.equals("0") && _wep.equals("0") ) {
		                    		addItem(false, networkBSSID, networkName, networkSign, "POST", nameValuePairs, level);
		                    	} else {
		                    		addItem(true, networkBSSID, networkName, networkSign, "POST", nameValuePairs, level);
		                    	}
	                		}
	                	}
	               		
	                	// First binding of the adapter; it comes after the header was added in
	                	// onCreate.
	                	listView.setAdapter(adapter);
	
	        		} catch (IOException e1) {
	            		e1.printStackTrace();
	            	} catch (XPatherException e) {
	            		e.printStackTrace();
	            	} catch (Exception e0) {
	            		e0.printStackTrace();
	            	}
	        			
    			} else {
            		launchToast(getResources().getString(R.string.read_error));
            	}
	        		
	        	// Dismissed on every path that is not cancelled, whether the scan succeeded or
	        	// not.
	        	hideLoadingAlert();      
    		}
    	}
    }
    
    /*
	 * Asynch connect
	 */
    private class Connect extends AsyncTask<Integer, Integer, Boolean> {	
    	InputStream pr2;
    	String url = "";
    	String token = "";
    	boolean success = false;

        public Connect(String u, String t) {
        	url = u;
        	token = t;
        } 
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        @Override
        protected Boolean doInBackground(Integer... params) {

    	    HttpParams myParams = new BasicHttpParams();
    	    HttpConnectionParams.setConnectionTimeout(myParams, 30000);
    	    HttpConnectionParams.setSoTimeout(myParams, 30000);
        	
        	HttpClient httpclient = new DefaultHttpClient(myParams);
            
       		HttpPost httppost = new HttpPost("http://" + ip + "/cgi-bin/luci/;stok=" + token + url);
       		try {
    				// Posts only the first collected list; if wf_param is empty, the index
    				// exception is caught and the request goes out without a body.
    				httppost.setEntity(new UrlEncodedFormEntity(wf_param.get(0)));
			} catch (Exception e1) {
    				e1.printStackTrace();
			}
       		httppost.setHeader("Cookie", cookie);
       		
       		try {
					HttpResponse response = httpclient.execute(httppost);    				
    				pr2 = response.getEntity().getContent();
    				
    				success = true;
                } catch (ClientProtocolException e2) {
    				e2.printStackTrace();
    			} catch (IOException e2){
                	e2.printStackTrace();
                }
     
            return null;
    	}
    	
    	@Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
            	if (success){    
            		
            		// Reads the action of each form on the response page, keeping the last one; it
            		// becomes the target of the apply request.
            		String expression = "//div[@id='maincontent']//form";
    	            String action = "";
    	            HtmlCleaner cleaner = new HtmlCleaner();						
                    TagNode node;
					try {
						node = cleaner.clean(pr2);
						Object[] nodes = node.evaluateXPath(expression);
		                if (nodes.length > 0) {
		                	for (Object ns : nodes) {
		                		TagNode nodo = (TagNode) ns;
			                	action = nodo.getAttributeByName("action");
		            		}
		                }
		                
		                adapter.notifyDataSetChanged();
		                listView.invalidate();
            			listView.setAdapter(adapter);
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (XPatherException e) {
						e.printStackTrace();
					}
            		
	            	// The loading dialog stays open into ApplyConnection; without an action the
	            	// join ends here with the dialog closed.
	            	if (action != null && !action.equals("")) {
	            		ApplyConnection apply = new ApplyConnection(action);
	            		apply.execute(0);
	            	} else {
	            		hideLoadingAlert();
	            	}
            	} else {	
            		hideLoadingAlert();
            	}
            }
		}
    }
    
    /*
	 * Asynch apply Connection
	 */
    private class ApplyConnection extends AsyncTask<Integer, Integer, Boolean> {	
    	String pr = "";
    	String url = "";
    	boolean success = false;

        public ApplyConnection(String u) {
        	url = u;
        } 
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        @Override
        protected Boolean doInBackground(Integer... params) {
 
        	HttpParams myParams = new BasicHttpParams();
    	    HttpConnectionParams.setConnectionTimeout(myParams, 30000);
    	    HttpConnectionParams.setSoTimeout(myParams, 30000);
        	
        	HttpClient httpclient = new DefaultHttpClient(myParams);
            
            // The action is appended straight after the host because it already holds the full
            // path, token included.
            HttpPost httppost = new HttpPost("http://" + ip + url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // A single field, cbi.apply=Save, asks the page to apply the saved settings.
            nameValuePairs.add(new BasicNameValuePair("cbi.apply", "Save"));
            try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
            
            httppost.setHeader("Cookie", cookie);
            
            try {
					HttpResponse response = httpclient.execute(httppost);    				
				// The body is read but not checked; success depends only on the request completing
				// without an exception.
				pr = parseResponse(response);
				success = true;
            } catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            return null;
    	}
    	
    	@Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
            	// On success the join is reported as "wifi"="yes" with code 10083 and the activity
            	// finishes; on failure the user stays on the list with no message.
            	hideLoadingAlert();
            	if (success) {
	    	    Intent results = getIntent();
				results.putExtra("wifi", "yes");
				setResult(10083, results);
				finish();
            	}
            }
		}
    }
    ///////////// FINE ASYNC METODO CONNECT //////////////////
	
	/* 
	 * Asynch WaitForRestart
	 */
    private class WaitForRestart extends AsyncTask<Integer, Integer, Boolean> {
    	String pr = "";
    	String url = "";
    	String token = "";
    
        public WaitForRestart(String u, String t) {
        	url = u;
        	token = t;
        }
        
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        @Override
        protected Boolean doInBackground(Integer... params) {
            
    	    HttpParams myParams = new BasicHttpParams();
    	    HttpConnectionParams.setConnectionTimeout(myParams, 30000);
    	    HttpConnectionParams.setSoTimeout(myParams, 30000);
        	
        	HttpClient httpclient = new DefaultHttpClient(myParams);
            
            // Polls the status path with a GET carrying the same token and cookie.
            HttpGet httpget = new HttpGet("http://" + ip + "/cgi-bin/luci/;stok=" + token + url);
            
            httpget.setHeader("Cookie", cookie);
            
            try {
                            HttpResponse response = httpclient.execute(httpget);                    
                            pr = parseResponse(response);
            } catch (ClientProtocolException e) {
                            e.printStackTrace();
            } catch (IOException e) {
                            e.printStackTrace();
            }
            
            return null;
        }
            
	    @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
	            	// "finish" or an empty body ends polling; parseResponse and request errors
	            	// both give "", so a failed poll also counts as done. Wizard mode reports
	            	// "wifi"="yes" with 10083, otherwise "updated"="ok" with 10081.
	            	if ( pr.equals("finish") || pr.equals("") ){
	            		
	            		hideLoadingAlert();
	            		Intent results = getIntent();
		                if(wizard){
		            		results.putExtra("wifi", "yes");
		            		setResult(10083, results);
		                } else {
		    				results.putExtra("updated", "ok");
		    				setResult(10081,results);
		                }
		                finish(); 
	            		
	            	} else {
	            		
	            		// Any reply other than "OK" switches the dialog to the restart message.
	            		if (!pr.equals("OK")) pd.setMessage(getResources().getString(R.string.wb_loading_restart));
	            		
	            		// A random query value makes each poll URL differ; the next poll starts at
	            		// once, with no delay.
	            		WaitForRestart ck = new WaitForRestart("/servicectl/status?_=0."+Math.random(),token);
	                	ck.execute(0);
	                	
	            	}
            	
            }
        }
    }
    
    ////////////////////// INIZIO CLASSI ARRAYADAPTER  /////////////////////////
    
    public class ListAdapter extends SimpleAdapter {
    	
        /**
         * Header and content type constants; the list header itself is supplied by
         * ListView.addHeaderView, not by this adapter.
         */
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_CONTENT = 1;
       
        public Context mContext;
        public int layout;
        
        public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mContext = context;
			layout = resource;
		}

		public int getItemTypeCount() {
			return 2;
		}
	
		public int getItemType(int position){
			if(position==0){
				return TYPE_HEADER;
			}else{
				return TYPE_CONTENT;
			}
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			
			// position is counted within listArray, since ListView already offsets for the header.
			HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
			// Inflates a new row on every call and ignores convertView, so no visibility change
			// from another row carries over.
			View v = LayoutInflater.from(mContext).inflate(layout, parent, false);
	
			TextView item_t = (TextView) v.findViewById(R.id.wifi_name); // controllo titolo
			ImageView item_ico = (ImageView) v.findViewById(R.id.wifi_indicator); // recupera ico
			ImageView item_lock = (ImageView) v.findViewById(R.id.wifi_lock); // recupera ico
	
			item_t.setText(item.get("titolo").toString());
			
			int resId = (int) item.get("img");
			
			// A zero icon marks the rescan row, whose signal indicator is removed from the layout.
			if ( resId == 0 ) {
				item_ico.setVisibility(View.GONE); 
			} else {
				item_ico.setImageResource(resId);
			}
						
			boolean lock = (boolean) item.get("lock");
			
			// INVISIBLE, not GONE, keeps the lock's space so titles line up across open and locked
			// rows.
			if ( lock == false ) { 
				item_lock.setVisibility(View.INVISIBLE); 
			}

			return v;
		}
    }
}
