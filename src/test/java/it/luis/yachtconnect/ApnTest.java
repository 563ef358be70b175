/*
 * Robolectric tests of the APN flow against RouterStandIn. Each test logs in through webBoat and
 * presses its APN button. It then builds the APN list or the country picker from the intent that
 * was started and drives its list and dialogs. The emulated network country decides which built-in
 * list is shown. Assertions read back row texts, icons and colors, and the form fields the router
 * received. Results are checked through the activity's result code and extras, and one test hands
 * them back to MainActivity to see the status line change.
 */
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
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import router.RouterStandIn;

public class ApnTest extends AppTestBase {

	/**
	 * Sets the country code of the emulated telephony service: "it" gives the Italy list with nine
	 * rows, "jp" a list with no entries.
	 */
	private static void country(String iso) {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
	}

	/** Logs in and presses WeBBoat's APN button; returns the intent it starts. */
	private Intent apnButton() throws InterruptedException {
		// A set setup flag keeps ReadStatus from starting the wizard, so the next started activity
		// is the one from the APN button.
		prefs().edit().putString("-gx-pcheck", "true").commit();
		MainActivity main = loggedIn(RouterStandIn.DEFAULT_PASSWORD);
		main.findViewById(R.id.webboat_apn).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * rows counts the header row too; the wait covers lists that are filled after setup returns
	 * and fails at waitFor's limit.
	 */
	private static <T extends android.app.Activity> T open(Class<T> type, Intent intent, int rows) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
		return activity;
	}

