// Stand-in for the outside network library's request callback, written from its callers.
package com.jdb.networklibs;

public interface WebServiceListener<T> {
    void onRequestSuccess(T t);

    void onRequestFailed(WebError e);
}
