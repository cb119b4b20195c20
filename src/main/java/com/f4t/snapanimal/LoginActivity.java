/*
 * Signs the user in through an OpenID Connect authorization-code flow with AppAuth, then saves the
 * result as a device account. onCreate calls loginInit, which picks a service configuration (a
 * fetched discovery document or static endpoints), then a client ID (static, earlier registration,
 * or new dynamic registration), then builds the authorization request and its custom tab intent.
 * Tapping the login text starts the browser flow; onActivityResult passes the redirect to
 * doResponse, which exchanges the code for tokens. loginSuccess then stores the tokens, fetches
 * user info, and createAccount saves the account and finishes with the tokens as the result. All
 * steps share the field state, which loginInit and the discovery callback replace.
 */
package com.f4t.snapanimal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.f4t.snapanimal.auth.Configuration;
import com.f4t.snapanimal.restmodel.RestSuiteUserInfo;
import com.f4t.snapanimal.service.RestApi;
import com.f4t.snapanimal.service.RestClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;

import me.toptas.fancyshowcase.FancyShowCaseView;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Holds the current AppAuth configuration, registration, authorization and token results;
     * replaced by loginInit and the discovery callback, and updated by the registration,
     * authorization and token callbacks.
     */
    AuthState state;

    /**
     * A matcher for configuring which browsers may be used with an
     * {@link net.openid.appauth.AuthorizationService}.
     */
    private BrowserMatcher mBrowserMatcher = AnyBrowserMatcher.INSTANCE;

    private Configuration mConfiguration;

    private AuthorizationService mAuthService;
    private CustomTabsIntent mAuthIntent;

    /**
     * Stays null until initializeAuthRequest runs, so doAuth reads null as "setup not finished
     * yet".
     */
    private AuthorizationRequest mAuthRequest;

    /**
     * onActivityResult never compares against this code, so it handles any returning result as the
     * login flow.
     */
    private static final int RC_AUTH = 100;
    private String mClientId;
    /**
     * Set by doAuth when the user taps before setup is done; initializeAuthRequest clears it
     * before launching, so one early tap gives at most one launch.
     */
    private boolean performAuth = false;

    TextView textViewLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // showOnce keys the hint on "fancy1", so it appears only the first time for that key.
        FancyShowCaseView fancyShowCaseView1 = new FancyShowCaseView.Builder(this)
                .focusOn(findViewById(R.id.textViewLogin))
                .title("Clicca per effettuare il login o registrare un nuovo account.")
                .showOnce("fancy1")
                .build();
        fancyShowCaseView1.show();

        Log.i(TAG, "onCreate");

        if (mAuthService != null) {
            mAuthService.dispose();
        }

        // Must be set before loginInit, which reads the endpoints, discovery URI, client ID,
        // redirect URI and scope from it.
        mConfiguration = Configuration.getInstance(this);

        // Setup may finish here or later in the discovery or registration callbacks, so the login
        // text can be tapped before mAuthRequest exists; doAuth covers that case.
        loginInit();

        textViewLogin = findViewById(R.id.textViewLogin);
        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAuth();
            }
        });

    }

    /**
     * Tokens go into static fields on Constants so later code can read them; createAccount reads
     * both, so they must be set before userInfo runs.
     */
    private void loginSuccess(String token, String refreshToken) {
        Constants.currentToken = token;
        Constants.currentRefreshToken = refreshToken;

        userInfo();
    }

    /**
     * Asynchronous request; only a successful response leads to createAccount, while a
     * non-successful response or a failure just logs and leaves the activity open.
     */
    private void userInfo() {
        Call<RestSuiteUserInfo> call = RestClient
                .getClientSuite()
                .create(RestApi.class)
                .userinfoSuite();
        call.enqueue(new Callback<RestSuiteUserInfo>() {
            @Override
            public void onResponse(Call<RestSuiteUserInfo> call, Response<RestSuiteUserInfo> response) {
                if (response.isSuccessful()) {
                    RestSuiteUserInfo userInfoRest = response.body();
                    String uid = userInfoRest.getUserId();
                    String email = userInfoRest.getEmail();

                    // The user ID becomes the account name and the email is passed as the last
                    // argument.
                    createAccount(0, uid, "", "", email);

                }

            }

            @Override
            public void onFailure(Call<RestSuiteUserInfo> call, Throwable th) {
                Log.wtf(TAG, "no connection ");
                Log.e(TAG, th.toString(), th);
            }
        });
    }

    /**
     * Replaces any account of the same name with a new one whose password and ARG_AUTH_TYPE auth
     * token are the refresh token, records the user as last used, and returns name, type and
     * access token as the activity result before finishing.
     */
    private void createAccount(long id, String uid, String firstName, String lastName, String emailAddress) {

        AccountManager accountManager = AccountManager.get(this);
        final Account account = new Account(uid, Constants.ARG_ACCOUNT_TYPE);
        Bundle extraData = new Bundle();

        extraData.putString("bundle_refresh_token", Constants.currentRefreshToken);
        extraData.putString("bundle_username", uid);

        // check if account is already connected to the device.
        Account[] accounts = accountManager.getAccountsByType(Constants.ARG_ACCOUNT_TYPE);

        // Removing the same-named account first matters because addAccountExplicitly returns false
        // when an account with that name and type already exists.
        for (Account ac : accounts) {
            if (account.name.equals(ac.name)) {
                Log.wtf(TAG, "Account removed " + ac.name);
                accountManager.removeAccountExplicitly(account);
            }
        }

        if (accountManager.addAccountExplicitly(account,
                Constants.currentRefreshToken,
                extraData)) {
            Log.i(TAG, "Account added");
            // The auth token stored on the account is the refresh token, while the result bundle
            // below carries the access token.
            accountManager.setAuthToken(account, Constants.ARG_AUTH_TYPE, Constants.currentRefreshToken);
        } else {
            Log.i(TAG, "Account NOT added");
        }

        // set last user login
        // ---------------------------------------------------------------------
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editSettings = defaultSharedPreferences.edit();
        editSettings.putString(Constants.PREF_LAST_USED_ACCOUNT, uid);
        // commit writes synchronously, so the last-used account is saved before finish tears the
        // activity down.
        editSettings.commit();
        // ---------------------------------------------------------------------

        Bundle data = new Bundle();
        data.putString(AccountManager.KEY_ACCOUNT_NAME, uid);
        data.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ARG_ACCOUNT_TYPE);
        // The caller receives the short-lived access token here, not the refresh token kept in the
        // account.
        data.putString(AccountManager.KEY_AUTHTOKEN, Constants.currentToken);
        Intent res = new Intent();
        res.putExtras(data);
        setResult(RESULT_OK, res);

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the custom tab connection held by the AuthorizationService.
        if (mAuthService != null) {
            mAuthService.dispose();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.wtf(TAG, "onActivityResult " + requestCode + " " + resultCode);

        // Only RESULT_CANCELED counts as a cancel; every other code goes to doResponse, which
        // reads the outcome from the intent extras.
        if (resultCode == RESULT_CANCELED) {
            Log.wtf(TAG, "LOGIN CANCELLED");
        } else {
            doResponse(data);
        }
    }

    private void doResponse(Intent data) {
        Log.wtf(TAG, "RESP " + data.getStringExtra(AuthorizationResponse.EXTRA_RESPONSE));
        if (data.hasExtra(AuthorizationException.EXTRA_EXCEPTION)) {
            Log.wtf(TAG, "EXTRA_EXCEPTION " + data.getStringExtra(AuthorizationException.EXTRA_EXCEPTION));
        }
        // Each fromIntent returns null when its extra is absent, so at most one of these is
        // expected to be set for a given redirect.
        AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);
        if (resp != null || ex != null) {
            state.update(resp, ex);
            Log.wtf(TAG, "response not null ex not null");
        }

        // Only a response carrying a code leads to the token exchange; an error is logged, and
        // having neither means the flow must start again.
        if (resp != null && resp.authorizationCode != null) {
            // authorization code exchange is required
            state.update(resp, ex);
            Log.wtf(TAG, "response not null authorizationCode not null");
            // createTokenExchangeRequest builds the token request from the returned code and the
            // original request's parameters; the answer arrives in handleCodeExchangeResponse.
            performTokenRequest(resp.createTokenExchangeRequest(), this::handleCodeExchangeResponse);

        } else if (ex != null) {
            Log.wtf(TAG, ex.toString(), ex);
        } else {
            Log.wtf(TAG, "No authorization state retained - reauthorization required");
        }

    }

    @MainThread
    private void performTokenRequest(@NonNull TokenRequest request,
                                     @NonNull AuthorizationService.TokenResponseCallback callback) {
        // AuthState derives the client authentication from its last registration response, so a
        // dynamically registered secret is used only if registration updated state.
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = state.getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);

            Log.d(TAG, "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            // No token request is sent and no callback runs, so the login does not complete.
            return;
        }
        mAuthService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    @MainThread
    private void handleCodeExchangeResponse(
            @Nullable TokenResponse tokenResponse,
            @Nullable AuthorizationException authException) {
        // After update, isAuthorized holds only when no error was recorded and a token is present,
        // which decides between the failure log and loginSuccess.
        state.update(tokenResponse, authException);

        if (!state.isAuthorized()) {
            final String message = "Authorization Code exchange failed "
                    + ((authException != null) ? authException.error : "");

            Log.wtf(TAG, message);

        } else {
            Log.i(TAG, "displayAuthorized");
            loginSuccess(state.getAccessToken(), state.getRefreshToken());
        }
    }

    /**
     * Rebuilds state and the AuthorizationService from scratch and clears the request and intent,
     * so doAuth treats setup as unfinished until initializeAuthRequest runs again.
     */
    private void loginInit() {
        Log.i(TAG, "Initializing AppAuth");

        state = new AuthState();
        if (mAuthService != null) {
            mAuthService.dispose();
        }

        // The browser matcher accepts any browser, and the connection builder comes from the
        // configuration so discovery, registration and token calls share it.
        AppAuthConfiguration.Builder appAuthConfigurationBuilder =
                new AppAuthConfiguration.Builder();
        appAuthConfigurationBuilder.setBrowserMatcher(mBrowserMatcher);
        appAuthConfigurationBuilder.setConnectionBuilder(
                mConfiguration.getConnectionBuilder());
        AppAuthConfiguration appAuthConfig = appAuthConfigurationBuilder.build();
        mAuthService = new AuthorizationService(
                this,
                appAuthConfig);
        mAuthRequest = null;
        mAuthIntent = null;

        if (state.getAuthorizationServiceConfiguration() != null) {
            // configuration is already created, skip to client initialization
            Log.i(TAG, "auth config already established");
            initializeClient();
            return;
        }

        // if we are not using discovery, build the authorization service configuration directly
        // from the static configuration values.
        if (mConfiguration.getDiscoveryUri() == null) {
            Log.i(TAG, "Creating auth config from res/raw/auth_config.json");
            AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                    mConfiguration.getAuthEndpointUri(),
                    mConfiguration.getTokenEndpointUri(),
                    mConfiguration.getRegistrationEndpointUri());

            // With static endpoints, setup continues immediately without any network call.
            state = new AuthState(config);
            initializeClient();

            return;
        }

        Log.i(TAG, "Retrieving OpenID discovery doc");
        // Asynchronous; the result arrives in handleConfigurationRetrievalResult.
        AuthorizationServiceConfiguration.fetchFromUrl(
                mConfiguration.getDiscoveryUri(),
                this::handleConfigurationRetrievalResult,
                mConfiguration.getConnectionBuilder());
    }

    @MainThread
    private void handleConfigurationRetrievalResult(
            AuthorizationServiceConfiguration config,
            AuthorizationException ex) {
        // On failure setup stops with mAuthRequest still null, so the next tap reruns loginInit.
        if (config == null) {
            Log.i(TAG, "Failed to retrieve discovery document", ex);
            return;
        }

        Log.i(TAG, "Discovery document retrieved");
        state = new AuthState(config);
        initializeClient();
    }


    /**
     * Initiates a dynamic registration request if a client ID is not provided by the static
     * configuration.
     */
    @MainThread
    private void initializeClient() {
        if (mConfiguration.getClientId() != null) {
            Log.i(TAG, "Using static client ID: " + mConfiguration.getClientId());
            // use a statically configured client ID
            mClientId = mConfiguration.getClientId();
            initializeAuthRequest();
            return;
        }

        // A client ID from an earlier registration kept in state is reused before registering a
        // new client.
        RegistrationResponse lastResponse = state.getLastRegistrationResponse();
        if (lastResponse != null) {
            Log.i(TAG, "Using dynamic client ID: " + lastResponse.clientId);
            // already dynamically registered a client ID
            mClientId = lastResponse.clientId;
            initializeAuthRequest();
            return;
        }

        Log.i(TAG, "Dynamically registering client");
        // Registers the configured redirect URI and asks for client_secret_basic authentication at
        // the token endpoint.
        RegistrationRequest registrationRequest = new RegistrationRequest.Builder(
                state.getAuthorizationServiceConfiguration(),
                Collections.singletonList(mConfiguration.getRedirectUri()))
                .setTokenEndpointAuthenticationMethod(ClientSecretBasic.NAME)
                .build();
        mAuthService.performRegistrationRequest(
                registrationRequest,
                this::handleRegistrationResponse);
    }

    @MainThread
    private void handleRegistrationResponse(RegistrationResponse response, AuthorizationException ex) {
        // state takes the registration only when there is no error, so performTokenRequest later
        // sees its client secret.
        if (ex == null) {
            state.update(response);
        }

        // Without a response setup stops with mAuthRequest null, so a later tap retries from
        // loginInit.
        if (response == null) {
            Log.i(TAG, "Failed to dynamically register client", ex);
            return;
        }

        Log.i(TAG, "Dynamically registered client: " + response.clientId);
        mClientId = response.clientId;
        initializeAuthRequest();
    }

    /**
     * The request must exist before warmUpBrowser, which builds the custom tab intent from the
     * request URI.
     */
    private void initializeAuthRequest() {
        createAuthRequest();
        warmUpBrowser();
        if (performAuth) { // second time call automatic login
            performAuth = false;
            startActivityForResult(mAuthService.getAuthorizationRequestIntent(mAuthRequest, mAuthIntent), RC_AUTH);
        }
    }

    @MainThread
    private void warmUpBrowser() {
        if (mAuthRequest == null) {
            Log.wtf(TAG, "mAuthRequest null");
        }

        // Passing the request URI lets the custom tab connection prepare that page ahead of the
        // launch.
        CustomTabsIntent.Builder intentBuilder =
                mAuthService.createCustomTabsIntentBuilder(mAuthRequest.toUri());
        mAuthIntent = intentBuilder.build();
    }

    private void createAuthRequest() {

        // Asks for an authorization code for mClientId with the configured redirect and scope;
        // prompt "login" asks the server to show its login page even when a session exists.
        mAuthRequest =
        new AuthorizationRequest.Builder(
                state.getAuthorizationServiceConfiguration(),
                mClientId,
                ResponseTypeValues.CODE,
                mConfiguration.getRedirectUri())
                .setPrompt("login")

                .setScope(mConfiguration.getScope()).build();
    }

    /**
     * Offline, only a snackbar is shown; online, an unfinished setup is restarted with performAuth
     * set so the flow launches once setup completes, and otherwise the flow launches at once.
     */
    private void doAuth() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no connection at all.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (!isConnected) {
            Log.wtf(TAG, "not isConnected");

            // NO CONNECTION
            Snackbar snackbar = Snackbar.make(findViewById(R.id.container), R.string.network_not_connected, Snackbar.LENGTH_SHORT);
            snackbar.show();

        } else {
            Log.wtf(TAG, "doAuth");
            if (mAuthRequest == null) {
                Log.wtf(TAG, "mAuthRequest null");
                performAuth = true;
                loginInit();
            } else {
                startActivityForResult(mAuthService.getAuthorizationRequestIntent(mAuthRequest, mAuthIntent), RC_AUTH);
            }
        }
    }


}
