/*
 * Sends one HTTP call through OkHttp and hands its outcome to a ResponseListener on the main
 * thread. execute merges the global headers, the per-request headers and the auth header, then
 * builds the OkHttp request. It also makes a client copy with the chosen redirect policy and
 * enqueues the call on it. OkHttp's callback thread reads the whole body and posts either onError
 * or onResponse through the shared main-thread Handler. All instances share one static client.
 */
package com.lanmetra.util.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

/**
 * One HTTP request whose callbacks go to a ResponseListener on the main thread.
 */
public class HttpRequest {
    /**
     * Built once. The per-request copies made by newBuilder share its connection pool and
     * dispatcher, so a per-call redirect policy costs no new pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ResponseListener listener;

    public HttpRequest(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the request on a background thread. It carries the global headers (HttpUtils.addHeader),
     * then the options' headers, which replace global ones of the same name, then an
     * Authorization header from TheChurchApp.addAuthHeader when none is present.
     *
     * @param url     The URL to request.
     * @param body    The request body, or null for none.
     * @param options The method, redirect policy, headers and content type.
     */
    public void execute(String url, String body, HttpRequestOptions options) {
        List<HttpHeader> headers = new ArrayList<>(HttpUtils.getHeaders());
        if (options.headers != null) {
            headers.addAll(options.headers);
        }
        headers = TheChurchApp.addAuthHeader(headers);

        Request.Builder builder = new Request.Builder().url(url);
        for (HttpHeader header : headers) {
            // header() replaces any earlier value of the same name. For example, a global 'Accept:
            // a' followed by an option 'Accept: b' sends only 'Accept: b'.
            builder.header(header.getName(), header.getValue());
        }

        RequestBody requestBody = null;
        // MediaType.parse returns null for a malformed string, which sends the body with no
        // Content-Type, the same as a null contentType.
        MediaType contentType = options.contentType != null ? MediaType.parse(options.contentType) : null;
        if (body != null) {
            requestBody = RequestBody.create(body, contentType);
        } else if (HttpMethod.requiresRequestBody(options.method)) {
            // POST, PUT and PATCH need a body, so an empty one stands for "no body".
            requestBody = RequestBody.create(new byte[0], contentType);
        }
        // With a null requestBody here, for example a GET with no body, OkHttp sends no body at
        // all.
        builder.method(options.method, requestBody);

        OkHttpClient requestClient = client.newBuilder()
                .followRedirects(options.followRedirects)
                .followSslRedirects(options.followRedirects)
                .build();

        requestClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No HTTP status exists on this path, only the transport exception.
                        listener.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final byte[] responseBody;
                try {
                    // The whole body is buffered in memory before delivery, and closing in finally
                    // releases the connection even if reading throws.
                    responseBody = response.body() != null ? response.body().bytes() : new byte[0];
                } finally {
                    response.close();
                }

                // Header names are matched case-insensitively, since HTTP/2 sends them lower-case.
                final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String name : response.headers().names()) {
                    // Repeated headers collapse into one comma-joined value. For example, two
                    // Set-Cookie lines 'a=1' and 'b=2' become 'a=1, b=2'.
                    responseHeaders.put(name, TextUtils.join(", ", response.headers(name)));
                }

                // Status, headers and body are captured in finals because the posted Runnable runs
                // after this callback has returned.
                final int statusCode = response.code();
                // handshake() is non-null only when the connection used TLS.
                final boolean secure = response.handshake() != null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(responseBody, statusCode, responseHeaders, false, secure);
                    }
                });
            }
        });
    }
}
