package it.luis.yachtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;

import it.luis.yachtconnect.utils.OauthAccount;

@RunWith(RobolectricTestRunner.class)
public class OauthAccountTest {
	private static final String SCOPE = "oauth2:https://mail.google.com/";

	@Test
	public void lastGmailAccountGetsTheMailTokenOnceItArrives() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
		Account first = new Account("first@gmail.com", "com.google");
		Account work = new Account("skipper@yacht.example", "com.google");
		Account last = new Account("last@gmail.com", "com.google");
		accounts.addAccount(first);
		accounts.addAccount(work);
		accounts.addAccount(last);
		AccountManager.get(activity).setAuthToken(first, SCOPE, "token-first");
		AccountManager.get(activity).setAuthToken(last, SCOPE, "token-last");

		OauthAccount oauth = new OauthAccount(activity, activity);
		assertEquals(last, oauth.getAccount());
		assertEquals("", oauth.getToken());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("token-last", oauth.getToken());
	}

	@Test
	public void withoutGmailAccountTheTokenStaysEmpty() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(AccountManager.get(activity)).addAccount(new Account("skipper@yacht.example", "com.google"));
		OauthAccount oauth = new OauthAccount(activity, activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(oauth.getAccount());
		assertEquals("", oauth.getToken());
	}
}
