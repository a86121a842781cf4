/*
 * Keeps one process-wide instance, made lazily with double-checked locking. Its only state is the
 * protocol-load callback, which the app sets and which is read back through the getter.
 */
package com.calsalio.clife.open;

import com.calsalio.clife.open.callback.OnProtocolLoadCallback;

/**
 * Holds what the app hands in to the SDK: the callback told of each protocol load.
 */
public class ClifeOpenSDK {

    private static ClifeOpenSDK instance = null;

    /**
     * Null until the app sets it; the tests set it before each protocol load.
     */
    private OnProtocolLoadCallback onProtocolLoadCallback;

    private ClifeOpenSDK() {
    }

    public static ClifeOpenSDK getInstance() {
        if (instance == null) {
            synchronized (ClifeOpenSDK.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // making an instance.
                if (instance == null) {
                    instance = new ClifeOpenSDK();
                }
            }
        }

        return instance;
    }

    public OnProtocolLoadCallback getOnProtocolLoadCallback() {
        return onProtocolLoadCallback;
    }

    public void setOnProtocolLoadCallback(OnProtocolLoadCallback onProtocolLoadCallback) {
        this.onProtocolLoadCallback = onProtocolLoadCallback;
    }
}
