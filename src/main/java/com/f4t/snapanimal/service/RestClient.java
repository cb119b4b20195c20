/*
 * Builds and caches one Retrofit instance per backend, each over its own OkHttpClient. Each client
 * has five-minute connect and read timeouts, a logging interceptor set to NONE, a
 * ConnectivityInterceptor and the TLS setup from addCertificate, which offers the client
 * certificate in the static keyStore. The F4T and Suite clients add HeaderInterceptor, and the
 * vision-api client adds HeaderPhaidInterceptor. readKeyStore must run before the first getClient*
 * call, because each OkHttpClient and its SSL context are built once and kept in a static field.
 */
package com.f4t.snapanimal.service;

import android.content.Context;

import com.f4t.snapanimal.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    /**
     * Created by getClient on first use; its client has no header interceptor.
     */
    private static Retrofit retrofit;
    /**
     * Same base URL as retrofit, but its client adds HeaderInterceptor.
     */
    private static Retrofit retrofitF4T;
    /**
     * Points at portal-api with the F4T client settings, though getHttpClientF4T builds it a
     * separate OkHttpClient.
     */
    private static Retrofit retrofitSuite;
    /**
     * Set by readKeyStore and read by addCertificate whenever a client is built; it is null until
     * readKeyStore runs.
     */
    private static KeyStore keyStore;

    public static Retrofit getClient() {
        // Built only on the first call, so a later change to keyStore does not reach this
        // instance.
        if (retrofit == null) {
            retrofit =
                    new Retrofit.Builder()
                            .baseUrl("https://records-api.example/")
                            .client(getHttpClient())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();

        }
        return retrofit;
    }

    private static OkHttpClient getHttpClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE keeps the interceptor in the chain but makes it log nothing.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only connect and read timeouts are raised; the write timeout keeps OkHttp's default.
        builder.connectTimeout(5, TimeUnit.MINUTES);
        builder.readTimeout(5, TimeUnit.MINUTES);
        // Application interceptors run in the order they are added, so logging sees each request
        // before the interceptors added after it.
        builder.addInterceptor(loggingInterceptor);

        builder.addInterceptor(new ConnectivityInterceptor());

        // Returns the same builder, with a custom SSL factory only if addCertificate succeeded.
        builder = addCertificate(builder);

        return builder.build();
    }

    public static Retrofit getClientF4T() {
        if (retrofitF4T == null) {
            retrofitF4T =
                    new Retrofit.Builder()
                            .baseUrl("https://records-api.example/")
                            .client(getHttpClientF4T())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
        }
        return retrofitF4T;
    }
    public static Retrofit getClientSuite() {
        if (retrofitSuite == null) {
            retrofitSuite =
                    new Retrofit.Builder()
                            .baseUrl("https://portal-api.example/")
                            .client(getHttpClientF4T())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
        }
        return retrofitSuite;
    }

    private static OkHttpClient getHttpClientF4T() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.MINUTES);
        builder.readTimeout(5, TimeUnit.MINUTES);
        builder.addInterceptor(loggingInterceptor);

        // Runs after logging and before ConnectivityInterceptor, which therefore sees any changes
        // this interceptor makes.
        builder.addInterceptor(new HeaderInterceptor());

        builder.addInterceptor(new ConnectivityInterceptor());

        builder = addCertificate(builder);

        return builder.build();
    }

    public static Retrofit getClientPhaid() {
        // Lazily created like the other instances; the static field may be declared below the
        // method that uses it.
        if (retrofitPhaid == null) {
            retrofitPhaid =
                    new Retrofit.Builder()
                            .baseUrl("https://vision-api.example/")
                            .client(getHttpClientPhaid())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
        }
        return retrofitPhaid;
    }
    private static Retrofit retrofitPhaid;

    private static OkHttpClient getHttpClientPhaid() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.MINUTES);
        builder.readTimeout(5, TimeUnit.MINUTES);
        builder.addInterceptor(loggingInterceptor);

        builder.addInterceptor(new HeaderPhaidInterceptor());

        builder.addInterceptor(new ConnectivityInterceptor());

        builder = addCertificate(builder);

        return builder.build();
    }

    // Presents the client certificate from the key store; server certificates are checked by the platform
    private static OkHttpClient.Builder addCertificate(OkHttpClient.Builder builder) {
        try {
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates,
            // and the first manager is cast to the X509TrustManager that OkHttp needs.
            trustFactory.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) trustFactory.getTrustManagers()[0];

            TrustManager[] trustManagers = new TrustManager[] { trustManager };

            KeyManagerFactory factory = KeyManagerFactory.getInstance("X509");
            // Key managers built from keyStore and the key password supply the client certificate
            // and private key during the TLS handshake.
            factory.init(keyStore, "<KEY_PASSWORD>".toCharArray());
            KeyManager[] keyManagers = factory.getKeyManagers();

            SSLContext context = SSLContext.getInstance("SSL");
            context.init(keyManagers, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = context.getSocketFactory();
            // OkHttp takes the trust manager along with the socket factory so it can verify server
            // chains with the same trust.
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder;
    }

    /**
     * Loads a PKCS12 key store from an app raw resource into the static keyStore; the context is
     * used only to reach resources.
     */
    public static void readKeyStore(Context context) {
        InputStream keyStoreInputStream = null;
        try {
            // Assigned before load, so if loading fails, keyStore still holds an instance that was
            // never loaded.
            keyStore = KeyStore.getInstance("PKCS12");
            char[] password = "<KEYSTORE_PASSWORD>".toCharArray();

            // A missing resource throws Resources.NotFoundException, which the catch list does not
            // cover, so it propagates to the caller after finally runs.
            keyStoreInputStream = context.getResources().openRawResource(R.raw.f4t_internal_user);

            keyStore.load(keyStoreInputStream, password);
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException e) {
            e.printStackTrace();
        } finally {
            // The stream is still null if openRawResource threw; otherwise it is closed whether or
            // not load succeeded.
            if (keyStoreInputStream != null) {
                try {
                    keyStoreInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
