package it.luis.yachtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import router.RouterStandIn;

public class ScanWiFiTest extends AppTestBase {
	private MainActivity main;

	/** Logs in and presses WeBBoat's Wi-Fi button; returns the intent it starts. */
	private Intent wifiButton() throws InterruptedException {
		prefs().edit().putString("-gx-pcheck", "true").commit();
		main = loggedIn(RouterStandIn.DEFAULT_PASSWORD);
		main.findViewById(R.id.webboat_wifi).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static webBoat_ScanWiFi scan(Intent intent) throws InterruptedException {
		webBoat_ScanWiFi scan = Robolectric.buildActivity(webBoat_ScanWiFi.class, intent).setup().get();
		waitFor(() -> names(scan).size() > 0);
		return scan;
	}

	private static List<String> names(webBoat_ScanWiFi scan) {
		ListView list = (ListView) scan.findViewById(R.id.listView1);
		List<String> names = new ArrayList<String>();
		if (list.getAdapter() == null) return names;
		for (int i = 1; i < list.getAdapter().getCount(); i++) names.add(text(row(scan, i)));
		return names;
	}

	private static View row(webBoat_ScanWiFi scan, int position) {
		ListView list = (ListView) scan.findViewById(R.id.listView1);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.wifi_name)).getText().toString();
	}

	private static void choose(webBoat_ScanWiFi scan, int position) {
		((ListView) scan.findViewById(R.id.listView1)).performItemClick(null, position, position);
	}

	@Test
	public void securedNetworkAsksItsPasswordJoinsAndWeBBoatShowsIt() throws Exception {
		Intent intent = wifiButton();
		webBoat_ScanWiFi scan = scan(intent);
		assertEquals("[Marina Wi-Fi, Harbour Guest, Old Dock, Repeat Scan]", names(scan).toString());
		assertEquals(View.VISIBLE, row(scan, 1).findViewById(R.id.wifi_lock).getVisibility());
		assertEquals(View.INVISIBLE, row(scan, 2).findViewById(R.id.wifi_lock).getVisibility());
		assertEquals(R.drawable.ic_network_signal_4, shadowOf(((ImageView) row(scan, 1).findViewById(R.id.wifi_indicator)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_network_signal_1, shadowOf(((ImageView) row(scan, 3).findViewById(R.id.wifi_indicator)).getDrawable()).getCreatedFromResId());

		choose(scan, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		answer(AlertDialog.BUTTON_POSITIVE, R.id.wifi_password, "harbour2024");
		waitFor(scan::isFinishing);
		assertEquals(10083, shadowOf(scan).getResultCode());
		assertEquals("yes", shadowOf(scan).getResultIntent().getStringExtra("wifi"));
		assertEquals("Marina Wi-Fi", router.joined);
		assertEquals("harbour2024", prefs().getString("gpw_Marina Wi-Fi", ""));
		shadowOf(main).receiveResult(intent, 10083, shadowOf(scan).getResultIntent());
		waitFor(() -> status(main).contains("Joined Wi-Fi: Marina Wi-Fi"));
	}

	@Test
	public void openNetworkJoinsWithoutPassword() throws Exception {
		webBoat_ScanWiFi scan = scan(wifiButton());
		choose(scan, 2);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(scan::isFinishing);
		assertEquals("Harbour Guest", router.joined);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listScrollsAfterTheChosenNetworkCouldNotBeSent() throws Exception {
		for (int i = 1; i <= 9; i++) router.networks.add(new RouterStandIn.Network("Berth " + i, "0a:00:00:00:01:0" + i, "none", "", 40));
		webBoat_ScanWiFi scan = scan(wifiButton());
		router.stop();
		choose(scan, 2);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> scan.getString(R.string.read_error).equals(ShadowToast.getTextOfLatestToast()));
		((ListView) scan.findViewById(R.id.listView1)).scrollListBy(400);
	}

	@Test
	public void failedApplyIsNotReportedAsJoined() throws Exception {
		webBoat_ScanWiFi scan = scan(wifiButton());
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		choose(scan, 2);
		answer(AlertDialog.BUTTON_POSITIVE);
		for (int step = 0; step < 3; step++) {
			if (step == 2) router.stop();
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(scan.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void savedPasswordIsPrefilledAndCancelScansAgain() throws Exception {
		prefs().edit().putString("gpw_Old Dock", "12345").commit();
		webBoat_ScanWiFi scan = scan(wifiButton());
		choose(scan, 3);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialog() != null && dialog().findViewById(R.id.wifi_password) != null);
		assertEquals("12345", ((EditText) dialog().findViewById(R.id.wifi_password)).getText().toString());
		answer(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> names(scan).size() == 4);
		assertEquals("", router.joined);
	}

	@Test
	public void ownNetworkAndRouterNamesAreLeftOutAndRepeatScanFindsNewOnes() throws Exception {
		router.networks.add(new RouterStandIn.Network("Teltonika", "0a:00:00:00:00:05", "none", "", 60));
		router.networks.add(new RouterStandIn.Network("Glomex-WeBBoat-4G", "0a:00:00:00:00:06", "none", "", 60));
		webBoat_ScanWiFi scan = scan(wifiButton());
		assertEquals("[Marina Wi-Fi, Harbour Guest, Old Dock, Repeat Scan]", names(scan).toString());
		router.networks.add(new RouterStandIn.Network("Yacht Club", "0a:00:00:00:00:07", "none", "", 70));
		choose(scan, 4);
		waitFor(() -> names(scan).contains("Yacht Club"));
	}

	@Test
	public void wizardSkipAndBackAnswerNo() throws Exception {
		Intent intent = wifiButton();
		intent.putExtra("wizard", true);
		webBoat_ScanWiFi scan = scan(intent);
		scan.onBackPressed();
		assertEquals(10083, shadowOf(scan).getResultCode());
		assertEquals("no", shadowOf(scan).getResultIntent().getStringExtra("wifi"));
	}

	@Test
	public void unreachableRouterGivesReadError() throws Exception {
		Intent intent = wifiButton();
		router.stop();
		webBoat_ScanWiFi scan = Robolectric.buildActivity(webBoat_ScanWiFi.class, intent).setup().get();
		waitFor(() -> scan.getString(R.string.read_error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ListView) scan.findViewById(R.id.listView1)).getAdapter());
	}
}
