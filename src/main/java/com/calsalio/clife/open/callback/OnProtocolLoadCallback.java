/*
 * Receives the outcome of a protocol load: the parsed model on success, or the cause on failure.
 */
package com.calsalio.clife.open.callback;

import com.calsalio.xml.protocol.model.ProtocolDataModel;

public interface OnProtocolLoadCallback {

    void onProtocolLoadSucess(ProtocolDataModel protocolDataModel);

    void onProtocolLoadFailed(Throwable throwable);
}
