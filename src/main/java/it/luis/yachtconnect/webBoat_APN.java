/*
 * An Android screen that lists mobile-data APN settings and sends a chosen one to a router over
 * HTTP. onCreate reads the session cookie, token and mode flags from the intent, then starts
 * Networks. Networks loads either a bundled per-country HTML table or the user's saved table, and
 * parses it with HtmlCleaner XPath into listArray for ListAdapter. Tapping a row, after
 * confirmation, runs SendAPN. Outside the wizard, SendAPN posts the router's settings form and
 * WaitForRestart polls until the router answers "finish" or stops answering. A custom APN is
 * appended to the saved file by SaveAPN. Navigation restarts this screen or webBoat_APNChange with
 * the same extras.
 */
package it.luis.yachtconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import java.io.FileInputStream;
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

import org.apache.http.Header;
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

public class webBoat_APN extends ActionBarActivity{
	/**
	 * wizard switches the send path to WizardStep2 and changes navigation; isLTE picks the
	 * interface field that SendAPN posts in place of a dial number.
	 */
	private boolean		wizard = false, isLTE = false;
	/**
	 * Screen state shared by the listeners and tasks. operator is compared in lower case against
	 * provider names in ListAdapter. authentication_type can be changed by the radio buttons and
	 * by SendAPN. FILE_PREFER names the app-private file that SaveAPN appends rows to and that
	 * Networks reads.
	 */
	private String  	logTag = "wb",
						cookie,
						token,
						operator = "",
						ip = "192.168.1.1",
						authentication_type = "pap",
						currentCountry = "us",
						currentCountryL = "United States",
						place,
						prefer,
						FILE_PREFER = "prefer.html";
	
	/**
	 * One progress dialog shared by all tasks; each showLoadingAlert call replaces the reference,
	 * and hideLoadingAlert dismisses whichever dialog was stored last.
	 */
	private   ProgressDialog 			pd;
	private   Toolbar					toolbar;
	/**
	 * One map per APN row, with keys icon, provider, apn, username and password. The ListView
	 * header takes position 0, so list position p maps to index p - 1 here.
	 */
	private   ArrayList<HashMap<String, Object>>	listArray = new ArrayList<HashMap<String, Object>>();
	private   ArrayList<List<NameValuePair>>	form_post = new ArrayList<List<NameValuePair>>(),
												wf_param = new ArrayList<List<NameValuePair>>();
	private   ListView							listView;
	private   Context  					mContext;
	private   ListAdapter 				adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Global.setLocale(this);
		// Permits all operations on the main thread on platform versions newer than Gingerbread,
		// lifting StrictMode's checks for this process.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		System.out.println("*** class - webBoat_APN.java");
		setContentView(R.layout.webboat_panel3g);
		
