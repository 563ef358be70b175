/*
 * Lists the APN country files bundled in the app's assets and lets the user open a provider screen
 * for one of them, or type an APN by hand and send it to the router's web admin interface.
 * onCreate builds the list, and a background task fills its rows from the asset file names and
 * attaches the adapter when done. A manual entry is appended to a local file and posted as a form
 * to the router, using the session cookie and token taken from the launching intent. Outside
 * wizard mode the network services are then restarted and polled until they finish. Result codes
 * from the child screen are relayed back to the caller.
 */
package it.luis.yachtconnect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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

public class webBoat_APNChange extends ActionBarActivity {
	
	/**
	 * Default router address, replaced in onCreate by Global.getIPWifiConnected; it is the host of
	 * every request URL built here.
	 */
	private String 	ip        = "192.168.1.1";
	/**
	 * Session token placed after ";stok=" in every request path and forwarded unchanged to each
	 * webBoat_APN screen started here.
	 */
	private String 	token;
	/**
	 * Sent as the Cookie header on every request and forwarded to child screens.
	 */
	private String 	cookie;
	private String 	place;
	/**
	 * Shared by every task: showLoadingAlert replaces it, hideLoadingAlert dismisses it, and
	 * WaitForRestart changes its message, so it must have been shown first.
	 */
	private ProgressDialog pd;
				    
	private Context mContext;
	private ListView listView;
	private ListAdapter adapter;
	private Toolbar toolbar;
	/**
	 * Also chooses, in SendAPN, between requesting a network restart (false) and returning result
	 * 10082 at once (true).
	 */
	private boolean wizard = false;   //* refers to webboat_set: if true close the page only when you selected APN otherwise right away
	private boolean isLTE  = false;  //* refers to new MAIN: change the APN option if is LTE 
	/**
	 * Holds the country name of the row being built; if the Locale lookup throws, the name from
	 * the previous row is reused.
	 */
	private String currentCountryL = "";

	/**
	 * Backing rows for the adapter, each with "icon", "provider" and "titolo". ListView positions
	 * are one higher than indexes here because of the header.
	 */
	private ArrayList<HashMap<String, Object>> listArray = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Sent as the auth_mode form value; onRadioButtonClicked switches it between pap and chap, and
	 * SendAPN sets it to none when user and password are both blank.
	 */
	private String authentication_type = "pap";  // chap, pap, none
			    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.setLocale(this);
        //* allow network access on the main thread
        
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        System.out.println("*** class - webBoat_APNChange.java");
     
        setContentView(R.layout.webboat_panel3g);

        mContext = getApplicationContext();
        // Every request URL uses this address, so it has to be set before any task runs.
        ip       = Global.getIPWifiConnected(mContext, true);    // get local IP
        
        Intent thisIntent = getIntent(); 
        cookie    = thisIntent.getStringExtra("cookie");
        token     = thisIntent.getStringExtra("token");
        place     = thisIntent.getStringExtra("place");
        
        // Both flags are forwarded unchanged to every webBoat_APN started from this screen.
        wizard     = thisIntent.getBooleanExtra("wizard", false);
        isLTE      = thisIntent.getBooleanExtra("isLTE", false);
  
        toolbar   = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
     
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //* populate array 
        String[] from = new String[]{ "icon", "provider", "titolo" };
        
        // The adapter wraps listArray while the list is still empty; Networks fills the list and
        // attaches the adapter to the ListView only when it finishes.
        adapter = new ListAdapter(mContext,
        		listArray,
                R.layout.webboat_panel3g_item, 
                from, 
                new int[] {R.id.apn_icon, R.id.apn_provider, R.id.apn_name});
     
