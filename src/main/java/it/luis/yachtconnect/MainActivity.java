/*
 * Hosts a navigation drawer that swaps one fragment at a time into content_frame: position 0 shows
 * a webBoat, and positions 1 to 3 show WWW pages with fixed URLs. selectFragment records the
 * choice in currentPosition and TAG. The options menu, its item handlers and
 * onConfigurationChanged read TAG to find the live fragment by tag and to choose between the
 * toolbar icon and a title. onSaveInstanceState stores position, tag and drawer labels so onCreate
 * can rebuild the same screen, and onDestroy clears session values and the cache directory.
 */
package it.luis.yachtconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public class MainActivity extends ActionBarActivity {

	/**
	 * Adapter for the drawer rows; assigned in onCreate after the footer is added.
	 */
	CustomAdapter ca;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private String[] drawerItems;
	private int startItem = 0;
	private int currentPosition = 0;
	private String TAG="WEBBOAT";
	private Toolbar toolbar;
	private ImageView toolbarIcon;
	/**
	 * rotation is set by onConfigurationChanged and cleared in onDestroy when the activity is
	 * really finishing; restoring marks an onCreate that came from saved state.
	 */
	private boolean restoring=false,rotation=false;
	private ActionBar actionBar;

	// refreshes the drawer list adapter
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 reattaches the field adapter so the drawer list redraws its rows.
			if (msg.what == 1) {
				drawerList.invalidate();
				drawerList.setAdapter(ca);
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		toolbarIcon = (ImageView) toolbar.findViewById(R.id.toolbarIcon);
		setSupportActionBar(toolbar);

    /* get the support action bar */
    	actionBar = getSupportActionBar();

		drawerItems = getResources().getStringArray(R.array.drawer_items);
		drawerLayout =
				(DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.drawer_list);

		// Use selected drawer item from previous orientation
		// if restarting activity due to change in screen orientation.
		if (savedInstanceState != null) {
			// TAG and drawerItems must be restored before the fragment lookup below, which
			// searches by the saved tag.
			currentPosition = savedInstanceState.getInt("curChoice", startItem);
			TAG = savedInstanceState.getString("TAG");
			drawerItems = savedInstanceState.getStringArray("drawerItems");
			restoring=true;
			// This local adapter is only shown until the field adapter is set further down.
			CustomAdapter ca = new CustomAdapter(this,R.layout.drawer_list_item, drawerItems);
			drawerList.invalidate();
			drawerList.setAdapter(ca);
			ca.notifyDataSetChanged();
		}



		FragmentManager fragmentManager = getSupportFragmentManager();
		// Use default fragment unless restoring
		// after a change in screen orientation
		if (restoring==false) {
			selectFragment(0);
		} else {
			restoring = false;
			try{

				// The old instance is put back first, then selectFragment swaps in a fresh one for
				// the same position; any exception on this path falls back to position 0.
				Fragment restoreFragment = fragmentManager.findFragmentByTag(TAG);

				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, restoreFragment)
						.commit();

				selectFragment(currentPosition);

			}catch(Exception e){
				selectFragment(0);
			}
		}
		// Setup drawer item selection listener
		drawerList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent,
											View view,
											int position,
											long id) {
						// A click on the footer row arrives with a position one past the last
						// label, which selectFragment handles in its default branch.
						selectFragment(position);
					}
				});

		// Setup drawer toggle
		drawerToggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			@SuppressLint("NewApi")
			public void onDrawerClosed(View drawerView) {
				// Rebuilding the menu on open and close lets onCreateOptionsMenu run again for the
				// current TAG.
				invalidateOptionsMenu();
			}

			@Override
			@SuppressLint("NewApi")
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		// Use custom shadow drawable
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		drawerLayout.setDrawerListener(drawerToggle);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false); // hide title
		actionBar.setHomeButtonEnabled(true);


		// Create and set custom ArrayAdapter for the drawer list items
		ca = new CustomAdapter(this,
				R.layout.drawer_list_item,
				drawerItems);

		// create the footer
		View footer = View.inflate(this, R.layout.drawer_list_item_footer, null);
		// add footer to the list
		drawerList.addFooterView(footer);
		// The footer is added before setAdapter because older ListView versions reject
		// addFooterView once an adapter is set.
		drawerList.setAdapter(ca);


		// Only one item can be checked at a time.
		drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		drawerList.setItemChecked(0, true);

        // Reapplies the stored language (default "en") without saving it again. This calls
        // onConfigurationChanged, so drawerToggle, toolbarIcon and actionBar must already be set
        // up. The router password key is then cleared on every creation, restores included.
        setDefaultLocale(this, readStringData("lang"));
        saveData("-glomex-router_password", "");
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On LG devices both press and release of the menu key are consumed, so the hardware key
		// never opens the options menu.
		if ((keyCode == KeyEvent.KEYCODE_MENU)
				&& "LGE".equalsIgnoreCase(Build.BRAND)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU)
				&& "LGE".equalsIgnoreCase(Build.BRAND)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// shared preference "-gx-pin" holds the PIN only for the session
		saveString("-gx-pin","");
		// "routpass" is kept only for one session; cleared unless a configuration change happened
		if (!isChangingConfigurations()) {
			rotation = false;
			saveString("routpass", "");
		}
		// Removes the whole cache directory, including the directory itself, on every destroy,
		// rotations included.
		deleteCache(this);
	}
	// SAVE ROUTPASS OR "-gx-pin"
	private void saveString(String name,String value) {
		// Writes into the same private file that readStringData and saveData use; commit writes
		// synchronously.
		SharedPreferences prefs = getSharedPreferences(
				getString(R.string.pkey), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(name,value);
		edit.commit();
	}
	/**
	 * Each row shows the icon and the label at the same index, so the label array must not hold
	 * more entries than the four images.
	 */
	public class CustomAdapter extends ArrayAdapter<String> {
		Context context;
		int layoutResourceId;
		String data[] = null;
		Integer[]images = { R.drawable.dr_yacht_connect, R.drawable.dr_yacht_controller,R.drawable.dr_yacht_thruster,R.drawable.dr_yacht_graphx};

		public CustomAdapter(Context context, int layoutResourceId,
							 String[] categorias) {
			super(context, layoutResourceId, categorias);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			data = categorias;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, so the position
			// 0 highlight never carries over to another row. The context must be an Activity for
			// this cast.
			View row = ((Activity) context).getLayoutInflater().inflate(R.layout.drawer_list_item_image, parent, false);

			// highlight the first item
			if(position == 0){
				row.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.pressed_glomex));
			}

			ImageView iv = (ImageView) row.findViewById(R.id.drawer_list_image);
			iv.setImageResource(images[position]);

			TextView tv = (TextView) row.findViewById(R.id.drawer_list_image_text);
			tv.setText(data[position]);

			return row;
		}

	}

	@SuppressLint("NewApi")
	public void selectFragment(int position) {

		// The Placeholder is replaced in every branch, the default one included.
		Fragment fragment = new Placeholder();
		switch (position) {
			case 0:

				fragment = new webBoat();
				TAG = "WEBBOAT";

				break;
			case 1:
				fragment = new WWW();
				TAG = "CONTROLLER";

				break;
			case 2:

				fragment = new WWW();
				TAG = "THRUSTER";

				break;
			case 3:

				fragment = new WWW();
				TAG = "GRAPHX";

				break;


			// Any other position, such as the footer row, shows webBoat.
			default:
				fragment = new webBoat();
				TAG = "WEBBOAT";
		}

			// Save selected menu option for use
			// in restoring activity if there is
			// a change in screen orientation.
			currentPosition = position;

		// replace passes TAG so the findFragmentByTag calls elsewhere in this class locate the
		// fragment.
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment, TAG)
				.commit();
		// The menu is rebuilt after the transaction, which adds the fragment that it asks.
		invalidateOptionsMenu();
		
		// commit only schedules the transaction, so setUrl still runs before the WWW view is
		// created, and its first load uses this address.
		if(TAG.equals("CONTROLLER")){
			((WWW) fragment).setUrl("http://www.product-a.example/");
		}else if(TAG.equals("GRAPHX")) {
			((WWW) fragment).setUrl("http://www.product-c.example/");
		}else if(TAG.equals("THRUSTER")) {
			((WWW) fragment).setUrl("http://www.product-b.example/");
		}

		drawerList.setItemChecked(position, true);
		
		// Only the webBoat screen shows the toolbar icon; the others show the drawer label as
		// title.
		if (TAG.equals("WEBBOAT")){
			toolbarIcon.setVisibility(View.VISIBLE);
			actionBar.setDisplayShowTitleEnabled(false);
		}else{
			toolbarIcon.setVisibility(View.GONE);
			actionBar.setDisplayShowTitleEnabled(true);
		}

		// For positions beyond the label array, such as the footer, indexing throws; the exception
		// is only printed and the old title stays.
		try {
			toolbar.setTitle(drawerItems[position]);
			// kept by the action bar, which shows it again when the title is re-enabled
			actionBar.setTitle(drawerItems[position]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		drawerLayout.closeDrawer(drawerList);
	}
	/**
	 * Applies English and stores "en" under "lang", then starts a new MainActivity and finishes
	 * this one so every view is rebuilt in the new language.
	 */
	public void setLangEng(View v) {
	        setDefaultLocale(this, Locale.ENGLISH);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
	}

	/**
	 * Same restart as setLangEng; the saved language is "es", and the country part is not stored.
	 */
	public void setLangEsp(View v) {
		Locale new_loc = new Locale("es", "ES");
            setDefaultLocale(this, new_loc);
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
	}

	/**
	 * Opens a fixed web page with any app that handles ACTION_VIEW for that URL.
	 */
	public void goToLuis(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
		startActivity(browserIntent);
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		drawerToggle.onConfigurationChanged(newConfig);
		// Also called directly by setDefaultLocale, so it must not assume a real rotation took
		// place. It reapplies the icon and title visibility that selectFragment chose for TAG.
		rotation=true;
		if(TAG.equals("WEBBOAT")) toolbarIcon.setVisibility(View.VISIBLE);
		else toolbarIcon.setVisibility(View.GONE);
		
		actionBar.setDisplayShowTitleEnabled(!TAG.equals("WEBBOAT"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The webBoat is looked up by the tag selectFragment gave it, and it decides whether the
		// menu carries the admin password entry.
		if (TAG.equals("WEBBOAT")){
			FragmentManager fm = getSupportFragmentManager();

			webBoat fragment = (webBoat) fm.findFragmentByTag(TAG);

			if (!fragment.showChangePasswordAdminMenu()){
				getMenuInflater().inflate(R.menu.webboatnopw, menu);
			} else {
				getMenuInflater().inflate(R.menu.webboat, menu);
			}
		}

		return true;
	}

	// Save selected drawer menu option when there
	// is a screen orientation change
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// drawerItems is stored too, since onCreate takes the labels from the bundle when
		// restoring.
		outState.putInt("curChoice", currentPosition);
		outState.putString("TAG", TAG);
		outState.putStringArray("drawerItems", drawerItems);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.out.println(item.getItemId());


		// Every webBoat action below runs only while TAG is WEBBOAT; exceptions are swallowed and
		// the item counts as handled either way.
		switch (item.getItemId()) {
			case android.R.id.home:  //navigation drawer activated and pressed app icon
				// The app icon toggles the drawer open or closed.
				if (drawerLayout.isDrawerOpen(drawerList)) {
					drawerLayout.closeDrawer(drawerList);
				} else {
					drawerLayout.openDrawer(drawerList);
				}
				return true;
				//action bar menu options selected
			case R.id.action_refresh:
				// If the webboat fragment is not loaded simply don't reload. Just exit
				// wihtout ack of this try
				try {

					FragmentManager fm = getSupportFragmentManager();

					if (TAG.equals("WEBBOAT")){

						webBoat fragment = (webBoat) fm.findFragmentByTag(TAG);
						fragment.reload();

					}

				} catch(Exception e) {
					e.printStackTrace();
				}
				return true;


			case R.id.mn_webboat_password:
				try {
					FragmentManager fm = getSupportFragmentManager();
					if (TAG.equals("WEBBOAT")){
						webBoat fragment = (webBoat) fm.findFragmentByTag(TAG);
						// If the password entry is no longer allowed, the item is hidden instead
						// of acting.
						if (fragment.showChangePasswordAdminMenu()){
							fragment.changePassword();
						} else {
							item.setVisible(false);
						}
						return true;

					}
				} catch(Exception e) {

				}
				return true;


			case R.id.mn_webboat_restart:
				try {
					FragmentManager fm = getSupportFragmentManager();
					if (TAG.equals("WEBBOAT")){
						webBoat fragment = (webBoat) fm.findFragmentByTag(TAG);
						fragment.restart();
						return true;

					}
				} catch(Exception e) {

				}
				return true;

			case R.id.mn_webboat_changeSSID:
				try {
					FragmentManager fm = getSupportFragmentManager();
					if (TAG.equals("WEBBOAT")){
						webBoat fragment = (webBoat) fm.findFragmentByTag(TAG);
						fragment.changeSSID();
						return true;

					}
				} catch(Exception e) {

				}
				return true;

			case R.id.mn_webboat_reset:
				try {
					FragmentManager fm = getSupportFragmentManager();
					if (TAG.equals("WEBBOAT")){
						webBoat fragment = (webBoat) fm.findFragmentByTag(TAG);
						fragment.reset();
						return true;

					}
				} catch(Exception e) {

				}
				return true;


			default:
				return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Uses a separate preferences file named after this class, not the pkey file used elsewhere.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	/**
	 * Returns the installed versionCode; failing to find this app's own package is turned into an
	 * unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}	
	/**
	 * This overload also stores the locale's language under "lang", e.g. "es".
	 */
	private void setDefaultLocale(Context c, Locale loc){
		Locale.setDefault(loc);
		  Configuration config = new Configuration();
		  config.locale = loc;
		  Resources res =c.getResources();
		  res.updateConfiguration(config, res.getDisplayMetrics());
		  onConfigurationChanged(config);
		  saveData("lang", loc.getLanguage());
	}
	  /**
	   * Unlike the Locale overload, this one does not write "lang"; onCreate uses it to reapply a
	   * value already stored.
	   */
	  private void setDefaultLocale(Context c, String l){
		Locale loc = new Locale(l);
		Locale.setDefault(loc);
		  Configuration config = new Configuration();
		  config.locale = loc;
		  Resources res =c.getResources();
		  res.updateConfiguration(config, res.getDisplayMetrics());
		  onConfigurationChanged(config);
	  }
	  
		/**
		 * Reads from the private pkey file, returning "en" when the key is absent.
		 */
		private String readStringData(String name){				
			SharedPreferences prefs = getSharedPreferences(
					getString(R.string.pkey), Context.MODE_PRIVATE);
			return prefs.getString(name, "en");	
		}
		  
		private void saveData(String name, String value){
		    	SharedPreferences prefs = getSharedPreferences(getString(R.string.pkey), Context.MODE_PRIVATE);
		    	
		        SharedPreferences.Editor edit = prefs.edit();         
		        edit.putString(name,value);
		        edit.commit();     
		    }
		  
	/**
	 * Any exception from the deletion is swallowed.
	 */
	public static void deleteCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes children depth first and then the directory itself; plain files go straight to
	 * delete. The first failure returns false at once, leaving the remaining entries in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

}
