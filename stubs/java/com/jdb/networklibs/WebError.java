// Stand-in for the outside network library's error type, written from its callers.
package com.jdb.networklibs;

public class WebError {
    private final String message;
    private final int code;

    public WebError(String message, int code) {
        this.message = message;
        this.code = code;
    }
}
