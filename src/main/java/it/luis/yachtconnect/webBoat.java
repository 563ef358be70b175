/*
 * Drives the router's web admin over HTTP. onCreateView finds the router's address and starts
 * login, and Login stores the session in cookie and token. ReadStatus, Send and the APN and Wi-Fi
 * activities all reuse that pair. Every network step is an AsyncTask that shows the shared loading
 * dialog in onPreExecute and closes it in onPostExecute, so results arrive on the UI thread. A
 * status read without the setup flag starts a wizard that chains the Wi-Fi screen and then the APN
 * screen through onActivityResult. Restart and reset end in WaitForRouter, which polls until the
 * admin page answers and then logs in again.
 */
package it.luis.yachtconnect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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
 * Router screen: logs in to the router's web admin at the Wi-Fi gateway, shows its status and
 * opens the APN and Wi-Fi screens. The session is the sysauth cookie and the stok token that the
 * other screens receive.
 */
public class webBoat extends Fragment {
	/**
	 * Session state: ip is replaced in onCreateView before any request, cookie and token stay
	 * empty until Login succeeds, and ReadStatus fills operator for the APN screen.
	 */
	private String 	ip = "192.168.1.1",
					cookie = "",
					token = "",
					operator = "";
	/**
	 * logged gates the buttons and changes with every login or reset. isLTE comes from the status
	 * page's connection type. wizard is true while the setup chain started by ReadStatus runs, so
	 * a second status read does not start it again.
	 */
	private boolean logged = false, isLTE = false, wizard = false;
	private View rootView;
	private TextView status;
	/**
	 * One dialog field shared by every task: each show replaces it, and hide dismisses whichever
	 * was shown last.
	 */
	private ProgressDialog pd;

