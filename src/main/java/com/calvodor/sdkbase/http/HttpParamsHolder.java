package com.calvodor.sdkbase.http;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Holds one BasicHttpParams instance that is shared by every caller of getInstance.
 */
public final class HttpParamsHolder {
    // 当单例被初始化时，会创建一个
    private HttpParams params = null;
    private static HttpParamsHolder instance  = null;

    // Singleton should always have a private constructor to deny instantiations from
    // external classes other than itself. That's the way to enforce that only one
    // instance of Singleton will be created
    private HttpParamsHolder()  {
        params = new BasicHttpParams();
    }

    // SINGLETON CODE
    public static HttpParamsHolder getInstance() {
        if(instance == null) {
            instance = new HttpParamsHolder(); // if it hasn't been initialized yet, creates new Singleton and stores in instance
        }
        return instance;
    }

    private String userAgent = "rk_http(1.0)";
    public final HttpParams getHttpParams() {
        // The user agent is set again on every call, so the returned params always carry
        // "rk_http(1.0)".
        HttpProtocolParams.setUserAgent(params, userAgent);
        return params;
    }
}
