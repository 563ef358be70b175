package it.luis.yachtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class WWWTest extends AppTestBase {

	@Test
	public void linksErrorsAndBackInsideTheProductPage() {
		MainActivity main = launch().get();
		ListView list = (ListView) main.findViewById(R.id.drawer_list);
		list.performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		View page = main.getSupportFragmentManager().findFragmentByTag("GRAPHX").getView();
		WebView wv = (WebView) page.findViewById(R.id.webview);
		ShadowWebView web = shadowOf(wv);
		WebViewClient client = web.getWebViewClient();

		for (String outside : new String[] {"tel:+390212345", "mailto:info@vendor.example"}) {
			assertTrue(client.shouldOverrideUrlLoading(wv, outside));
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(outside, view.getDataString());
		}
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://www.product-c.example/manual"));
		assertEquals("http://www.product-c.example/manual", web.getLastLoadedUrl());
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(wv, "mListenerInfo"), "mOnKeyListener");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		web.setCanGoBack(false);
		assertFalse(keys.onKey(wv, KeyEvent.KEYCODE_BACK, back));
		web.setCanGoBack(true);
		assertTrue(keys.onKey(wv, KeyEvent.KEYCODE_BACK, back));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, web.getGoBackInvocations());

		client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://www.product-c.example/");
		assertEquals(View.GONE, wv.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.webview_loader).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.background).getVisibility());
		assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageOutlivesStopAndAPhoneLinkWithoutDialer() {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		WebView wv = (WebView) main.getSupportFragmentManager().findFragmentByTag("CONTROLLER").getView().findViewById(R.id.webview);
		controller.pause().stop().start().resume();
		assertFalse(shadowOf(wv).wasDestroyCalled());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:+390212345"));
		main.selectFragment(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(wv).wasDestroyCalled());
	}
}