        listView = (ListView) findViewById(R.id.listView1);
        listView.setKeepScreenOn(true);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				try {
				
					// position 0 is the header view
					if (position>0 && !(listArray.get(position-1).get("provider")).equals("")) {
						
						Intent apnlist = new Intent(mContext, webBoat_APN.class);
						apnlist.putExtra("cookie", cookie);  
						apnlist.putExtra("token", token);
						apnlist.putExtra("wizard", wizard);
						apnlist.putExtra("isLTE", isLTE);
						// The tapped row's country code becomes "place"; the empty provider and
						// prefer extras ask the child for the full list rather than the preferred
						// one.
						apnlist.putExtra("place", listArray.get(position-1).get("provider").toString());
						apnlist.putExtra("provider","");
						apnlist.putExtra("prefer","");  //* prefer
						// Stored so onActivityResult can reopen the preferred list for the same
						// place when the child answers 10083.
						saveString("-glomex-lplace", listArray.get(position-1).get("provider").toString());
						// Request code 10080 is used for every child launch; onActivityResult
						// tests only the result code.
						startActivityForResult(apnlist,10080);
	        			// Outside wizard mode this screen closes as soon as the child starts.
	        			if (!wizard) finish();
					}
				
				} catch( Exception e ) {
					e.printStackTrace();
				}
				
			}
		});
        
        // Shown before the asset scan starts; Networks.onPostExecute hides it.
        showLoadingAlert();
        Networks n = new Networks(); n.execute(0);
        
        // Add Header and Footer to ListView
        View header 	   = View.inflate(mContext, R.layout.webboat_panel3g_header, null);
        View footer 	   = View.inflate(mContext, R.layout.webboat_panel3g_footer, null);
        ImageView flag     = (ImageView)header.findViewById(R.id.country_icon);
        TextView countryName = (TextView)header.findViewById(R.id.country_name);
        // The footer button opens the manual APN dialog.
        Button applyCustomAPN    = (Button)footer.findViewById(R.id.apn_custom_alert); 
        applyCustomAPN.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Code here executes on main thread after user presses button
				alertAPN();
			}
		});

        // The flag is hidden, and the header shows the screen title instead of a country name.
        flag.setVisibility(View.GONE);
        countryName.setText(getResources().getString(R.string.wbb_APN_change));
       
        listView.addHeaderView(header);
        listView.addFooterView(footer);

    }
    
    /*==============================================================================================
	 * ADD ITEM TO LIST
	 ==============================================================================================*/
    public void addItem(String provider){
    	
    	// Example: asset "it.html" arrives as provider "it"; the row gets the display name of
    	// country IT in the default locale as "titolo".
    	HashMap<String, Object> singleItem = new HashMap<String, Object>();
    	// Placeholder only; getView loads the real flag from assets by provider code.
    	singleItem.put("icon", 0);
		try {
	    	Locale loc = new Locale(getResources().getString(R.string.langU), provider);
			currentCountryL = loc.getDisplayCountry();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// Stored as the Spanned from Html.fromHtml, so readers call toString on it.
    	singleItem.put("provider", Html.fromHtml(provider));
    	singleItem.put("titolo", currentCountryL );
    	listArray.add(singleItem);
    }

	  	/*==============================================================================================
	   	 * GET APN LIST FROM ASSETS 
	   	 ==============================================================================================*/
		private class Networks  extends AsyncTask<Integer, Integer, Boolean>{ 
		    	boolean success = false; 
		    	
		    	public Networks(){ 
		    	}
		    	
		    	@Override
		    	protected void onPreExecute(){    
		    		super.onPreExecute();    
		    	}
		    
		    	@Override
		    	protected Boolean doInBackground(final Integer... params){
		  		      
		  			try {
		  				
		  				Resources res = getResources();
		  				
		  				// Each entry is an asset file name under "apn"; the last five characters
		  				// are taken to be the extension, e.g. "de.html" becomes provider "de".
		  				String apn_list[] = res.getAssets().list("apn");
		  				
		  				
		  				if (apn_list.length>0){
		  					
		  					for(int i = 0; i < apn_list.length; i++) {
		  						
		  						// remove .html
		  					    String p  = apn_list[i].substring(0, apn_list[i].length() - 5);
		  					    addItem(p);
		  					  }
		  				}
		  				
						success = true;
		  				
		  			} catch (IOException e) 
		  			{	e.printStackTrace(); 
		  			} 

		  		return null;
		    	}
		  	    
		    	@Override
		    	protected void onPostExecute(Boolean result){
		    		
		  			if (!isCancelled()){
		  				
		  				hideLoadingAlert();
		  				// Rows appear only now, all at once, so the user never sees a partly
		  				// filled list.
		  				listView.setAdapter(adapter);
		  			}
		    	} 
		} // end class 

    	
	@Override
	public void onStart() { super.onStart(); }
	
	@Override
	public void onStop() { super.onStop(); }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the home item finishes the screen, but true is returned for every item, so no other
		// handler receives it.
		switch(item.getItemId()) {
		
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		if (!wizard) finish();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Result 10083 reopens webBoat_APN in preferred mode for the place saved at the last tap;
		// readStringData returns "us" if none was saved.
		if (resultCode == 10083) { // load the prefer list 
			
			Intent prefer = new Intent(mContext, webBoat_APN.class);
			prefer.putExtra("cookie", cookie);  
			prefer.putExtra("token", token);
			prefer.putExtra("wizard", wizard);
			prefer.putExtra("isLTE", isLTE);
			prefer.putExtra("place", readStringData("-glomex-lplace"));
			prefer.putExtra("provider","");
			prefer.putExtra("prefer","prefer");
			startActivityForResult(prefer,10080);
			if (!wizard) finish();
		
		} else if (resultCode == 10082) {  // from a prefer list
			
			// The launching intent is reused as the result data, so the caller gets back its own
			// extras plus updated=ok.
			Intent results = getIntent(); results.putExtra( "updated",  "ok"); setResult( 10082, results );
			finish();
			
		} else if (resultCode == 10081) { // from the original list
			
			Intent results = getIntent(); results.putExtra( "updated",  "ok"); setResult( 10081, results );
			finish();
			
		}
	}
		
	
	
	@Override
	public void onDestroy() { super.onDestroy(); }
   
	protected String parseResponse(HttpResponse response){
		// Stays "" on any exception, which callers treat as an empty body.
		String result="";
		try{		
				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder str = new StringBuilder();
				String line = null;
				// Lines are joined without separators, e.g. a body "OK\n" gives "OK".
				while((line = reader.readLine()) != null){
					str.append(line);
				}
				in.close(); 
				result=str.toString();
		} catch (Exception exc){  }
	return result;
	}
	
	
	/**
	 * Sends one GET to the session path and, based on the body, either ends the screen or starts a
	 * new instance that polls the service status. The token field shadows the activity's token
	 * with the value passed in.
	 */
	private class WaitForRestart  extends AsyncTask<Integer, Integer, Boolean>{
		
		String pr  = "";
		String url = "";
		String token = "";
		
		public WaitForRestart (String u, String t) { url = u; token = t;		}
				
		@Override
		protected void onPreExecute(){    super.onPreExecute();  }
		
		@Override
		protected Boolean doInBackground(final Integer... params){
	      
			HttpParams myParams = new BasicHttpParams();
	    	// Both connect and read timeouts are 60 seconds, longer than SendAPN's, because a
	    	// request may be in flight while the services restart.
	    	HttpConnectionParams.setConnectionTimeout(myParams, 60000);  
	        HttpConnectionParams.setSoTimeout(myParams, 60000);
	        HttpClient httpclient = new DefaultHttpClient(myParams); 
	        HttpGet httpget = new HttpGet("http://"+ip+"/cgi-bin/luci/;stok="+token+url);
	        httpget.setHeader("Cookie", cookie);
		      
			try {
				HttpResponse response = httpclient.execute(httpget); 
			    pr = parseResponse(response);
				
			} catch (ClientProtocolException e) { e.printStackTrace();
			} catch (IOException e) { e.printStackTrace(); } 
		return null;
		}
	    
		@Override
		protected void onPostExecute(Boolean result){
			if (!isCancelled()){
				// "finish" or an empty body ends polling; a network failure also leaves pr empty,
				// so it too counts as finished and returns result 10081.
				if (pr.equals("finish")||pr.equals("")){
					
					// manage the response
					hideLoadingAlert();
					
	     			Intent results = getIntent();
	     	        results.putExtra( "updated",  "ok");
	     	        setResult( 10081, results);
	     	        
	     			finish();
	     			
				}else{
					
					// Any body other than "OK" switches the dialog text to the restart message
					// while polling goes on.
					if (!pr.equals("OK")){
						pd.setMessage(getResources().getString(R.string.wb_loading_restart));
					}
					
					// poll the service status until the restart is finished
					WaitForRestart ck = new WaitForRestart("/servicectl/status?_=0."+Math.random(), token); 
					ck.execute(0);
				}
			}
		}
	}
	
			     	
	/**
	 * Posts the APN settings form to the router. The position argument picks the source of the
	 * values: -1 keeps the ones passed in, any other index reads them from listArray in
	 * onPreExecute.
	 */
	private class SendAPN  extends AsyncTask <Integer, Integer, Boolean> {
		
		String pr;
		String url     		= "";
		String token   		= "";
		String apn			= "";
		String apn_user 	= "";
		String apn_pass 	= "";
		boolean success     = false;
		int position        = 0;
		
		public SendAPN(String u, String t, int p, String a, String user, String pass){
			url = u; token = t; position = p; apn = a; apn_user = user; apn_pass = pass;
		}
		
		
		@Override
		protected void onPreExecute(){ 
			 
			 super.onPreExecute();
			 try{
				 showLoadingAlert();
				 // Any position other than -1 replaces the constructor values with the row's
				 // "apn", "username" and "password" entries; a failure is printed and the
				 // constructor values remain.
				 if (position !=-1) {		//* selected by apn list

					 apn      = listArray.get(position).get("apn").toString();
					 apn_user = listArray.get(position).get("username").toString();
					 apn_pass = listArray.get(position).get("password").toString();
				 }
				 
			 } catch( Exception e ){ e.printStackTrace(); }
			 
		}

		@Override
		protected Boolean doInBackground(final Integer... params){
		      
			HttpParams myParams = new BasicHttpParams();
	    	// 30 second connect and read timeouts; on timeout success stays false.
	    	HttpConnectionParams.setConnectionTimeout(myParams, 30000);  
	        HttpConnectionParams.setSoTimeout(myParams, 30000);
	        HttpClient httpclient = new DefaultHttpClient(myParams); 
	        HttpPost httppost = new HttpPost("http://"+ip+"/cgi-bin/luci/;stok="+token+url);
	        
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);  
	        nameValuePairs.add(new BasicNameValuePair("cbi.submit","1"));
	        
	        // LTE setups bind the interface to eth1; others send the *99# dial number instead, so
	        // exactly one of the two fields is posted.
	        if (isLTE)
	        	nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.ifname","eth1"));		
	        else 
	        	nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.dialnumber","*99#"));		// !LTE
	        
	        // verify if the APN requires username & password 
	        if (apn_user.trim().equals("") && apn_pass.trim().equals("")){
	        	authentication_type = "none";		
	        	
	        }
	        // The PIN field is always posted empty and the service mode always auto.
	        nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.apn",apn));			
	        nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.pincode",""));		
	        nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.auth_mode",authentication_type));
	        nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.username",apn_user));	
	        nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.password",apn_pass));	
	        nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.service","auto"));		 
	        nameValuePairs.add(new BasicNameValuePair("cbi.cbe.teltonika.sys.shw3g","1"));		 
	        // cbi.apply=Save together with cbi.submit=1 submits the form as a save.
	        nameValuePairs.add(new BasicNameValuePair("cbi.apply","Save"));						
	        
	        try { httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
	        } catch (UnsupportedEncodingException e1) { e1.printStackTrace(); 
	        }
	        System.out.println("------- param --------");
	        // the password is not printed
	        for (NameValuePair pair : nameValuePairs) {
	        	System.out.println(pair.getName() + "=" + (pair.getName().equals("cbid.network.ppp.password") ? "***" : pair.getValue()));
	        }
	        
	        httppost.setHeader("Cookie", cookie);
	        
			try {
				HttpResponse response = httpclient.execute(httppost); 
			    pr = parseResponse(response);
			    
			    // Set once any response arrives, whatever its status code or body.
			    success = true;
				
			} catch (ClientProtocolException e) { e.printStackTrace();
			} catch (IOException e) { e.printStackTrace(); } 
		return null;
		}
		
	    
		@Override
		protected void onPostExecute(Boolean result){
			// A failed send only hides the dialog; no message is shown.
			if (!isCancelled()&&success){
				// uploaded APN modification
				saveString("-gx-pcheck","true");
				if (!wizard)  {  //* restart the network services
					// The loading dialog stays up through the restart and the polling that
					// WaitForRestart chains after it.
					WaitForRestart ck = new WaitForRestart("/servicectl/restart/network,teltonika?_=0."+Math.random(), token); 
					ck.execute(0);
				} else {   
        			hideLoadingAlert();
        			Intent results = getIntent();
        	        results.putExtra( "updated",  "ok");
        	        // Wizard mode skips the restart and reports 10082 to the caller at once.
        	        setResult( 10082, results);
        			finish();
				}
			} else {
				hideLoadingAlert();
			}
		}
	}
		
	/*=============================================================================================
	 * LOADING BACK PAGE 
	 *=============================================================================================*/
		public ProgressDialog showLoadingAlert() {
		    
			// Each call creates a new dialog and overwrites pd, so hideLoadingAlert can only
			// dismiss the most recent one.
			pd = ProgressDialog.show(webBoat_APNChange.this, "", getResources().getString(R.string.wb_loading_text));		     
			// The user can dismiss the dialog while the task behind it keeps running.
			pd.setCancelable(true);
			return pd;
		}
		
		public void hideLoadingAlert(){
			
			// A missing dialog or a window already gone throws here; the exception is printed and
			// ignored.
			try{ pd.dismiss();
			}catch( Exception e ){ e.printStackTrace(); }
			
		}
	
		/*=============================================================================================
		 * CLICK ON RADIO BUTTONS
		 *=============================================================================================*/
		public void onRadioButtonClicked(View view) {
	        
	        // Only a button that is now checked changes the type; other ids leave it unchanged.
	        boolean checked = ((RadioButton) view).isChecked();
	        
	        switch(view.getId()) {
	           
	            case R.id.radio_pap:
	                if (checked) {  	authentication_type = "pap";					}
	                break;
	            case R.id.radio_chap:
	                if (checked) {  	authentication_type = "chap";					}
	                break;
	                
	        }
	    }
	    
	    private String readStringData (String name){
	    	SharedPreferences   preferenze;
	    	// Both helpers use the app-private preferences file named by R.string.pkey.
	    	preferenze = getSharedPreferences(getString(R.string.pkey), Context.MODE_PRIVATE);
	    	// A missing key reads as "us".
	    	return preferenze.getString(name,"us");
	    }
	    private void saveString (String name, String value){
	    	SharedPreferences   preferenze;
			SharedPreferences.Editor editor;
	    	preferenze = getSharedPreferences(getString(R.string.pkey), Context.MODE_PRIVATE);
	    	editor = preferenze.edit();
	    	editor.putString(name, value);
	    	// apply queues the disk write and returns at once, while the in-memory value is
	    	// visible to later reads straight away.
	    	editor.apply();
	    }
	    
	    /*=============================================================================================
		 * ALERT DIALOG FOR MANUAL APN SETTING 
		 *=============================================================================================*/
		private void alertAPN(){
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			View v = getLayoutInflater().inflate(R.layout.webboat_alert_apn, null);
			final EditText  apn_name             = (EditText)v.findViewById(R.id.apn_title_value);
			final EditText  apn_value            = (EditText)v.findViewById(R.id.apn_name_value);
			final EditText  apn_username         = (EditText)v.findViewById(R.id.apn_username_value);
			final EditText  apn_password         = (EditText)v.findViewById(R.id.apn_password_value);
			
			// Ticking the checkbox shows the panel with the pap and chap choices; unticking hides
			// it without changing authentication_type.
			final CheckBox   apn_advance    	 = (CheckBox)v.findViewById(R.id.apn_check_advance_option);
			final RadioGroup  panel_advance        = (RadioGroup)v.findViewById(R.id.panel_advance_option);

		   apn_advance.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					boolean checked = ((CheckBox) v).isChecked();
					
					if (checked)    panel_advance.setVisibility(View.VISIBLE);
					else            panel_advance.setVisibility(View.GONE);
					
				}
			});
		   
			alertDialogBuilder
				.setTitle(getResources().getString(R.string.wb_alert_apn))
				.setView(v)
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.wb_alert_apn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
						boolean ckAPN= false;
						// Only the APN value is required; whitespace alone counts as empty and
						// shows the error toast.
						if (!apn_value.getText().toString().trim().equals("")){ckAPN=true;}
						// The provider name is used only for the local record, never for the
						// router request.
						String apn_provider = apn_name.getText().toString();

						if (ckAPN) {
							
							// The password is trimmed but the username is not, both here and in
							// SendAPN.
							SaveAPN save = new SaveAPN(apn_provider,
	  								   apn_value.getText().toString(),  
	  								   apn_username.getText().toString(), 
	  								   apn_password.getText().toString().trim());
	  					
							// The local record and the router send run as separate tasks, and
							// neither waits for the other.
							save.execute(0);
							
						    // Position -1 makes SendAPN use these typed values rather than a list
						    // row.
						    SendAPN s = new SendAPN("/admin/network/3g", token, -1, apn_value.getText().toString(), apn_username.getText().toString(),apn_password.getText().toString().trim()); // -1: APN typed by the user
		                    s.execute(0);
	                      
						} else{  
							
							Toast.makeText(mContext, getResources().getString(R.string.wb_error_register), Toast.LENGTH_LONG).show();
						}

					}})
					
				.setNegativeButton(getResources().getString(R.string.wb_alert_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
			
			// create alert dialog
			AlertDialog alert = alertDialogBuilder.create();
		
			// show it
			alert.show();
		}
		
		/*=============================================================================================
		 * WRITE CUSTOM FILE 
		 *=============================================================================================*/
		public static void write(String filename, Context c, String string) throws IOException {
	          
			try {
	
				// MODE_APPEND adds to the end of the app-private file and creates it if missing.
				FileOutputStream fos = c.openFileOutput(filename, Context.MODE_APPEND);
				fos.write(string.getBytes());
				fos.close(); 
				
			} catch (FileNotFoundException e) {
				// Only a missing-file error is caught here; any other IOException goes to the
				// caller.
				e.printStackTrace();
			}
		}
		
		
		/*=============================================================================================
		 * SAVE CUSTOM FILE OF APN PRIVATE - custom -  *
		 *=============================================================================================*/
		private class SaveAPN  extends AsyncTask <Integer, Integer, Boolean> {

			String provider  = "";
			String apn = "";
			String username = "";
			String password = "";
			
			public SaveAPN(String p, String a, String u, String pass){
				provider = p;
				apn  = a;
				username = u;
				password = pass; 
			}
			
			/**
			 * Every saved APN is appended to this file as one HTML table row.
			 */
			String FILE_PREFER		  = "prefer.html";
			
			@Override
			protected void onPreExecute(){    super.onPreExecute();   }
			 
			@Override
			protected Boolean doInBackground(final Integer... params){
				
				try {
						  	   // Example: provider "Home", apn "internet", blank user and password
						  	   // give <tr><td><img src="#" alt="Home"
						  	   // /></td><td><span>internet</span></td><td><span></span></td><td><span></span></td></tr>.
						  	   String text = "<tr><td><img src=\"#\" alt=\""+provider+"\" /></td><td><span>" +apn+"</span></td><td><span>" +username+"</span></td><td><span>"+password+"</span></td></tr>";
							   
							   write(FILE_PREFER, mContext, text);
							   
						} catch (IOException e) {
							e.printStackTrace();
						}

				return null;
			}
			    
			@Override
			protected void onPostExecute(Boolean result){
				
				
			}
		}
		
			
		public class ListAdapter extends SimpleAdapter {

            public static final int TYPE_HEADER = 0;
            public static final int TYPE_CONTENT = 1;

            public Context mContext;
            public int layout;

            public ListAdapter(Context context, List<? extends Map<String, ?>> objects, int res, String[] from, int[] to) {
                super(context, objects, res, from, to);
                this.mContext = context;
                this.layout = res;
            }

            public int getItemTypeCount() {
                return 2;
            }

            public int getItemType(int position) {
                return (position == 0 ? TYPE_HEADER : TYPE_CONTENT);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The ListView's header wrapper already removes the header offset, so position 0
                // here is listArray index 0.
                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                View v = LayoutInflater.from(mContext).inflate(layout, parent, false);
                ImageView item_i = (ImageView)v.findViewById(R.id.apn_icon);
                TextView item_p = (TextView) v.findViewById(R.id.apn_provider);
                TextView item_t = (TextView) v.findViewById(R.id.apn_name);
                
                // Rows with an empty provider hide both the provider text and the flag.
                if (item.get("provider").equals(""))
                {item_p.setVisibility(View.GONE);item_i.setVisibility(View.GONE);}

				try {
	                // Flags are looked up by lower-cased provider code, e.g. "flag/it.png"; if the
	                // file is missing the IOException is printed and the icon stays blank.
	                InputStream ims = getAssets().open("flag/"+item.get("provider").toString().toLowerCase()+".png");
	                Drawable d = Drawable.createFromStream(ims, null);
	                ims.close();
	                item_i.setImageDrawable(d);
	                // The flag width is set to 30 pixels on the row's existing layout params.
	                item_i.getLayoutParams().width  = 30;
				}catch (IOException ex) {
	                ex.printStackTrace();
				}
				
                item_p.setText(item.get("provider").toString());
                item_t.setText(item.get("titolo").toString());
                

            	
                return v;
            }}


}
