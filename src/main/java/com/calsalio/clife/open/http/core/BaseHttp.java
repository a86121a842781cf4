/*
 * Holds the timeouts, optional interceptors and TLS settings for a subclass's OkHttp client and
 * Retrofit builders. The setters only store values, so they must be called before a client is
 * built from them. newApi makes a Retrofit service for a base URL, with either a fresh client or a
 * given one. getHost and newGson are shared helpers for those calls.
 */
package com.calsalio.clife.open.http.core;

import com.google.gson.Gson;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * The settings every request is built from, and the builders a subclass makes them with.
 * Timeouts are in milliseconds.
 */
public abstract class BaseHttp {

    /**
     * Ten seconds each.
     */
    public static final long READ_TIMEOUT = 10000;
    public static final long WRITE_TIMEOUT = 10000;
    public static final long CONNECT_TIMEOUT = 10000;

    protected long readTimeOut;
    protected long writeTimeOut;
    protected long connectTimeOut;

    /**
     * Each of these four stays null unless its setter is called.
     */
    protected Interceptor header;
    protected Interceptor userInterceptor;
    protected HostnameVerifier hostnameVerifier;
    protected SSLSocketFactory sslSocketFactory;

    /**
     * Stores the three timeouts as given, with no check, so zero or negative values pass through
     * unchanged.
     */
    public BaseHttp(long readTimeOut, long writeTimeOut, long connectTimeOut) {
        this.readTimeOut = readTimeOut;
        this.writeTimeOut = writeTimeOut;
        this.connectTimeOut = connectTimeOut;
    }

    public void setHeader(Interceptor header) {
        this.header = header;
    }

    public void setUserInterceptor(Interceptor userInterceptor) {
        this.userInterceptor = userInterceptor;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public abstract OkHttpClient.Builder newOkHttpBuilder();

    public abstract Retrofit.Builder newRetrofitBuilder(String host, OkHttpClient client);

    public abstract <T> T newApi(String host, Class<T> clasz);

    public abstract <T> T newApi(String host, Class<T> clasz, OkHttpClient client);

    /**
     * scheme://authority/ of a full URL: the base URL Retrofit needs beside an @Url call.
     */
    public String getHost(String url) {
        return HttpUrl.get(url).resolve("/").toString();
    }

    /**
     * Returns a new Gson with default settings on every call.
     */
    public Gson newGson() {
        return new Gson();
    }
}
