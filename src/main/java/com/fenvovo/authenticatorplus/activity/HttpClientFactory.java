package com.fenvovo.authenticatorplus.activity;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Factory for creating {@link HttpClient} instances.
 */
final class HttpClientFactory {

    /**
     * Create a new http client and configure its parameters.
     *
     * @return a new http client instance
     */
    static HttpClient create(Context context) {
        HttpClient client;
        // Creates the appropriate HttpClient depending on target API level.
        if (Build.VERSION.SDK_INT > 7) {
            try {
                client = newAndroidClient(context);
            } catch (Exception e) {
                // Any reflection failure becomes unchecked; there is no fallback to
                // DefaultHttpClient here.
                throw new RuntimeException("Failed to create HttpClient", e);
            }
        } else {
            client = newDefaultClient();
        }

        // The same parameters are applied to both kinds of client.
        configureParams(client);
        return client;
    }

    private static void configureParams(HttpClient client) {
        HttpParams params = client.getParams();

        // Disable the stale connection check.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // All three waits are 20000 ms (20 s): connect, socket read, and below, waiting for a
        // pooled connection.
        HttpConnectionParams.setConnectionTimeout(params,
                20000);
        HttpConnectionParams.setSoTimeout(params,
                20000);
        // An 8192-byte (8 KiB) socket buffer.
        HttpConnectionParams.setSocketBufferSize(params,
                8192);
        ConnManagerParams.setTimeout(params, 20000L);

        // Don't handle redirects -- return them to the caller.
        HttpClientParams.setRedirecting(params, false);

        // Don't handle authentication -- return it to the caller.
        HttpClientParams.setAuthenticating(params, false);
    }

    /**
     * Creates a new AndroidHttpClient instance through reflection.
     */
    private static HttpClient newAndroidClient(Context context) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> androidHttpClient = context.getClassLoader().loadClass(
                "android.net.http.AndroidHttpClient");

        // You need retrieve the method with the right parameter types
        Method newInstance = androidHttpClient.getMethod("newInstance", String.class, Context.class);

        // Invoke the method with the parameters, the first object is null because it is static
        return (HttpClient) newInstance.invoke(null, null, context);

    }

    /**
     * Creates a new {@link DefaultHttpClient} instance for Android versions which
     * do not need it to be configured using reflection.
     */
    private static HttpClient newDefaultClient() {
        return new DefaultHttpClient(new BasicHttpParams());
    }
}