	public webBoat(){

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.webboat, container, false);
		status = (TextView) rootView.findViewById(R.id.webboat_status);
		// Called with true this yields the Wi-Fi gateway's address; every request URL below is
		// built from it.
		ip = Global.getIPWifiConnected(getActivity(), true);
		rootView.findViewById(R.id.webboat_apn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a session a press only logs in; the screen opens on a later press once
				// logged is true.
				if (logged) openAPN(false, "");
				else login();
			}
		});
		rootView.findViewById(R.id.webboat_wifi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (logged) openScanWiFi(false);
				else login();
			}
		});
		// A fragment restored after rotation is replaced at once by a new one, which logs in.
		if (savedInstanceState == null) login();
		return rootView;
	}

	/**
	 * True only after a successful Login, until the next Login starts or a reset is sent.
	 */
	public boolean showChangePasswordAdminMenu(){
		return logged;
	}

	/**
	 * Logs in from scratch, which also reads the status again; the stored password is reused, so
	 * no prompt appears unless it was cleared.
	 */
	public void reload(){
		login();
	}

	/**
	 * The password of this session is kept under "routpass"; while it is empty it is asked.
	 */
	private void login(){
		String pass = readStringData("routpass");
		if (pass.equals("")) alertPassword();
		else new Login(pass).execute(0);
	}

	/**
	 * wiz marks the screen as a wizard step, and prefer is passed on unchanged. Both screens use
	 * request code 10080, so onActivityResult tells them apart by result code and extras, never by
	 * request code.
	 */
	private void openAPN(boolean wiz, String prefer){
		Intent apn = new Intent(getActivity(), webBoat_APN.class);
		apn.putExtra("cookie", cookie);
		apn.putExtra("token", token);
		apn.putExtra("wizard", wiz);
		apn.putExtra("isLTE", isLTE);
		apn.putExtra("place", "default");
		apn.putExtra("provider", operator);
		apn.putExtra("prefer", prefer);
		startActivityForResult(apn, 10080);
	}

	private void openScanWiFi(boolean wiz){
		Intent scan = new Intent(getActivity(), webBoat_ScanWiFi.class);
		scan.putExtra("cookie", cookie);
		scan.putExtra("token", token);
		scan.putExtra("wizard", wiz);
		startActivityForResult(scan, 10080);
	}

	/**
	 * In the wizard, 10083 from the Wi-Fi step (it carries "wifi") opens the APN step, and 10083
	 * from the APN step opens its preferred list. Any other result ends the wizard; 10081, 10082
	 * and 10083 also redraw the status.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 10083 && wizard) {
			openAPN(true, data.hasExtra("wifi") ? "" : "prefer");
			return;
		}
		// Any other result, including a cancelled screen, leaves the wizard; the next status read
		// restarts it only while the setup flag is still unset.
		wizard = false;
		if (resultCode == 10081 || resultCode == 10082 || resultCode == 10083) new ReadStatus().execute(0);
	}

	/**
	 * The dialog cannot be dismissed by tapping outside it; Cancel leaves logged false, so the
	 * buttons ask again.
	 */
	private void alertPassword(){
		final View v = getActivity().getLayoutInflater().inflate(R.layout.webboat_alert_password, null);
		new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.wb_alert_router_password_title))
			.setView(v)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.wb_alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id){
					String pass = ((EditText) v.findViewById(R.id.wifi_password)).getText().toString();
					if (pass.equals("")) {
						launchToast(getString(R.string.wb_error_password_empty));
						// An empty entry shows a toast and reopens the same dialog, until a
						// password is given or Cancel is pressed.
						alertPassword();
					} else new Login(pass).execute(0);
				}
			})
			.setNegativeButton(getString(R.string.wb_alert_cancel), null)
			.create().show();
	}

	/**
	 * Posted only when both entries match and are not empty; on success Send stores pw1 as the new
	 * saved password.
	 */
	public void changePassword(){
		final View v = getActivity().getLayoutInflater().inflate(R.layout.webboat_alert_admin, null);
		new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.menu_password))
			.setView(v)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.wb_alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id){
					String pw1 = ((EditText) v.findViewById(R.id.admin_password)).getText().toString();
					String pw2 = ((EditText) v.findViewById(R.id.admin_password_confirm)).getText().toString();
					if (pw1.equals("")) launchToast(getString(R.string.wb_error_password_empty));
					else if (!pw1.equals(pw2)) launchToast(getString(R.string.wb_error_password_match));
					else new Send("/admin/system/admin", "cbid.system._pass.pw1", pw1, "cbid.system._pass.pw2", pw2).execute(0);
				}
			})
			.setNegativeButton(getString(R.string.wb_alert_cancel), null)
			.create().show();
	}

	public void restart(){
		// Each call builds a fresh Send because an AsyncTask runs only once; it is executed only
		// if the user confirms.
		confirm(getString(R.string.wb_alert_confirm_restart_body), new Send("/admin/system/reboot", "reboot", "1"));
	}

	public void reset(){
		confirm(getString(R.string.wb_alert_confirm_reset_body), new Send("/admin/system/flashops", "reset", "1"));
	}

	public void changeSSID(){
		final EditText name = new EditText(getActivity());
		new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.wb_alert_ssid_title))
			.setView(name)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.wb_alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id){
					// The name is trimmed, so a name of spaces alone counts as empty.
					String ssid = name.getText().toString().trim();
					if (ssid.equals("")) launchToast(getString(R.string.wb_error_ssid));
					else new Send("/admin/network/wireless/radio0.network1", "cbid.wireless.default_radio0.ssid", ssid).execute(0);
				}
			})
			.setNegativeButton(getString(R.string.wb_alert_cancel), null)
			.create().show();
	}

	private void confirm(String body, final Send send){
		new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.wb_alert_confirm_title))
			.setMessage(body)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.wb_alert_confirm_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id){
					send.execute(0);
				}
			})
			.setNegativeButton(getString(R.string.wb_alert_confirm_cancel), null)
			.create().show();
	}

	/**
	 * A new client per request, with 30 s limits for connecting and for waiting on data, so a
	 * silent router ends in an IOException rather than blocking the task.
	 */
	private static HttpClient newClient(){
		HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, 30000);
		HttpConnectionParams.setSoTimeout(myParams, 30000);
		return new DefaultHttpClient(myParams);
	}

	/**
	 * Posts root and the password to the login page. The router answers a good password with a
	 * redirect to ";stok=<token>" and the sysauth cookie; the result is null when it does not
	 * answer.
	 */
	private class Login extends AsyncTask<Integer, Integer, Boolean> {
		String password;

		public Login(String p){
			password = p;
		}

		@Override
		protected void onPreExecute(){
			// Cleared first, so a failed attempt leaves the buttons on the login path.
			logged = false;
			showLoadingAlert();
		}

		@Override
		protected Boolean doInBackground(Integer... params){
			// The login form goes without a cookie, and only the answer's headers are read; the
			// body is ignored.
			HttpPost httppost = new HttpPost("http://" + ip + "/cgi-bin/luci");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username", "root"));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = newClient().execute(httppost);
				Header location = response.getFirstHeader("Location");
				Header setCookie = response.getFirstHeader("Set-Cookie");
				// An answer lacking either header or the token marker counts as a refused password
				// (false), not as a network error.
				if (location == null || setCookie == null || !location.getValue().contains(";stok=")) return false;
				// Takes everything after the marker, whose length is 6: a Location ending in
				// ";stok=ab12" gives token "ab12".
				token = location.getValue().substring(location.getValue().indexOf(";stok=") + 6);
				// Keeps only name=value from the cookie header: "sysauth=x9; path=/" gives
				// "sysauth=x9", which later requests send back as Cookie.
				cookie = setCookie.getValue().split(";")[0];
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				// null rather than false, so onPostExecute can tell an unreachable router from a
				// wrong password and keep the stored one.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result){
			hideLoadingAlert();
			if (result == null) {
				launchToast(getString(R.string.read_error));
			} else if (result) {
				logged = true;
				saveString("routpass", password);
				new ReadStatus().execute(0);
			} else {
				launchToast(getString(R.string.wb_error_password_wrong));
				// The refused password is forgotten before asking again, so a later login() also
				// prompts.
				saveString("routpass", "");
				alertPassword();
			}
			// Redraws the options menu now that logged is settled.
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Reads the router's status page. While "-gx-pcheck" is not "true" the setup wizard starts.
	 */
	private class ReadStatus extends AsyncTask<Integer, Integer, TagNode> {

		@Override
		protected void onPreExecute(){
			showLoadingAlert();
		}

		@Override
		protected TagNode doInBackground(Integer... params){
			// Uses the session from Login: the token goes in the path and the cookie in the
			// header.
			HttpGet httpget = new HttpGet("http://" + ip + "/cgi-bin/luci/;stok=" + token + "/admin/status/overview");
			httpget.setHeader("Cookie", cookie);
			try {
				// HtmlCleaner turns the page, even malformed markup, into a TagNode tree that cell
				// queries by XPath.
				return new HtmlCleaner().clean(newClient().execute(httpget).getEntity().getContent());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(TagNode node){
			hideLoadingAlert();
			if (node == null) {
				launchToast(getString(R.string.read_error));
				return;
			}
			operator = cell(node, "operator");
			// Exact match, so a missing cell ("") or any other connection type gives false.
			isLTE = cell(node, "conntype").equals("LTE");
			status.setText(getString(R.string.wb_status_operator, operator) + "\n"
					+ getString(R.string.wb_status_type, cell(node, "conntype")) + "\n"
					+ getString(R.string.wb_status_apn, cell(node, "apn")) + "\n"
					+ getString(R.string.wb_status_ssid, cell(node, "ssid")) + "\n"
					+ getString(R.string.wb_status_wifi, cell(node, "wifi")));
			// readStringData returns "" for an unset key, so a fresh install starts the wizard
			// after its first status read; wizard stays true until onActivityResult ends it.
			if (!wizard && !readStringData("-gx-pcheck").equals("true")) {
				wizard = true;
				openScanWiFi(true);
			}
		}

		/**
		 * Returns the trimmed text of the first td whose id attribute equals id, or "" when there
		 * is no such cell or the XPath fails. For example, <td id="apn"> web.x </td> gives
		 * "web.x".
		 */
		private String cell(TagNode node, String id){
			try {
				Object[] cells = node.evaluateXPath("//td[@id='" + id + "']");
				if (cells.length > 0) return ((TagNode) cells[0]).getText().toString().trim();
			} catch (XPatherException e) {
				e.printStackTrace();
			}
			return "";
		}
	}

	/**
	 * Posts one admin form. Afterwards a new password is kept in "routpass", a new SSID shows in
	 * the status, and after a reboot or a reset the router is awaited; a reset also forgets the
	 * password.
	 */
	private class Send extends AsyncTask<Integer, Integer, Boolean> {
		String url;
		/**
		 * Ordered form body: cbi.submit first, then the given pairs, then cbi.apply.
		 */
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		public Send(String u, String... pairs){
			url = u;
			nameValuePairs.add(new BasicNameValuePair("cbi.submit", "1"));
			// pairs alternate name and value, so their count must be even: ("reboot", "1") adds
			// one field.
			for (int i = 0; i < pairs.length; i += 2) nameValuePairs.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
			nameValuePairs.add(new BasicNameValuePair("cbi.apply", "Save"));
		}

		@Override
		protected void onPreExecute(){
			showLoadingAlert();
		}

		@Override
		protected Boolean doInBackground(Integer... params){
			HttpPost httppost = new HttpPost("http://" + ip + "/cgi-bin/luci/;stok=" + token + url);
			httppost.setHeader("Cookie", cookie);
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Only status 200 counts as applied; any other code or an IOException gives false.
				return newClient().execute(httppost).getStatusLine().getStatusCode() == 200;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result){
			hideLoadingAlert();
			if (!result) {
				launchToast(getString(R.string.read_error));
			} else if (url.equals("/admin/system/admin")) {
				// Index 0 is cbi.submit, so index 1 is the first given value. For changePassword
				// the list is [cbi.submit, pw1, pw2, cbi.apply], which gives pw1.
				saveString("routpass", nameValuePairs.get(1).getValue());
				launchToast(getString(R.string.wb_password_changed));
			} else if (url.equals("/admin/network/wireless/radio0.network1")) {
				new ReadStatus().execute(0);
			} else {
				// After a reset the stored password and the session are cleared before waiting. A
				// reboot keeps the password for the automatic login that follows.
				if (url.equals("/admin/system/flashops")) {
					saveString("routpass", "");
					logged = false;
					getActivity().supportInvalidateOptionsMenu();
				}
				new WaitForRouter().execute(0);
			}
		}
	}

	/**
	 * Asks for the login page every two seconds, for two minutes at most, until the router
	 * answers again; then logs in again.
	 */
	private class WaitForRouter extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute(){
			showLoadingAlert();
			pd.setMessage(getString(R.string.wb_loading_restart));
		}

		@Override
		protected Boolean doInBackground(Integer... params){
			// 60 tries, each after a 2 s pause, take at least 120 s; each probe can also take up
			// to the client's 30 s limits.
			for (int i = 0; i < 60; i++) {
				try {
					Thread.sleep(2000);
					// Any 200 from the login page ends the wait; other codes and connection errors
					// keep polling.
					if (newClient().execute(new HttpGet("http://" + ip + "/cgi-bin/luci")).getStatusLine().getStatusCode() == 200) return true;
				} catch (IOException e) {
					// not up yet
				} catch (InterruptedException e) {
					// Interruption ends the wait as a failure, without logging in.
					return false;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result){
			hideLoadingAlert();
			// login reuses the stored password; after a reset that password was cleared, so the
			// password dialog appears.
			if (result) login();
			else launchToast(getString(R.string.read_error));
		}
	}

	/**
	 * Failures, such as an activity that is already gone, are only logged; pd then keeps its
	 * previous value.
	 */
	public ProgressDialog showLoadingAlert(){
		try{
			pd = ProgressDialog.show(getActivity(), "", getString(R.string.wb_loading_text));
			pd.setCancelable(true);
		}catch(Exception e){
			e.printStackTrace();
		}
		return pd;
	}

	public void hideLoadingAlert(){
		try{
			// A null pd or a dialog whose window is gone throws here; the exception is only
			// logged.
			pd.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void launchToast(String msg){
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Both helpers use the private preferences file named by R.string.pkey; a missing key reads as
	 * "".
	 */
	private String readStringData(String name){
		SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pkey), Context.MODE_PRIVATE);
		return pref.getString(name, "");
	}

	private void saveString(String name, String value){
		SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pkey), Context.MODE_PRIVATE);
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// readStringData straight after sees the new value.
		pref.edit().putString(name, value).apply();
	}
}
