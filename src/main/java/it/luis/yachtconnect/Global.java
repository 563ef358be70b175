/*
 * Static helpers for the app: setLocale applies a language to a context's resources,
 * hideSoftKeyboard closes the input method for a view's window, and getIPWifiConnected turns the
 * current Wi-Fi address into dotted text. The language comes from the "locale" key of the default
 * preferences. If that key is absent, it falls back to the "lang" key of the app's private
 * preferences file, and then to "en".
 */
package it.luis.yachtconnect;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Locale;

public class Global extends Application {
	
	public static void setLocale(Context c){ 			
		 	String deflanguage=readStringData(c, "lang");
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(c);
				String language = prefs.getString("locale", deflanguage);
				  Locale locale=new Locale(language);
				  Locale.setDefault(locale);
				  Configuration config = new Configuration();
				  config.locale = locale;
				  Resources res =c.getResources();
				  res.updateConfiguration(config, res.getDisplayMetrics());
	  }
  
	private static String readStringData(Context c, String name){				
		SharedPreferences prefs = c.getSharedPreferences(
				c.getString(R.string.pkey), Context.MODE_PRIVATE);
		return prefs.getString(name, "en");	
	}
	
	public void hideSoftKeyboard(View v){
	  	InputMethodManager inputMethodManager = 
	  	    (InputMethodManager)  getSystemService(INPUT_METHOD_SERVICE);
	  		inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	  	  }
	
	public static String getIPWifiConnected(Context mContext, boolean webboat) {
		WifiManager mWifiManager = (WifiManager) mContext
				.getSystemService(Global.WIFI_SERVICE);
		
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		int mIpAddress = mWifiInfo.getIpAddress();
		// WifiInfo packs the first octet into the low byte, so on little-endian hosts the bytes
		// are reversed. This puts the first octet high and makes toByteArray yield the octets in
		// address order.
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			mIpAddress = Integer.reverseBytes(mIpAddress);
		}
		// A zero address, as when not connected, gives a one-byte array, which getByAddress
		// rejects, so the fixed fallback below is used.
		byte[] mIpByteArray = BigInteger.valueOf(mIpAddress).toByteArray();
		String mIpAddressString;
		try {
			mIpAddressString = InetAddress.getByAddress(mIpByteArray)
					.getHostAddress();
		} catch (UnknownHostException ex) {
			mIpAddressString = "192.168.1.1";
		}
		// With webboat set, the last octet becomes 1, e.g. a.b.c.d becomes a.b.c.1.
		if (webboat) {

			int cut = mIpAddressString.lastIndexOf(".");
			mIpAddressString = mIpAddressString.substring(0, cut) + ".1";

		}
		return mIpAddressString;
	}
}
