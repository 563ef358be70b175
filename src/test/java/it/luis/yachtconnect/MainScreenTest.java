/*
 * Robolectric tests of MainActivity's shell: the navigation drawer and its four entries, and
 * switching between webBoat and the product web pages. They also cover the language switch that
 * restarts the activity, the vendor link, and what survives rotation or is wiped on destroy.
 * Fragments are looked up by tag or by the content frame. The toolbar icon's visibility shows
 * which kind of fragment is active. Two tests call static helpers directly: deleteDir and
 * Global.getIPWifiConnected.
 */
package it.luis.yachtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestBase {

	private static View row(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.drawer_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static void choose(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.drawer_list);
		// Passes the real row view, then idles so the fragment transaction is committed before any
		// assertion.
		list.performItemClick(row(main, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Steps 60 frames of 16 ms, about a second, calling computeScroll each frame because the
	 * drawer's slide advances only from there.
	 */
	private static void settle(DrawerLayout drawer) {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	@Test
	public void startShowsToolbarDrawerAndWeBBoat() throws Exception {
		MainActivity main = launch().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.toolbarIcon).getVisibility());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("WEBBOAT") instanceof webBoat);
		ListView list = (ListView) main.findViewById(R.id.drawer_list);
		// Footer views are left out of the count, leaving the four entries.
		assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount());
		String[] names = {"WeBBoat", "Yacht Controller", "Yacht Thruster", "Yacht GraphX"};
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((TextView) row(main, i).findViewById(R.id.drawer_list_image_text)).getText().toString());
			assertNotNull(((ImageView) row(main, i).findViewById(R.id.drawer_list_image)).getDrawable());
		}
		// The checked row 0 has a color background, and the other rows have none.
		assertTrue(row(main, 0).getBackground() instanceof ColorDrawable);
		assertEquals(null, row(main, 1).getBackground());
		assertTrue(list.isItemChecked(0));

		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The home button toggles the drawer: the first press opens it and the second closes it.
		shadowOf(main).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(list));
		shadowOf(main).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(list));
	}

	@Test
	public void productPagesShowTheirAddressAndWeBBoatComesBack() {
		MainActivity main = launch().get();
		// Positions 1 to 3 map to these tags; each page loads its own address, hides the toolbar
		// icon and takes its row's text as the title.
		String[] tags = {"CONTROLLER", "THRUSTER", "GRAPHX"};
		String[] urls = {"http://www.product-a.example/", "http://www.product-b.example/", "http://www.product-c.example/"};
		for (int i = 1; i <= 3; i++) {
			choose(main, i);
			WWW page = (WWW) main.getSupportFragmentManager().findFragmentByTag(tags[i - 1]);
			assertEquals(urls[i - 1], shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
			assertEquals(View.GONE, main.findViewById(R.id.toolbarIcon).getVisibility());
			assertEquals(((TextView) row(main, i).findViewById(R.id.drawer_list_image_text)).getText(),
					((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getTitle());
		}
		choose(main, 0);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("WEBBOAT") instanceof webBoat);
		assertEquals(View.VISIBLE, main.findViewById(R.id.toolbarIcon).getVisibility());
	}

	@Test
	public void outOfRangePositionFallsBackToWeBBoat() {
		MainActivity main = launch().get();
		main.selectFragment(1);
		// Position 7 has no page, so the frame falls back to webBoat even after position 1 was
		// chosen.
		main.selectFragment(7);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof webBoat);
		assertEquals(View.VISIBLE, main.findViewById(R.id.toolbarIcon).getVisibility());
	}

	@Test
	public void spanishIsSavedAndTheRestartedAppSpeaksIt() {
		MainActivity main = launch().get();
		// setLangEsp finishes the activity and starts a new MainActivity. The rebuilt activity
		// shows Spanish texts, including the password dialog that webBoat opens at start.
		main.setLangEsp(null);
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		MainActivity spanish = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Redes Wi-Fi", ((TextView) spanish.findViewById(R.id.webboat_wifi)).getText().toString());
		assertEquals("Contraseña del router", shadowOf(dialog()).getTitle().toString());

		spanish.setLangEng(null);
		MainActivity english = Robolectric.buildActivity(MainActivity.class, shadowOf(spanish).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Wi-Fi networks", ((TextView) english.findViewById(R.id.webboat_wifi)).getText().toString());
	}

	@Test
	public void apnAndWifiScreensApplyTheSavedLanguage() throws Exception {
		// Only the stored "lang" value is set; the APN picker and Wi-Fi scan screens apply it
		// themselves when they are created.
		prefs().edit().putString("lang", "es").commit();
		Intent intent = new Intent().putExtra("place", "default").putExtra("prefer", "");
		webBoat_APNChange countries = Robolectric.buildActivity(webBoat_APNChange.class, intent).setup().get();
		ListView list = (ListView) countries.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("Elija el país", ((TextView) header.findViewById(R.id.country_name)).getText().toString());
		webBoat_ScanWiFi scan = Robolectric.buildActivity(webBoat_ScanWiFi.class, intent).setup().get();
		assertEquals("Redes Wi-Fi", scan.getString(R.string.wbb_scan_wifi));
	}

	@Test
	public void vendorLinkOpensTheBrowser() {
		MainActivity main = launch().get();
		main.goToLuis(null);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.vendor.example/", browser.getDataString());
	}

	@Test
	public void chosenScreenComesBackAfterRotation() {
		ActivityController<MainActivity> controller = launch();
		choose(controller.get(), 2);
		// Stored after launch and before the recreate; unlike the final destroy in the next test,
		// recreating keeps it.
		prefs().edit().putString("routpass", "admin01").commit();
		// recreate rebuilds the activity as a configuration change does; the chosen page, its
		// checked row and the hidden toolbar icon must all come back.
		MainActivity rotated = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		WWW page = (WWW) rotated.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals("http://www.product-b.example/", shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(((ListView) rotated.findViewById(R.id.drawer_list)).isItemChecked(2));
		assertEquals(View.GONE, rotated.findViewById(R.id.toolbarIcon).getVisibility());
		assertEquals("admin01", prefs().getString("routpass", ""));
	}

	@Test
	public void destroyClearsPinAndCache() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.pkey), Context.MODE_PRIVATE);
		prefs.edit().putString("-gx-pin", "1234").putString("routpass", "admin01").commit();
		File nested = new File(main.getCacheDir(), "a/b");
		assertTrue(nested.mkdirs());
		assertTrue(new File(nested, "page.html").createNewFile());
		// A full pause, stop and destroy sets the PIN and the router password to "" instead of
		// removing them, and deletes the cache folder tree.
		controller.pause().stop().destroy();
		assertEquals("", prefs.getString("-gx-pin", null));
		assertEquals("", prefs.getString("routpass", null));
		assertFalse(new File(main.getCacheDir(), "a").exists());
	}

	@Test
	public void deleteDirRemovesNestedFoldersAndStopsAtAFile() throws Exception {
		File top = new File(System.getProperty("java.io.tmpdir"), "yc-" + System.nanoTime());
		File deep = new File(top, "x/y/z");
		assertTrue(deep.mkdirs());
		assertTrue(new File(deep, "f").createNewFile());
		// deleteDir returns true once the whole tree, nested folders and the file inside included,
		// is gone.
		assertTrue(MainActivity.deleteDir(top));
		assertFalse(top.exists());
	}

	@Test
	public void wifiAddressGivesTheGatewayOnlyForWeBBoat() {
		Context c = org.robolectric.RuntimeEnvironment.getApplication();
		// false gives the phone's own Wi-Fi address set in AppTestBase, and true gives the address
		// the router listens on.
		assertEquals("127.0.0.5", Global.getIPWifiConnected(c, false));
		assertEquals("127.0.0.1", Global.getIPWifiConnected(c, true));
	}
}
