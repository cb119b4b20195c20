/*
 * Stops each OkHttp call before it is sent by throwing NoConnectivityException when WifiService
 * reports offline. Otherwise the request passes on unchanged.
 */
package com.f4t.snapanimal.service;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ConnectivityInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The check runs for each request at the time it is made.
        if (!WifiService.getInstance().isOnline()) {
            throw new NoConnectivityException();
        }

        return chain.proceed(chain.request());
    }
}
