/*
 * Shared Robolectric setup for the screen tests. Before each test it fakes a connected Wi-Fi
 * network and starts RouterStandIn, and after each test it stops the router. The static helpers
 * let tests wait on the main looper, find and fill the newest alert dialog, read the app's
 * preferences and launch MainActivity. loggedIn combines them into the usual first step of a test.
 */
package it.luis.yachtconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import router.RouterStandIn;

/** Points the emulated Wi-Fi at this machine and starts the router stand-in on 127.0.0.1:80. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected RouterStandIn router;

	@Before
	public void startRouter() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The phone's own Wi-Fi address; MainScreenTest checks that webBoat's lookup turns it into
		// the address the router listens on.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
		shadowOf(info).setBSSID(RouterStandIn.OWN_BSSID);
		// The network is also registered as a connected TYPE_WIFI link, so the app sees an active
		// Wi-Fi connection.
		shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		router = new RouterStandIn("127.0.0.1", 80);
		router.start();
	}

	@After
	public void stopRouter() {
		router.stop();
	}

	/** Runs the main looper until the condition holds, for 15 s at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// Idling runs posted work, including AsyncTask onPostExecute callbacks. The 20 ms sleep
		// lets background threads progress between checks, and 15 s without the condition fails
		// the test.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The newest dialog on screen that is not a loading dialog, or null. */
	protected static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			// ProgressDialog is itself an AlertDialog, so it is excluded explicitly; searching
			// from the newest skips dialogs already dismissed.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
		}
		return null;
	}

	/** Waits for a dialog, types into its fields by id (0 for a dialog whose view is the field), presses a button. */
	protected static void answer(int button, Object... idsAndTexts) throws InterruptedException {
		waitFor(() -> dialog() != null);
		AlertDialog d = dialog();
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			int id = (Integer) idsAndTexts[i];
			// Id 0 takes the first EditText in the window, for dialogs such as changeSSID's whose
			// whole view is one EditText.
			EditText field = id == 0 ? firstEditText(d.getWindow().getDecorView()) : (EditText) d.findViewById(id);
			field.setText((String) idsAndTexts[i + 1]);
		}
		d.getButton(button).performClick();
		// Idles after the click so the button's handler, and anything it posts, has run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText firstEditText(android.view.View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = firstEditText(g.getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	protected static SharedPreferences prefs() {
		Context c = RuntimeEnvironment.getApplication();
		return c.getSharedPreferences(c.getString(R.string.pkey), Context.MODE_PRIVATE);
	}

	/** Launches the app, answers the router password and waits for the status. */
	protected static MainActivity loggedIn(String password) throws InterruptedException {
		MainActivity main = launch().get();
		answer(AlertDialog.BUTTON_POSITIVE, R.id.wifi_password, password);
		// Waits for the Operator label of the status text, which appears only after ReadStatus has
		// succeeded.
		waitFor(() -> status(main).contains("Operator"));
		return main;
	}

	protected static String status(MainActivity main) {
		return ((android.widget.TextView) main.findViewById(R.id.webboat_status)).getText().toString();
	}

	protected static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}
}
