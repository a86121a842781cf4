/*
 * Routes OkHttp's logging into java.util.logging. Every request passes straight to the OkHttp
 * delegate, which writes its lines through the anonymous logger into the Logger named by the tag,
 * at the current colour level. setPrintLevel maps this class's Level to OkHttp's Level by constant
 * name, so both enums must keep the same names.
 */
package com.calsalio.clife.open.http;

import java.io.IOException;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs requests and responses to the java.util.logging Logger named by the tag, at the colour
 * level; OkHttp's own logging interceptor does the work.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    private final Logger logger;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;
    /**
     * The anonymous logger reads logger and colorLevel at each log call, so it sees a later
     * setColorLevel. The constructor assigns logger before any request can reach the delegate.
     */
    private final okhttp3.logging.HttpLoggingInterceptor delegate = new okhttp3.logging.HttpLoggingInterceptor(
            new okhttp3.logging.HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    logger.log(colorLevel, message);
                }
            });

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        // NONE, BASIC, HEADERS and BODY map one to one by name; a name OkHttp lacked would throw
        // IllegalArgumentException. Until this is called, the delegate keeps OkHttp's default
        // level NONE and logs nothing.
        delegate.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(level.name()));
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return delegate.intercept(chain);
    }
}
