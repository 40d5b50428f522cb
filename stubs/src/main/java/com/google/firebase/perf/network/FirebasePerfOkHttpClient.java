// Stand-in for Firebase Performance Monitoring (firebase-perf): com.google.firebase.perf.network.FirebasePerfOkHttpClient.
// No tracing: execute(call) is call.execute().
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
