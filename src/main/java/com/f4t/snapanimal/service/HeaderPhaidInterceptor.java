/*
 * Adds a JSON Accept header and a bearer Authorization header from Constants.currentTokenPhaid to
 * each request, and on a 401 gets a new token and resends once. The token is captured before
 * sending. Under the Constants.httpClientSyncPhaid lock, a new token is fetched only if the
 * current one still equals the captured one. Concurrent 401s from requests that used the same
 * token therefore cause one login, and the waiting requests just resend with the new token.
 */
package com.f4t.snapanimal.service;

import com.f4t.snapanimal.Constants;
import com.f4t.snapanimal.restmodel.PhaidTokenResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;

public class HeaderPhaidInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.header("Accept", "application/json");
        // Captured before sending so that the 401 branch can tell whether another thread has
        // already replaced the token.
        final String currentTokenPhaid = Constants.currentTokenPhaid;
        setAuthHeader(builder, currentTokenPhaid);
        Request request = builder.build();
        Response response = chain.proceed(request);
        if (response.code() == 401) {
            synchronized (Constants.httpClientSyncPhaid) {
                //If token changed by awaiting, just resubmit the request
                final String currentToken1 = Constants.currentTokenPhaid;
                if (currentToken1 != null && currentToken1.equals(currentTokenPhaid)) {
                    int code = refreshToken();
                    // Integer division groups status codes: 200–299 gives 2 and counts as success,
                    // and 400–499 gives 4 and calls logout. An IOException during login returns
                    // 400, so it counts as 4xx.
                    if (code / 100 != 2) {
                        //If refresh token failed, propagate the error to be handle by the original caller
                        if (code / 100 == 4) {
                            logout();
                        }
                        return response;
                    }
                }
                // With no token there is no header to send, so the original 401 is returned.
                if (Constants.currentTokenPhaid != null) {
                    //Build new request
                    builder = request.newBuilder();
                    builder.header("Accept", "application/json"); //if necessary, say to consume JSON
                    setAuthHeader(builder, Constants.currentTokenPhaid); //override the authorization header with the new access token
                    request = builder.build();
                    // The first response is closed before the retry so that its body is released.
                    response.close();
                    return chain.proceed(request);
                }
            }
        }
        return response;
    }

    private void setAuthHeader(final Request.Builder builder, final String token) {
        if (token != null) {
            builder.header("Authorization", String.format("Bearer %s", token));
        }
    }

    /**
     * Gets a new token by a synchronous password login with Constants.phaidUsername and
     * phaidPassword, storing the access token on success. It returns the HTTP code, or 400 on an
     * IOException.
     */
    private int refreshToken() {
        RestApi service3b = RestClient.getClient().create(RestApi.class);
        Call<PhaidTokenResponse> call3b = service3b.loginPhaid("password", Constants.phaidUsername, Constants.phaidPassword);
        try {
            retrofit2.Response<PhaidTokenResponse> response = call3b.execute();
            if (response.isSuccessful()) {
                PhaidTokenResponse auth = response.body();
                Constants.currentTokenPhaid = auth.getAccessToken();
            }
            return response.code();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return 400;
        }
    }

    private int logout() {
        return 0;
    }

}
