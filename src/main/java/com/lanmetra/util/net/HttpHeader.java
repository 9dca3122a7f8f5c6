/*
 * Immutable name and value pair. HttpRequest sets these on an OkHttp request, where a later header
 * of the same name replaces an earlier one.
 */
package com.lanmetra.util.net;

/**
 * One HTTP header: a name and its value.
 */
public class HttpHeader {
    private final String name;
    private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
