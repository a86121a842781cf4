/*
 * Runs the SDK end to end as an app would: it starts the local cloud server, points AppInfo.host
 * at it, sets the protocol-load callback, loads a device's protocol, then fetches the device's
 * bind configuration. Callback and observable results arrive only while Robolectric's main looper
 * is idled, so the test waits through MainLooper for both steps.
 */
package com.calsalio.clife.open;

import com.calsalio.clife.open.callback.OnProtocolLoadCallback;
import com.calsalio.clife.open.http.OpenApi;
import com.calsalio.clife.open.http.core.ApiResult;
import com.calsalio.jni.open.bean.DevDataBean;
import com.calsalio.jni.open.bean.ServerAuthBean;
import com.calsalio.xml.protocol.model.ProtocolDataModel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CloudServer;

/**
 * The library as an app uses it, against the stand-in cloud server, with Robolectric as the
 * Android host: mvn -q -B test -Dtest=ClifeOpenExample
 */
@RunWith(RobolectricTestRunner.class)
public class ClifeOpenExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port; the File is the directory the server stores
        // uploads in.
        CloudServer server = new CloudServer(0, new File("target/uploads"));
        // Must be set before any request, because every request path is joined to this base URL.
        AppInfo.host = server.host();
        // A one-element array lets the anonymous callback set a flag that the lambda reads. Both
        // outcomes set it, so the wait also ends on failure.
        final boolean[] done = {false};
        ClifeOpenSDK.getInstance().setOnProtocolLoadCallback(new OnProtocolLoadCallback() {
            @Override
            public void onProtocolLoadSucess(ProtocolDataModel protocolDataModel) {
                // Reads the first protocol, so an empty list would throw inside the callback.
                System.out.println("protocol loaded, product id " + protocolDataModel.getList().get(0).getProductId());
                done[0] = true;
            }

            @Override
            public void onProtocolLoadFailed(Throwable throwable) {
                System.out.println("protocol load failed: " + throwable);
                done[0] = true;
            }
        });

        DevDataBean bean = new DevDataBean();
        bean.setDeviceCode("10001");
        bean.setAppId("31298");
        bean.setDeviceMac("ACCF23A1B2C3");
        OpenApi.getInstance().loadProtocol(RuntimeEnvironment.getApplication(), bean);
        // Returns after 10 seconds even if neither callback ran, and the test carries on
        // regardless.
        MainLooper.idleUntil(() -> done[0], 10000);

        // The mac, code and app id come from the same bean used for the protocol load; the 3 is
        // passed as given.
        ApiResult<ServerAuthBean> config = MainLooper.await(
                OpenApi.getInstance().getSDKBindConfig(3, bean.getDeviceMac(), bean.getDeviceCode(), bean.getAppId()));
        System.out.println("bind config: " + config.getData());
        server.stop();
    }
}
