package it.luis.yachtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import router.RouterStandIn;

public class RouterScreenTest extends AppTestBase {

	private static void applied() {
		prefs().edit().putString("-gx-pcheck", "true").commit();
	}

	private static boolean hasMenuItem(MainActivity main, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(id) != null;
	}

	@Test
	public void loginShowsStatusAndRefreshLogsInAgain() throws Exception {
		applied();
		MainActivity main = launch().get();
		assertFalse(hasMenuItem(main, R.id.mn_webboat_password));
		answer(AlertDialog.BUTTON_POSITIVE, R.id.wifi_password, RouterStandIn.DEFAULT_PASSWORD);
		waitFor(() -> status(main).contains("Operator"));
		assertTrue(status(main).contains("Operator: Vodafone\nConnection: LTE\nAPN: internet\nWi-Fi name: WeBBoat"));
		assertEquals(RouterStandIn.DEFAULT_PASSWORD, prefs().getString("routpass", ""));
		assertTrue(hasMenuItem(main, R.id.mn_webboat_password));

		router.apn = "web.omnitel.it";
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		waitFor(() -> status(main).contains("APN: web.omnitel.it"));
		assertNull(dialog());
	}

	@Test
	public void emptyRefusedAndUnansweredPasswordsAskAgain() throws Exception {
		applied();
		MainActivity main = launch().get();
		answer(AlertDialog.BUTTON_POSITIVE, R.id.wifi_password, "");
		assertEquals(main.getString(R.string.wb_error_password_empty), ShadowToast.getTextOfLatestToast());
		answer(AlertDialog.BUTTON_POSITIVE, R.id.wifi_password, "guess");
		waitFor(() -> main.getString(R.string.wb_error_password_wrong).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", prefs().getString("routpass", ""));
		assertEquals(main.getString(R.string.wb_alert_router_password_title), shadowOf(dialog()).getTitle().toString());
		router.stop();
		answer(AlertDialog.BUTTON_POSITIVE, R.id.wifi_password, RouterStandIn.DEFAULT_PASSWORD);
		waitFor(() -> main.getString(R.string.read_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(hasMenuItem(main, R.id.mn_webboat_password));
	}

	@Test
	public void adminPasswordChangesOnlyWhenBothMatch() throws Exception {
		applied();
		MainActivity main = loggedIn(RouterStandIn.DEFAULT_PASSWORD);
		shadowOf(main).clickMenuItem(R.id.mn_webboat_password);
		answer(AlertDialog.BUTTON_POSITIVE, R.id.admin_password, "sea-1", R.id.admin_password_confirm, "sea-2");
		assertEquals(main.getString(R.string.wb_error_password_match), ShadowToast.getTextOfLatestToast());
		assertEquals(RouterStandIn.DEFAULT_PASSWORD, router.password);

		shadowOf(main).clickMenuItem(R.id.mn_webboat_password);
		answer(AlertDialog.BUTTON_POSITIVE, R.id.admin_password, "sea-1", R.id.admin_password_confirm, "sea-1");
		waitFor(() -> "sea-1".equals(router.password));
		waitFor(() -> "sea-1".equals(prefs().getString("routpass", "")));
		assertEquals(main.getString(R.string.wb_password_changed), ShadowToast.getTextOfLatestToast());
		((android.widget.TextView) main.findViewById(R.id.webboat_status)).setText("");
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		waitFor(() -> status(main).contains("Operator"));
	}

	@Test
	public void restartWaitsForTheRouterAndLogsInAgain() throws Exception {
		applied();
		router.rebootMillis = 1000;
		MainActivity main = loggedIn(RouterStandIn.DEFAULT_PASSWORD);
		((android.widget.TextView) main.findViewById(R.id.webboat_status)).setText("");
		shadowOf(main).clickMenuItem(R.id.mn_webboat_restart);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> status(main).contains("Operator"));
		assertEquals(1, router.reboots);
	}

	@Test
	public void wifiNameChangesAndAnEmptyOneIsRefused() throws Exception {
		applied();
		MainActivity main = loggedIn(RouterStandIn.DEFAULT_PASSWORD);
		shadowOf(main).clickMenuItem(R.id.mn_webboat_changeSSID);
		answer(AlertDialog.BUTTON_POSITIVE, 0, "  ");
		assertEquals(main.getString(R.string.wb_error_ssid), ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.mn_webboat_changeSSID);
		answer(AlertDialog.BUTTON_POSITIVE, 0, "Sea Breeze");
		waitFor(() -> status(main).contains("Wi-Fi name: Sea Breeze"));
		assertEquals("Sea Breeze", router.ssid);
	}

	@Test
	public void resetRestoresFactorySettingsAndAsksThePasswordAgain() throws Exception {
		applied();
		router.rebootMillis = 1000;
		router.password = "mine";
		router.ssid = "Sea Breeze";
		MainActivity main = loggedIn("mine");
		shadowOf(main).clickMenuItem(R.id.mn_webboat_reset);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialog() != null);
		assertEquals(main.getString(R.string.wb_alert_router_password_title), shadowOf(dialog()).getTitle().toString());
		assertEquals(RouterStandIn.DEFAULT_PASSWORD, router.password);
		assertEquals(RouterStandIn.DEFAULT_SSID, router.ssid);
		assertEquals("", prefs().getString("routpass", "x"));
		assertFalse(hasMenuItem(main, R.id.mn_webboat_password));
	}

	@Test
	public void firstRunWizardGoesThroughWifiThenApn() throws Exception {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("it");
		MainActivity main = loggedIn(RouterStandIn.DEFAULT_PASSWORD);
		Intent wifiStep = shadowOf(main).getNextStartedActivity();
		assertEquals(webBoat_ScanWiFi.class.getName(), wifiStep.getComponent().getClassName());
		assertTrue(wifiStep.getBooleanExtra("wizard", false));
		webBoat_ScanWiFi scan = Robolectric.buildActivity(webBoat_ScanWiFi.class, wifiStep).setup().get();
		shadowOf(scan).clickMenuItem(R.id.action_skip);
		assertEquals(10083, shadowOf(scan).getResultCode());
		shadowOf(main).receiveResult(wifiStep, 10083, shadowOf(scan).getResultIntent());

		Intent apnStep = shadowOf(main).getNextStartedActivity();
		assertEquals(webBoat_APN.class.getName(), apnStep.getComponent().getClassName());
		assertTrue(apnStep.getBooleanExtra("wizard", false));
		webBoat_APN menu = Robolectric.buildActivity(webBoat_APN.class, new Intent(apnStep)).setup().get();
		shadowOf(menu).clickMenuItem(R.id.action_apn_prefer);
		shadowOf(main).receiveResult(apnStep, 10083, shadowOf(menu).getResultIntent());
		Intent preferStep = shadowOf(main).getNextStartedActivity();
		assertEquals("prefer", preferStep.getStringExtra("prefer"));
		assertTrue(preferStep.getBooleanExtra("wizard", false));

		webBoat_APN apn = Robolectric.buildActivity(webBoat_APN.class, apnStep).setup().get();
		ListView list = (ListView) apn.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		list.performItemClick(null, 1, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(apn::isFinishing);
		assertEquals(10082, shadowOf(apn).getResultCode());
		waitFor(() -> "ibox.tim.it".equals(router.apn));
		shadowOf(main).receiveResult(apnStep, 10082, shadowOf(apn).getResultIntent());
		waitFor(() -> status(main).contains("APN: ibox.tim.it"));
		assertEquals("true", prefs().getString("-gx-pcheck", ""));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
