/*
 * Abstract callback set that HttpRequest invokes on the main thread. Its default onResponse splits
 * each response into onResponseBody or onError, by the status check in HttpUtils.isErrorStatus.
 */
package com.lanmetra.util.net;

import com.lanmetra.util.HttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Callbacks of an HttpRequest, always delivered on the main thread. Every method has a default,
 * so a listener overrides only what it needs.
 */
public abstract class ResponseListener {

    /**
     * Called with every HTTP response. The default passes a successful body on to onResponseBody
     * and turns an error status into onError.
     *
     * @param body              The response body; empty for a HEAD request.
     * @param statusCode        The HTTP status code.
     * @param headers           The response headers; names match case-insensitively.
     * @param isLoading         True when more of this response is still to come. A request delivers
     *                          its whole body at once, so this is false.
     * @param isSecurelyLoading True when the response came over TLS.
     */
    public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean isLoading, boolean isSecurelyLoading) {
        if (!HttpUtils.isErrorStatus(statusCode)) {
            // The body is decoded as UTF-8 whatever charset the response headers name. Bytes that
            // are not valid UTF-8 become U+FFFD replacement characters.
            onResponseBody(body != null ? new String(body, StandardCharsets.UTF_8) : null);
        } else {
            // The error carries only the status, for example "HTTP 404". The body of an error
            // response is not passed on.
            onError(new IOException("HTTP " + statusCode));
        }
    }

    /**
     * Called with the UTF-8 body of a successful response.
     */
    public void onResponseBody(String body) {
    }

    /**
     * Called when the request fails on the network or the response has an error status.
     */
    public void onError(Exception e) {
    }
}
