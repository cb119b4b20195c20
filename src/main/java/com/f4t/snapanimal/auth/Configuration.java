/*
 * Holds the sign-in settings as one JSONObject parsed from a raw resource on the first getInstance
 * call, then shared by every later caller. Each getter reads a single key with optString, which
 * yields an empty string for a missing key. getClientId and the uri getters turn that empty string
 * into null, while getScope returns it as it is. A resource that cannot be read or parsed throws
 * at that first call.
 */
package com.f4t.snapanimal.auth;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.f4t.snapanimal.Constants;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The sign-in settings read once from the raw resource Constants.auth_config. An empty or missing
 * uri reads as null, so a configuration without a discovery uri uses the static endpoints.
 */
public final class Configuration {

    /**
     * Built from the application context, so the shared instance holds no reference to the
     * caller's activity.
     */
    private static Configuration instance;

    private final JSONObject json;

    public static Configuration getInstance(Context context) {
        if (instance == null) {
            instance = new Configuration(context.getApplicationContext());
        }
        return instance;
    }

    private Configuration(Context context) {
        try (InputStream in = context.getResources().openRawResource(Constants.auth_config);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        } catch (IOException | JSONException e) {
            // On failure instance stays null, so the next getInstance call reads the resource
            // again.
            throw new IllegalStateException("auth config cannot be read", e);
        }
    }

    public String getClientId() {
        String clientId = json.optString("client_id");
        return TextUtils.isEmpty(clientId) ? null : clientId;
    }

    public String getScope() {
        // Unlike the other getters, a missing scope comes back as "" rather than null.
        return json.optString("authorization_scope");
    }

    public Uri getRedirectUri() {
        return getUri("redirect_uri");
    }

    public Uri getDiscoveryUri() {
        return getUri("discovery_uri");
    }

    public Uri getAuthEndpointUri() {
        return getUri("authorization_endpoint_uri");
    }

    public Uri getTokenEndpointUri() {
        return getUri("token_endpoint_uri");
    }

    public Uri getRegistrationEndpointUri() {
        return getUri("registration_endpoint_uri");
    }

    public ConnectionBuilder getConnectionBuilder() {
        // Every caller gets the same shared default builder.
        return DefaultConnectionBuilder.INSTANCE;
    }

    private Uri getUri(String key) {
        String value = json.optString(key);
        // A missing key and an explicit "" both give null.
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }
}
