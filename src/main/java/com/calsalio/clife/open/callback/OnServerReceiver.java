/*
 * Turns received server data of type T into a PacketData reply, or receives a failure.
 */
package com.calsalio.clife.open.callback;

import com.calsalio.jni.open.bean.PacketData;

public interface OnServerReceiver<T> {
    PacketData onReceive(T serverData);
    void onError(Throwable throwable);
}
