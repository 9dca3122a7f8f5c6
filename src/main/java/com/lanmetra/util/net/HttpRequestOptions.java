/*
 * Plain mutable settings that HttpRequest.execute reads once, when it builds the call.
 */
package com.lanmetra.util.net;

import java.util.List;

/**
 * Options for one HttpRequest.
 */
public class HttpRequestOptions {
    /**
     * Any method name OkHttp accepts. Methods that need a body get an empty one when execute is
     * given a null body.
     */
    public String method = "GET";
    /**
     * When false, a 3xx response is delivered as it is, so its own headers can be read.
     */
    public boolean followRedirects = true;
    /**
     * Headers for this request only; they replace global headers of the same name. May be null.
     */
    public List<HttpHeader> headers;
    /**
     * Content type of the request body. Null sends the body without a Content-Type header.
     */
    public String contentType;
}