	/**
	 * Builds a fresh row with no view to recycle, so it shows only the adapter's binding for that
	 * position.
	 */
	private static View row(android.app.Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The view argument is null, and the position also serves as the id.
	 */
	private static void choose(android.app.Activity a, int position) {
		((ListView) a.findViewById(R.id.listView1)).performItemClick(null, position, position);
	}

	@Test
	public void simCountryListSendsTheChosenApnAndWeBBoatShowsIt() throws Exception {
		country("it");
		prefs().edit().putString("-gx-pcheck", "true").commit();
		MainActivity main = loggedIn(RouterStandIn.DEFAULT_PASSWORD);
		main.findViewById(R.id.webboat_apn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("default", intent.getStringExtra("place"));
		webBoat_APN apn = open(webBoat_APN.class, intent, 9);
		assertNotNull(((ImageView) row(apn, 0).findViewById(R.id.country_icon)).getDrawable());
		assertEquals("APN - Italy", text(row(apn, 0), R.id.country_name));
		int red = apn.getResources().getColor(R.color.red);
		assertEquals("TIM", text(row(apn, 1), R.id.apn_provider));
		assertTrue(red != ((TextView) row(apn, 1).findViewById(R.id.apn_provider)).getCurrentTextColor());
		assertEquals("web.omnitel.it", text(row(apn, 3), R.id.apn_name));
		assertEquals(red, ((TextView) row(apn, 3).findViewById(R.id.apn_provider)).getCurrentTextColor());
		ListView list = (ListView) apn.findViewById(R.id.listView1);
		// Rebinding row 3's red view to row 1 must clear the red, so a recycled view keeps no
		// color from its last use.
		View recycled = list.getAdapter().getView(1, row(apn, 3), list);
		assertTrue(red != ((TextView) recycled.findViewById(R.id.apn_provider)).getCurrentTextColor());

		choose(apn, 3);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(apn::isFinishing);
		assertEquals(10081, shadowOf(apn).getResultCode());
		assertEquals("ok", shadowOf(apn).getResultIntent().getStringExtra("updated"));
		assertEquals("web.omnitel.it", router.apn);
		assertEquals("none", router.authMode);
		// With the connection type the status reported, the form names an interface and has no
		// dial number, the reverse of the test that forces isLTE false.
		assertEquals("eth1", router.apnForm.get("cbid.network.ppp.ifname"));
		assertNull(router.apnForm.get("cbid.network.ppp.dialnumber"));
		// Delivers the result to MainActivity as if the APN screen had returned it, so webBoat
		// reads the status again and shows the new APN.
		shadowOf(main).receiveResult(intent, 10081, shadowOf(apn).getResultIntent());
		waitFor(() -> status(main).contains("APN: web.omnitel.it"));
	}

	@Test
	public void failedApnPostIsNotTakenAsAppliedAndClosesTheLoadingDialog() throws Exception {
		country("it");
		Intent intent = apnButton();
		// Cleared so the final assertion shows that a failed post does not set the flag.
		prefs().edit().remove("-gx-pcheck").commit();
		// With the router stopped every post fails, both from the APN list and from the custom
		// dialog.
		router.stop();
		webBoat_APN apn = open(webBoat_APN.class, intent, 9);
		choose(apn, 3);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		webBoat_APNChange change = open(webBoat_APNChange.class, intent, 8);
		change.findViewById(R.id.apn_custom_alert).performClick();
		answer(AlertDialog.BUTTON_POSITIVE, R.id.apn_title_value, "Boat SIM", R.id.apn_name_value, "boat.apn");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Neither screen closes on failure, and each one closes its loading dialog.
		assertFalse(apn.isFinishing() || change.isFinishing());
		assertEquals("", prefs().getString("-gx-pcheck", ""));
	}

	@Test
	public void countryWithoutListShowsOnlyTheDashRow() throws Exception {
		country("jp");
		webBoat_APN apn = open(webBoat_APN.class, apnButton(), 2);
		// A header plus two more rows; the row at 1 shows only a dash, and choosing it opens no
		// confirmation.
		assertEquals(2, ((ListView) apn.findViewById(R.id.listView1)).getAdapter().getCount() - 1);
		assertEquals("-", text(row(apn, 1), R.id.apn_provider));
		choose(apn, 1);
		assertNull(dialog());
	}

	@Test
	public void countryPickerListsEveryCountryAndOpensItsList() throws Exception {
		country("it");
		webBoat_APN apn = open(webBoat_APN.class, apnButton(), 9);
		shadowOf(apn).clickMenuItem(R.id.action_apn);
		Intent pick = shadowOf(apn).getNextStartedActivity();
		webBoat_APNChange change = open(webBoat_APNChange.class, pick, 8);
		// Rows 1 to 6 of the picker, after its header, in this order.
		String[] codes = {"DE", "ES", "FR", "GB", "IT", "US"};
		for (int i = 0; i < codes.length; i++) {
			assertEquals(codes[i], text(row(change, i + 1), R.id.apn_provider));
			assertNotNull(((ImageView) row(change, i + 1).findViewById(R.id.apn_icon)).getDrawable());
		}
		assertEquals("Spain", text(row(change, 2), R.id.apn_name));
		choose(change, 2);
		Intent spain = shadowOf(change).getNextStartedActivity();
		assertEquals("ES", spain.getStringExtra("place"));
		// The chosen country is stored in preferences as well as passed in the intent.
		assertEquals("ES", prefs().getString("-glomex-lplace", ""));
		webBoat_APN es = open(webBoat_APN.class, spain, 7);
		assertEquals("APN - Spain", text(row(es, 0), R.id.country_name));
		assertEquals("telefonica.es", text(row(es, 1), R.id.apn_name));
		es.onBackPressed();
		// Back from a country's list starts the picker again rather than just closing.
		assertEquals(webBoat_APNChange.class.getName(), shadowOf(es).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void customApnFromTheCountryPickerIsSavedAndSent() throws Exception {
		webBoat_APNChange change = open(webBoat_APNChange.class, apnButton(), 8);
		change.findViewById(R.id.apn_custom_alert).performClick();
		answer(AlertDialog.BUTTON_POSITIVE, R.id.apn_title_value, "Boat SIM", R.id.apn_name_value, "boat.apn");
		waitFor(change::isFinishing);
		assertEquals(10081, shadowOf(change).getResultCode());
		assertEquals("boat.apn", router.apn);
		assertEquals("none", router.authMode);
		// The custom APN is also written to prefer.html, read back here with webBoat_APN.read.
		assertTrue(webBoat_APN.read("prefer.html", change).contains("<span>boat.apn</span>"));
	}

	@Test
	public void customApnIsSavedSentWithChapAndOfferedInThePreferredList() throws Exception {
		country("it");
		Intent intent = apnButton();
		intent.putExtra("isLTE", false);
		webBoat_APN apn = open(webBoat_APN.class, intent, 9);
		apn.findViewById(R.id.apn_custom_alert).performClick();
		// A name made only of a space is refused with a toast, and nothing reaches the router.
		answer(AlertDialog.BUTTON_POSITIVE, R.id.apn_title_value, "My SIM", R.id.apn_name_value, " ");
		assertEquals(apn.getString(R.string.wb_error_register), ShadowToast.getTextOfLatestToast());
		assertTrue(router.apnForm.isEmpty());

		apn.findViewById(R.id.apn_custom_alert).performClick();
		waitFor(() -> dialog() != null);
		RadioButton chap = (RadioButton) dialog().findViewById(R.id.radio_chap);
		chap.performClick();
		answer(AlertDialog.BUTTON_POSITIVE, R.id.apn_title_value, "My SIM", R.id.apn_name_value, "my.apn",
				R.id.apn_username_value, "sailor", R.id.apn_password_value, "secret ");
		waitFor(apn::isFinishing);
		assertEquals(10081, shadowOf(apn).getResultCode());
		assertEquals("my.apn", router.apn);
		assertEquals("chap", router.authMode);
		assertEquals("sailor", router.apnUser);
		assertEquals("secret", router.apnPass);
		// With isLTE false the form carries a dial number and no interface name.
		assertEquals("*99#", router.apnForm.get("cbid.network.ppp.dialnumber"));
		assertNull(router.apnForm.get("cbid.network.ppp.ifname"));

		// Puts the router back on its default APN, so choosing from the preferred list has to send
		// my.apn again.
		router.apn = RouterStandIn.DEFAULT_APN;
		webBoat_APN again = open(webBoat_APN.class, intent, 9);
		shadowOf(again).clickMenuItem(R.id.action_apn_prefer);
		Intent preferred = shadowOf(again).getNextStartedActivity();
		assertEquals("prefer", preferred.getStringExtra("prefer"));
		webBoat_APN prefer = open(webBoat_APN.class, preferred, 2);
		assertEquals("My SIM", text(row(prefer, 1), R.id.apn_provider));
		assertEquals("my.apn", text(row(prefer, 1), R.id.apn_name));
		choose(prefer, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(prefer::isFinishing);
		assertEquals("my.apn", router.apn);
		assertEquals("sailor", router.apnUser);
	}

	@Test
	public void preferredListIsEmptyBeforeAnythingIsSaved() throws Exception {
		Intent intent = apnButton();
		intent.putExtra("prefer", "prefer");
		webBoat_APN prefer = open(webBoat_APN.class, intent, 1);
		assertEquals(1, ((ListView) prefer.findViewById(R.id.listView1)).getAdapter().getCount());
		// With nothing saved only the header remains, and its country icon is hidden.
		assertEquals(View.GONE, row(prefer, 0).findViewById(R.id.country_icon).getVisibility());
	}
}