		mContext  = getApplicationContext();
		// The literal default address is always overwritten here, so every request goes to the
		// address Global reports for the connected Wi-Fi.
		ip = Global.getIPWifiConnected(mContext, true);
		Intent thisIntent = getIntent();
		cookie   = thisIntent.getStringExtra("cookie");
		token    = thisIntent.getStringExtra("token");
		wizard   = thisIntent.getBooleanExtra("wizard", false);
		isLTE   = thisIntent.getBooleanExtra("isLTE", false);
		// Later code calls equals on place and prefer without null checks, so every caller must
		// supply both extras; "default" and "prefer" are the values that change behaviour.
		place = thisIntent.getStringExtra("place");
		prefer = thisIntent.getStringExtra("prefer");
		System.out.println("place: "+ place);
		System.out.println("prefer: "+ prefer);
		try{
			// The value is trimmed and lower-cased to match ListAdapter's lower-cased comparison.
			// A missing extra (NullPointerException) and an empty one both fall back to the same
			// fixed string.
			operator = thisIntent.getStringExtra("provider").toLowerCase().trim();
			if(operator.equals("")) operator = "A1235A552A5A1230";
		}catch(NullPointerException e){
			e.printStackTrace();
			operator = "A1235A552A5A1230";
		}
		
		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		// Toolbar navigation: prefer mode reopens this screen in country mode. The default place
		// finishes only outside the wizard and does nothing inside it. Any other place returns to
		// webBoat_APNChange.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v){
		    	if(prefer.equals("prefer")){
		    		Intent apns = new Intent(mContext, webBoat_APN.class);
					apns.putExtra("cookie", cookie);
					apns.putExtra("token", token);
					apns.putExtra("wizard", wizard);
					apns.putExtra("isLTE", isLTE);
					apns.putExtra("place", place);
					apns.putExtra("prefer", "");
					startActivityForResult(apns, 10080);
					finish();
		    	}else{
		    		if(place.equals("default")){
			    		if(!wizard) finish();
			    	}else{
			    		Intent apnCountryList = new Intent(mContext, webBoat_APNChange.class);
						apnCountryList.putExtra("cookie", cookie);
						apnCountryList.putExtra("token", token);
						apnCountryList.putExtra("wizard", wizard);
						apnCountryList.putExtra("isLTE", isLTE);
						apnCountryList.putExtra("place", place);
						apnCountryList.putExtra("prefer", "");
						startActivityForResult(apnCountryList, 10080);
						finish();
			    	}
		    	}
		    }
		});
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// getView is overridden in ListAdapter without calling super, so this from/to mapping does
		// not fill the rows.
		String[] from = { "icon", "provider", "apn", "username", "password"};
		adapter = new ListAdapter(mContext, listArray, R.layout.webboat_panel3g_item, from, new int[] { R.id.apn_icon, R.id.apn_provider, R.id.apn_name});
		listView = (ListView) findViewById(R.id.listView1);
		listView.setKeepScreenOn(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	try {
            		// position 0 is the header view
            		if(position > 0){
            			// The "-" provider marks the placeholder row that Networks adds when no
            			// table loaded; tapping it does nothing.
            			if(!(listArray.get(position - 1).get("provider").toString().trim().equals("-"))){
            				showConfirmAPNAlert(position - 1);
        				}
            		}
				} catch (Exception e) {
					e.printStackTrace();
				}
            	
            }
        });
		// For the default place, the country is the mobile network's ISO code. If the lookup
		// throws, the initial "us" stays.
		if(place.equals("default")){
			try {
	            TelephonyManager t = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	            currentCountry = t.getNetworkCountryIso();
	        } catch (Exception e) {
				e.printStackTrace();
	        }
		}else currentCountry = place;
		
        showLoadingAlert();
        // prefer mode overrides the country; Networks upper-cases it to "PREFER", which selects
        // the saved file instead of an asset.
        if(prefer.equals("prefer")) currentCountry="prefer";
        // Example: place "it" gives Networks "IT", which opens assets apn/IT.html, while the
        // header below loads flag/it.png.
        Networks n = new Networks(currentCountry);
		n.execute(new Integer[]{0});
		
		View header = View.inflate(mContext, R.layout.webboat_panel3g_header, null);
		View footer = View.inflate(mContext, R.layout.webboat_panel3g_footer, null);
		ImageView flag  = ((ImageView) header.findViewById(R.id.country_icon));
		TextView countryName  = ((TextView) header.findViewById(R.id.country_name));
		Button applyCustomAPN = ((Button) footer.findViewById(R.id.apn_custom_alert));
		applyCustomAPN.setOnClickListener(new Button.OnClickListener(){
			@Override
		    public void onClick(View view){
		    	alertAPN();
		    }
		});
		try
		{
			// In country mode the flag and localized name come from the lower-cased place. A
			// missing flag asset throws IOException, which skips the title text as well.
			if(!prefer.equals("prefer")){
				if(!place.equals("default")) currentCountry = place.toLowerCase();
	    		InputStream ims = getAssets().open("flag/"+currentCountry+".png");
	    		Drawable d = Drawable.createFromStream(ims, null);
	    		flag.setImageDrawable(d);
	    		try {
	    			// The country name is localized into the language named by R.string.langU. If
	    			// this fails, the initial English name stays.
	    			currentCountryL = new Locale(getResources().getString(R.string.langU), currentCountry.toUpperCase()).getDisplayCountry();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		countryName.setText(getResources().getString(R.string.wbb_APN_title)+" - "+currentCountryL);
			}else{
				flag.setVisibility(View.GONE);
				countryName.setText(getResources().getString(R.string.menu_apn_prefer));
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
	    // Networks posts its result to the UI thread, which runs only after onCreate returns, so
	    // this header and the footer are attached before setAdapter is called.
	    listView.addHeaderView (header);
	    
	    if(!prefer.equals("prefer")){
	    	// The footer with the custom-APN button is shown only in country mode, so prefer mode
	    	// has no way to add rows from this screen.
	    	listView.addFooterView (footer);
	    }
	}
	
	/**
	 * Appends one row to listArray. The provider goes through Html.fromHtml, so HTML entities in
	 * asset names render as text. Rows appear only after setAdapter or a data refresh.
	 */
	public void addItem(String provider, String title, String username, String password) {
        HashMap<String, Object> singleItem = new HashMap<String, Object>();
        singleItem.put("icon", 0);
        singleItem.put("provider", Html.fromHtml(provider));
        singleItem.put("apn", title);
        singleItem.put("username", username);
        singleItem.put("password", password);
        listArray.add(singleItem);
    }
	@SuppressLint("InlinedApi")
	private void alertAPN(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final EditText  apn_name,
						apn_value,
						apn_username,
						apn_password;
		final CheckBox  apn_advance;
		final RadioGroup panel_advance;
		final View v = getLayoutInflater().inflate(R.layout.webboat_alert_apn, null);
		apn_name     = (EditText) v.findViewById(R.id.apn_title_value);
		apn_value     = (EditText) v.findViewById(R.id.apn_name_value);
		apn_username = (EditText) v.findViewById(R.id.apn_username_value);
		apn_password = (EditText) v.findViewById(R.id.apn_password_value);
		apn_advance = (CheckBox) v.findViewById(R.id.apn_check_advance_option);
		panel_advance = (RadioGroup) v.findViewById(R.id.panel_advance_option);
		apn_advance.setOnClickListener(new Button.OnClickListener(){
			@Override
		    public void onClick(View v){
                boolean checked = ((CheckBox) v).isChecked();
                if(checked) panel_advance.setVisibility(View.VISIBLE);
                else panel_advance.setVisibility(View.GONE);
		    }
		});
		alertDialogBuilder
			.setTitle(getResources().getString(R.string.wb_alert_apn))
			.setView(v)
			.setCancelable(true)
			.setPositiveButton(getResources().getString(R.string.wb_alert_apn_ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id){
					// An APN that is blank after trimming is refused with a toast; the name,
					// username and password may be empty.
					boolean ckAPN = !apn_value.getText().toString().trim().equals("");
					String apn_provider = apn_name.getText().toString();
					if(ckAPN){
						// The entry is always appended to the saved file. Outside the wizard it is
						// also sent at once, with position -1 so SendAPN uses these values instead
						// of a list row.
						SaveAPN save = new SaveAPN(apn_provider, apn_value.getText().toString(), apn_username.getText().toString(), apn_password.getText().toString().trim());
		    			save.execute(new Integer[]{0});
		    			if(!wizard){
		    				SendAPN s = new SendAPN("/admin/network/3g",token, -1, apn_value.getText().toString(), apn_username.getText().toString(), apn_password.getText().toString().trim());
		    				s.execute(new Integer[]{0});
		    			}
					}else{
						launchToast(getResources().getString(R.string.wb_error_register));
					}
				}
			});
		
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.wb_alert_cancel),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				dialog.cancel();
			}
		});

		// crea l'allerta
		AlertDialog alert = alertDialogBuilder.create();

		// mostra l'attenzione
		alert.show();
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
    public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only in country mode, so prefer mode shows no action items.
		if(!prefer.equals("prefer")) getMenuInflater().inflate(R.menu.apn, menu);
		return true;
	}
	
    /**
     * A public method taking a View, the form that a layout's onClick attribute calls. Only a
     * button that is now checked changes authentication_type, which SendAPN later posts.
     */
    public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
			case R.id.radio_pap:
				if (checked) authentication_type = "pap";
				break;
			case R.id.radio_chap:
				if (checked) authentication_type = "chap";
				break;
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	        	// Up/Home matches the toolbar navigation, except that prefer mode just finishes
	        	// instead of reopening the country list.
	        	if(prefer.equals("prefer")){
	        		finish();
	        	}else{
	        		if(place.equals("default")){
			    		if(!wizard) finish();
			    	}else{
			    		Intent apnCountryList = new Intent(mContext, webBoat_APNChange.class);
						apnCountryList.putExtra("cookie", cookie);
						apnCountryList.putExtra("token", token);
						apnCountryList.putExtra("wizard", wizard);
						apnCountryList.putExtra("isLTE", isLTE);
						apnCountryList.putExtra("place", place);
						apnCountryList.putExtra("prefer", "");
						startActivityForResult(apnCountryList, 10080);
						finish();
			    	}
	        	}
	        	break;
	        case R.id.action_apn:
	        	// Outside the wizard this switches to the country list; inside it only closes the
	        	// screen.
	        	if(!wizard){
		        	Intent apnCountryList = new Intent(mContext, webBoat_APNChange.class);
					apnCountryList.putExtra("cookie", cookie);
					apnCountryList.putExtra("token", token);
					apnCountryList.putExtra("wizard", wizard);
					apnCountryList.putExtra("isLTE", isLTE);
					apnCountryList.putExtra("place", place);
					apnCountryList.putExtra("prefer", "");
					startActivityForResult(apnCountryList, 10080);
		        	finish();
	        	}else finish();
	            break;
	        case R.id.action_apn_prefer:
	        	// Outside the wizard this reopens the screen in prefer mode with an empty
	        	// provider. Inside it, the original intent is returned with code 10083 and the
	        	// screen closes.
	        	if(!wizard){
	        		Intent prefer = new Intent(mContext, webBoat_APN.class);
					prefer.putExtra("cookie", cookie);
					prefer.putExtra("token", token);
					prefer.putExtra("wizard", wizard);
					prefer.putExtra("isLTE", isLTE);
					prefer.putExtra("place", place);
					prefer.putExtra("provider", "");
					prefer.putExtra("prefer", "prefer");
					startActivityForResult(prefer, 10080);
		        	finish();
	        	}else{
	        		Intent results = getIntent();
			    	setResult(10083, results);
		            finish();
	        		
	        	}
	        	break;
        }
        return true;
    }
	
	@Override
	public void onBackPressed() {
		// super runs first; the branches then choose the next screen in the same way as toolbar
		// navigation.
		super.onBackPressed();
		if(prefer.equals("prefer")){
    		Intent apns = new Intent(mContext, webBoat_APN.class);
			apns.putExtra("cookie", cookie);
			apns.putExtra("token", token);
			apns.putExtra("wizard", wizard);
			apns.putExtra("isLTE", isLTE);
			apns.putExtra("place", place);
			apns.putExtra("provider", "");
			apns.putExtra("prefer", "");
			startActivityForResult(apns, 10080);
			finish();
    	}else{
    		if(place.equals("default")){
	    		if(!wizard) finish();
	    	}else{
	        	Intent apnCountryList = new Intent(mContext, webBoat_APNChange.class);
	    		apnCountryList.putExtra("cookie", cookie);
	    		apnCountryList.putExtra("token", token);
	    		apnCountryList.putExtra("wizard", wizard);
	    		apnCountryList.putExtra("isLTE", isLTE);
	    		startActivityForResult(apnCountryList, 10080);
	        	finish();
	    	}
    	}
	}
	
	/**
	 * Reads the whole response body and joins its lines without separators, so "OK\n" becomes
	 * "OK". Any exception returns "", which WaitForRestart treats as the end of polling.
	 */
	protected String parseResponse(HttpResponse response){
		String result = "";
        try {
            InputStream in = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) != null){
            	str.append(line);
            }
            in.close();
            result = str.toString();
        }
        catch (Exception e){}
        return result;
    }
	
	public ProgressDialog showLoadingAlert(){
		try{
			// Failures are only logged; pd then keeps its previous value, which is returned.
			pd = ProgressDialog.show(this, "", getResources().getString(R.string.wb_loading_text));
			pd.setCancelable(true); 
		}catch(Exception e){
			e.printStackTrace();
		}
		return pd;
	}
	
	public void hideLoadingAlert(){
		try{
			// If no dialog was ever shown, pd is null and the exception is caught and logged.
			pd.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void launchToast(String msg){
		try{
			Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	
	private String readStringData(String name){
		// Missing keys read as "". Both helpers use the preference file named by R.string.pkey.
		SharedPreferences pfr = getSharedPreferences(getString(R.string.pkey), Context.MODE_PRIVATE);
		return pfr.getString(name, "");
    }
    
    private void saveString(String name, String value){
		SharedPreferences pref = getSharedPreferences(getString(R.string.pkey), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(name, value);
		// apply writes asynchronously, so the value is visible in memory at once but may reach
		// disk later.
		editor.apply();
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * MODE_APPEND creates the file on the first call and adds to its end afterwards, so each
	 * SaveAPN run adds one row. Bytes use the platform default charset.
	 */
	public static void write(String filename, Context c, String string) throws IOException
	{
		try
		{
			FileOutputStream fos = c.openFileOutput(filename, Context.MODE_APPEND);
			fos.write(string.getBytes());
			fos.close();
		}
		catch (FileNotFoundException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the file's lines, each followed by "\n". If the file was never written,
	 * openFileInput throws FileNotFoundException, an IOException, which makes Networks fail in
	 * prefer mode.
	 */
	public static String read(String filename, Context c) throws IOException
	{
		StringBuffer buffer = new StringBuffer();
		FileInputStream fis = c.openFileInput(filename);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		
		String str;
		if (fis != null)
		{
			while ((str = reader.readLine()) != null)
			{
				buffer.append(str + "\n");
			}
		}
		fis.close();
		
		return buffer.toString();
	}
	
	/**
	 * Appends one custom APN to the saved file in the row format that Networks' XPath expects.
	 */
	private class SaveAPN extends AsyncTask<Integer, Integer, Boolean>{
		InputStream pr;
		String	provider,
				apn,
				username,
				password;
		/**
		 * Values are stored as given and placed into the HTML row unescaped.
		 */
		public SaveAPN(String name, String newApn, String user, String pass){
			provider = name;
			apn = newApn;
			username = user;
			password = pass;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Integer... params){
			try{
				// one table row per saved APN, appended to the preferred list file
				String text = "<tr><td><img src=\"#\" alt=\""+provider+"\" /></td><td><span>"+apn+"</span></td><td><span>"+username+"</span></td><td><span>"+password+"</span></td></tr>";
				write(FILE_PREFER, mContext, text);
			}catch (IOException e){
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			// In wizard mode, saving reopens this screen on the preferred list. Outside the
			// wizard, SendAPN sends the new values instead.
			if(wizard){
				Intent prefer = new Intent(mContext, webBoat_APN.class);
				prefer.putExtra("cookie", cookie);
				prefer.putExtra("token", token);
				prefer.putExtra("wizard", wizard);
				prefer.putExtra("isLTE", isLTE);
				prefer.putExtra("place", place);
				prefer.putExtra("provider", "");
				prefer.putExtra("prefer", "prefer");
				startActivityForResult(prefer, 10080);
				finish();
			}
		}
	}
	
	/**
	 * Loads APN rows for one country code, or for "PREFER", and binds the list when done.
	 */
	private class Networks extends AsyncTask<Integer, Integer, Boolean>{
		InputStream pr;
		String					prs;
		boolean					success = false;
		String country = "IT";
		public Networks(String l){
			// The "IT" initializer is always replaced, since this constructor upper-cases its
			// argument; "prefer" becomes "PREFER".
			country = l.toUpperCase();
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Integer... params){
			try{
				if(country.equals("PREFER")){
					// The saved file holds only tr rows, so they are wrapped in a minimal document
					// with a table before parsing.
					String prsi = read(FILE_PREFER, mContext);
					prs = "<!doctype html><html><head><title>Untitled</title><meta charset=\"utf-8\" /></head><body><table>"+prsi+"</table></body></html>";
				}else{
					// A country without an asset throws IOException here, leaving success false.
					pr = getAssets().open("apn/" + country+".html");
				}
				success = true;
			}catch (ClientProtocolException e){
				e.printStackTrace();
			}catch (IOException e){
	            e.printStackTrace();
	        }
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			if(!isCancelled()){
				if(success){
					// Column order must match what SaveAPN writes: td[1] alt is the provider,
					// td[2] the APN, td[3] the username and td[4] the password.
					String provider = "//tr/td[1]/img",
						   apn = "//tr/td[2]/span",
						   apn_user = "//tr/td[3]/span",
						   apn_pass = "//tr/td[4]/span";
					// The four queries are evaluated separately and paired by index. Each img
					// match yields one row: a table with three rows gives three matches per query
					// and adds items 0 to 2.
					HtmlCleaner cleaner = new HtmlCleaner();
					try{
						TagNode node;
						if(country.equals("PREFER")) node = cleaner.clean(prs);
						else node = cleaner.clean(pr);
						Object[] nodes = node.evaluateXPath(provider);
						Object[] apns = node.evaluateXPath(apn);
						Object[] apns_u = node.evaluateXPath(apn_user);
						Object[] apns_p = node.evaluateXPath(apn_pass);
						if(nodes.length > 0){
							for(int i =0; i < nodes.length; i++){
								// If a column has fewer matches than the img cells, the index
								// throws and the inner catch skips only that row.
								try {
									TagNode prov = (TagNode) nodes[i];
									TagNode pApn = (TagNode) apns[i];
									TagNode pApnUser = (TagNode) apns_u[i];
									TagNode pApnPass = (TagNode) apns_p[i];
									String strProv = prov.getAttributeByName("alt");
									String strApn = pApn.getText().toString();
									String strUser = pApnUser.getText().toString();
									String strPass = pApnPass.getText().toString();
									// An empty alt is replaced by a default title, so saved
									// entries without a name still show a provider.
									if(strProv.isEmpty()) strProv = getResources().getString(R.string.wb_apn_title_initial);
									addItem(strProv, strApn, strUser, strPass);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// Only country mode has an asset stream to close; prefer mode parsed a
						// String.
						if(!country.equals("PREFER")) pr.close();
					}catch (IOException e){
						e.printStackTrace();
					}
					catch (XPatherException e){
						e.printStackTrace();
					}
				}else{
	            	// In country mode a failed load shows one "-" placeholder row. In prefer mode
	            	// it shows an empty list, for example when nothing has been saved yet.
	            	if(!prefer.equals("prefer")) addItem("-", getResources().getString(R.string.wb_apn_not_present), "", "");
	            }
				// setAdapter runs on every path that was not cancelled, success or failure, and
				// then the loading dialog closes.
				listView.setAdapter(adapter);
				hideLoadingAlert();
			}
		}
	}
	/**
	 * Sends one APN to the router. A position of -1 means the constructor values are used; any
	 * other position is a listArray index whose values replace them in onPreExecute.
	 */
	private class SendAPN extends AsyncTask<Integer, Integer, Boolean>{
		String 	pr;
		InputStream pr2;
		/**
		 * This token field hides the activity's own token within the task.
		 */
		String 	url = "",
				token = "",
        		apn = "",
        		apn_user = "",
        		apn_pass = "";
        boolean success = false;
        int position = 0;
        public SendAPN(String newUrl, String newToken, int newPosition, String newApn, String user, String pass){
        	url = newUrl;
        	token = newToken;
        	position = newPosition;
        	apn = newApn;
        	apn_user = user;
        	apn_pass = pass;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            try{
            	showLoadingAlert();
            	// Runs on the UI thread before the request, reading the chosen row from listArray.
            	if(position != -1){
            		apn = listArray.get(position).get("apn").toString();
                	apn_user = listArray.get(position).get("username").toString();
                	apn_pass = listArray.get(position).get("password").toString();
            	}
            }catch(Exception e){
            	e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params)
        {
        	HttpParams myParams;
            // Connect and read timeouts are 30 s each.
            HttpConnectionParams.setConnectionTimeout(myParams = new BasicHttpParams(), 30000);
            HttpConnectionParams.setSoTimeout(myParams,30000);

            HttpClient httpclient = new DefaultHttpClient(myParams);
            if(wizard){
            	// In wizard mode the wizard form is posted by WizardStep2, and success is set at
            	// once, without waiting for its response.
            	new WizardStep2(token, apn, apn_user, apn_pass).execute();
            	success = true;
            }else{
	            // The session token is part of the path and the cookie is sent as a header, so
	            // both must come from an active login.
	            HttpPost httppost = new HttpPost("http://" + ip + "/cgi-bin/luci/;stok="+token+url);
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("cbi.submit", "1"));
	            // An LTE router gets an interface name; others get the dial number, as a modem
	            // connection needs.
	            if(isLTE) nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.ifname", "eth1"));
	            else nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.dialnumber", "*99#"));
	            // With both credentials blank the auth mode becomes "none" in the activity's
	            // shared field, and stays so for later sends from this screen.
	            if(apn_user.trim().equals("") && apn_pass.trim().equals("")){
	            	authentication_type = "none";
	            	apn_user = "";
	            	apn_pass = "";
	            }
	            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.apn", apn));
	            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.pincode", ""));
	            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.auth_mode", authentication_type));
	            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.username", apn_user));
	            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.password", apn_pass));
	            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.service", "auto"));
	            nameValuePairs.add(new BasicNameValuePair("cbi.cbe.teltonika.sys.shw3g", "1"));
	            nameValuePairs.add(new BasicNameValuePair("cbi.apply", "Save"));
	
	            try {
	                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            } catch (UnsupportedEncodingException e1) {
	                e1.printStackTrace();
	            }
	            httppost.setHeader("Cookie", cookie);
				try {
					HttpResponse response = httpclient.execute(httppost);
					pr = parseResponse(response);
					// success means only that a response arrived; the body and status code are not
					// checked.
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
        protected void onPostExecute(Boolean result){
        	if(!isCancelled()){
    			if(success){
    				// the APN was sent to the router
    				saveString("-gx-pcheck", "true");
    				if(!wizard){
    					// Triggers the router's service restart; the random query value makes each
    					// URL different. WaitForRestart then keeps the dialog open while it polls.
    					WaitForRestart ck = new WaitForRestart("/servicectl/restart/network,teltonika?_=0."+Math.random(), token);
	        			ck.execute(new Integer[]{0});
    				}else{
    					hideLoadingAlert();
    					Intent results = getIntent();
				    	results.putExtra("updated", "ok");
				    	// In wizard mode the caller receives result code 10082 with "updated" set
				    	// to "ok".
				    	setResult(10082, results);
			        	finish();
    				}
    			}else{
    				hideLoadingAlert();
    			}
			}
        }
	}
	/**
	 * Posts the APN to the router's wizard step instead of the network settings page. Its response
	 * is not read.
	 */
	private class WizardStep2 extends AsyncTask<String, String, String> {
        
        public WizardStep2(String newToken, String newAPN, String user, String pass){
        	Log.d(logTag,"--Wizard - Step 2");
            // Field initializers run before this constructor body, so the values assigned here are
            // not overwritten by the defaults below.
            token = newToken;
            new_apn = newAPN;
            apn_user = user;
            apn_pass = pass;
            // Both credentials blank means auth mode "none", but only in this task's own field,
            // unlike SendAPN.
            if(apn_user.trim().equals("") && apn_pass.trim().equals("")) authentication_type = "none";
		}
        
        String token = "",
    		   new_apn = "",
        	   authentication_type = "pap",
        	   apn_user = "",
        	   apn_pass = "";

        @Override
        protected void onPreExecute() {
        	
            super.onPreExecute();
            
        }

        @Override
        protected String doInBackground(String... params) {
            //send POST
            HttpParams myParams;
            HttpConnectionParams.setConnectionTimeout(myParams = new BasicHttpParams(), 30000);
            HttpConnectionParams.setSoTimeout(myParams,30000);

            HttpClient httpclient = new DefaultHttpClient(myParams);
            HttpPost httppost = new HttpPost("http://" + ip + "/cgi-bin/luci/;stok="+token+"/admin/system/wizard/step-3g");


            //Add parameters in a list
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("cbi.submit", "1"));
            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.apn", new_apn));
            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.pincode", ""));
            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.dialnumber", "*99#"));
            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.auth_mode", authentication_type));
            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.username", apn_user));
            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.password", apn_pass));
            // The wizard always posts dial number "*99#" and service "lte", whatever isLTE is.
            nameValuePairs.add(new BasicNameValuePair("cbid.network.ppp.service", "lte"));
            nameValuePairs.add(new BasicNameValuePair("cbi.wizard.next", "Next"));
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            Log.d(logTag,"----------------------");
			Log.d(logTag,"send cookie");
            httppost.setHeader("Cookie", cookie);
			try {
				httpclient.execute(httppost);
			} catch (ClientProtocolException e) {
                e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
        	if(!isCancelled()){
        		
        	}
        }
    }
	
	private void alertPuk(){
	}
	
	@SuppressLint("InlinedApi")
	private void alertPin(final int position){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final View v = getLayoutInflater().inflate(R.layout.webboat_alert_pin, null);
		alertDialogBuilder
			.setTitle(getResources().getString(R.string.wb_alert_pin_title))
			.setView(v)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.wb_alert_wizard_ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id){
					
				}
			});
		
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.wb_alert_cancel),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				
			}
		});

		// crea l'allerta
		AlertDialog alert = alertDialogBuilder.create();
		// mostra l'attenzione
		alert.show();
	}
	
	@SuppressLint("InlinedApi")
	public void showConfirmAPNAlert(final int position){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setTitle(getResources().getString(R.string.wb_alert_confirm_title))
			.setMessage(String.format(getResources().getString(R.string.wb_alert_confirm_apn_body),listArray.get(position).get("apn").toString()))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.wb_alert_confirm_ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id){
					if(wizard){
	    				// Both branches pass the position, so SendAPN reads APN, username and
	    				// password from the row.
	    				SendAPN s = new SendAPN("/admin/network/3g", token, position, "", "", "");
	    				s.execute(new Integer[]{0});
	    			}else{
	    				SendAPN s = new SendAPN("/admin/network/3g", token, position, "", "", "");
	    				s.execute(new Integer[]{0});
	    			}
				}
			});
		
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.wb_alert_confirm_cancel),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				dialog.cancel();
			}
		});

		// crea l'allerta
		AlertDialog alert = alertDialogBuilder.create();

		// mostra l'attenzione
		alert.show();
	}
	
	/**
	 * Polls the router after a send. Each instance makes one GET, and onPostExecute starts the
	 * next one until polling ends.
	 */
	private class WaitForRestart extends AsyncTask<Integer, Integer, Boolean>{
		String 	pr = "", url = "", token = "";
		
		public WaitForRestart(String newUrl, String newToken){
        	url = newUrl;
        	token = newToken;
        }
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Integer... params){
			HttpParams myParams;
			// The timeouts are 60 s, longer than SendAPN's, allowing for a router that is
			// restarting.
			HttpConnectionParams.setConnectionTimeout(myParams = new BasicHttpParams(), 60000);
			HttpConnectionParams.setSoTimeout(myParams,60000);

			HttpClient httpclient = new DefaultHttpClient(myParams);
            HttpGet httpget = new HttpGet("http://" + ip + "/cgi-bin/luci/;stok="+token+url);
            httpget.setHeader("Cookie", cookie);
			try {
				HttpResponse	response = httpclient.execute(httpget);
				pr = parseResponse(response);
				Header h[] = response.getAllHeaders();
				for(int i = 0; i < h.length; i++){
				}
			}catch (ClientProtocolException e){
				e.printStackTrace();
			}catch (IOException e){
				e.printStackTrace();
			}
			
			return null;
		}
    
		@Override
		protected void onPostExecute(Boolean result){
			if(!isCancelled()){
				// keep polling the router until it reports "finish" or stops answering
				if(!pr.equals("finish") && !pr.equals("")){
					if(!pr.equals("OK")) pd.setMessage(getResources().getString(R.string.wb_loading_restart));
					WaitForRestart ck = new WaitForRestart("/servicectl/status?_=0."+Math.random(), token);
					ck.execute(new Integer[]{0});
				}else{
					Intent results = getIntent();
					results.putExtra("updated", "ok");
					// The caller receives result code 10081 with "updated" set to "ok".
					setResult(10081, results);
					finish();
					hideLoadingAlert();
				}
			}
		}
	}

	/**
	 * Caches a row's three views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolderItem{
		ImageView	item_i;
		TextView	item_p;
		TextView 	item_t;
	}

	public class ListAdapter extends SimpleAdapter {
		public static final int TYPE_HEADER = 0;
		public static final int TYPE_CONTENT = 1;
		public Context mContext;
		public int layout;
		/**
		 * One holder reference shared by the adapter and reassigned on every getView call.
		 */
		ViewHolderItem viewHolder;
		public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mContext = context;
			layout = resource;
		}
		
		public int getItemTypeCount() {
			return 2;
		}
		
		public int getItemType(int position) {
			return position == 0 ? TYPE_HEADER : TYPE_CONTENT;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// ListView wraps this adapter when a header is added, so position here counts data
			// rows only, matching listArray indexes.
			HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(layout, parent, false);
				viewHolder = new ViewHolderItem();
				viewHolder.item_i = (ImageView) convertView.findViewById(R.id.apn_icon);
				viewHolder.item_p = (TextView) convertView.findViewById(R.id.apn_provider);
				viewHolder.item_t = (TextView) convertView.findViewById(R.id.apn_name);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolderItem)convertView.getTag();
			}
			// A row with an empty provider hides both the provider text and the icon.
			if(item.get("provider").equals(""))
			{
				viewHolder.item_p.setVisibility(View.GONE);
				viewHolder.item_i.setVisibility(View.GONE);
			}else{
				// highlight the current operator's entries
				if(item.get("provider").toString().toLowerCase().contains(operator)){
					viewHolder.item_p.setTextColor(getResources().getColor(R.color.red));
				}else{
					// Recycled rows may still be red, so the colour is reset to the APN text's
					// colours.
					viewHolder.item_p.setTextColor(viewHolder.item_t.getTextColors());
				}
			}
			viewHolder.item_p.setText(item.get("provider").toString());
			viewHolder.item_t.setText(item.get("apn").toString());
			return convertView;
		}
	}
}
