package it.luis.yachtconnect.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class OauthAccount {
    /**
     * Keeps this initial value until the callback stores a token, so getToken called too early
     * returns it.
     */
    private String token = "";
    private Context mContext;
    private Activity caller;
    private Account me;

    //take all accounts and store user own gmail account. After this, we can ask for an Auth token
    public OauthAccount(Activity act, Context ctx) {
        mContext = ctx;
        caller = act;

        AccountManager am = AccountManager.get(mContext);
        Account[] accounts = am.getAccountsByType("com.google");

        // Every match overwrites me, so with several gmail accounts the last one listed is used.
        for (Account a : accounts) {
            if (a.type.equals("com.google"))
                //we want normal gmail accounts
                if (a.name.endsWith("@gmail.com"))
                    me = a;
        }

        //okay, let's ask for a temporary token to access gmail mail in behalf of the user
        try {
            // Passing the activity lets AccountManager show its own consent screen; the token
            // arrives later through OnTokenAcquired, not before the constructor returns.
            am.getAuthToken(me, "oauth2:https://mail.google.com/", null, caller, new OnTokenAcquired(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Account getAccount() {
        return me;
    }

    public String getToken() {
        return token;
    }

    /*The AccountManager delivers the token asynchronously, so this callback stores it once it arrives */
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle bundle = result.getResult();
                token = bundle.getString(AccountManager.KEY_AUTHTOKEN);

            } catch (OperationCanceledException e) {

            } catch (Exception e) {
            }
        }
    }

}
