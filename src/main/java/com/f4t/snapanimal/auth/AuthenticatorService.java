/*
 * A bound service that hands AccountManager the binder of an AbstractAccountAuthenticator. The
 * authenticator is built once in onCreate, and the same binder is returned for every bind.
 * addAccount creates no account itself: it returns a bundle holding an intent for LoginActivity
 * with the caller's response attached, so AccountManager starts the login screen. The other
 * operations return null, except getAuthTokenLabel, which returns the token type as its own label.
 */
package com.f4t.snapanimal.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.f4t.snapanimal.LoginActivity;

/**
 * The account authenticator for accounts of type com.f4t.snapanimal, which AccountManager needs
 * before addAccountExplicitly accepts them. A new account is added through the login screen; the
 * refresh token is kept by LoginActivity itself.
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        // Built before any bind, so onBind always has an authenticator to return.
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            Intent intent = new Intent(context, LoginActivity.class);
            // Passing the response lets the login screen report its result to whoever asked
            // AccountManager for a new account.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            // With KEY_INTENT in the result, AccountManager starts that activity rather than
            // treating the bundle as a finished account.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            // No token is issued through AccountManager; this and the other null-returning
            // operations hand back no result bundle.
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // The token type string serves as its own label.
            return authTokenType;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }
}
