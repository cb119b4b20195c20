package com.f4t.snapanimal.service;

import java.io.IOException;

/**
 * Thrown by ConnectivityInterceptor when the device is offline. As an IOException it reaches
 * Retrofit callers through onFailure or execute like any network error.
 */
public class NoConnectivityException extends IOException {

    public NoConnectivityException() {
        super("No connectivity");
    }
}
