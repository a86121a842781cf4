/*
 * Tests OpenApi against the local cloud server. Each test gets a fresh server on a free port, with
 * AppInfo.host pointed at it, and a callback that records either the model or the error in
 * outcome. The cases cover a known device, an unknown device that reports nothing, a host with no
 * server, a sign made with the app secret and with a wrong one, and the bind configuration's host,
 * port and key.
 */
package com.calsalio.clife.open.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsalio.clife.open.AppInfo;
import com.calsalio.clife.open.ClifeOpenSDK;
import com.calsalio.clife.open.MainLooper;
import com.calsalio.clife.open.callback.OnProtocolLoadCallback;
import com.calsalio.clife.open.http.core.ApiResult;
import com.calsalio.clife.open.http.core.ParamsMerge;
import com.calsalio.clife.open.util.MD5;
import com.calsalio.jni.open.bean.DevDataBean;
import com.calsalio.jni.open.bean.ServerAuthBean;
import com.calsalio.xml.protocol.model.ProtocolDataModel;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class OpenApiTest {

    private CloudServer server;
    /**
     * Holds whatever the callback last delivered; null means neither callback ran within the wait.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0, new File("target/uploads"));
        // AppInfo.host and the singleton's callback are static state shared by all tests, so setUp
        // sets both again for each test.
        AppInfo.host = server.host();
        ClifeOpenSDK.getInstance().setOnProtocolLoadCallback(new OnProtocolLoadCallback() {
            @Override
            public void onProtocolLoadSucess(ProtocolDataModel protocolDataModel) {
                outcome.set(protocolDataModel);
            }

            @Override
            public void onProtocolLoadFailed(Throwable throwable) {
                outcome.set(throwable);
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the server this test's setUp started.
        server.stop();
    }

    private void loadProtocol(String deviceCode) throws InterruptedException {
        DevDataBean bean = new DevDataBean();
        bean.setDeviceCode(deviceCode);
        bean.setAppId("31298");
        bean.setDeviceMac("ACCF23A1B2C3");
        OpenApi.getInstance().loadProtocol(RuntimeEnvironment.getApplication(), bean);
        // Waits at most 5 seconds. The unknown-device test relies on this timeout running out with
        // outcome still null.
        MainLooper.idleUntil(() -> outcome.get() != null, 5000);
    }

    @Test
    public void loadProtocolTellsTheCallbackTheModel() throws Exception {
        loadProtocol("10002");
        // Device code 10002 is expected to yield product id 1388 as the first protocol; code 10001
        // yields 1201 below.
        assertEquals(1388, ((ProtocolDataModel) outcome.get()).getList().get(0).getProductId());
    }

    @Test
    public void loadProtocolOfAnUnknownDeviceCallsNothing() throws Exception {
        // For code 99999 the test asserts that neither callback runs, so a load with no protocol
        // reports neither success nor failure.
        loadProtocol("99999");
        assertNull(outcome.get());
    }

    @Test
    public void loadProtocolWithNoServerTellsTheFailure() throws Exception {
        // Binding port 0 and closing the socket at once leaves a port nothing listens on, so the
        // connection is refused and the failure callback must receive a Throwable.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppInfo.host = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        loadProtocol("10002");
        assertTrue(outcome.get() instanceof Throwable);
    }

    @Test
    public void getProtocolIsSignedWithTheAppSecret() throws Exception {
        ApiResult<ProtocolDataModel> result = MainLooper.await(OpenApi.getInstance().getProtocol("10001", "31298"));
        assertEquals(0, result.getCode());
        assertEquals(1201, result.getData().getList().get(0).getProductId());

        // APP_SECRET is static, so finally restores the value the other tests sign with; otherwise
        // every later test in the run would use the wrong secret.
        ParamsMerge.APP_SECRET = "NOT_THE_SECRET";
        try {
            result = MainLooper.await(OpenApi.getInstance().getProtocol("10001", "31298"));
            // With a wrong secret the server still answers, with code 1001 and no data, so the
            // observable completes instead of erroring.
            assertEquals(1001, result.getCode());
            assertNull(result.getData());
        } finally {
            ParamsMerge.APP_SECRET = "YOUR_APP_SECRET";
        }
    }

    @Test
    public void getSDKBindConfigGivesTheServerAndDeviceKey() throws Exception {
        ApiResult<ServerAuthBean> result = MainLooper.await(
                OpenApi.getInstance().getSDKBindConfig(3, "ACCF23A1B2C3", "10001", "31298"));
        ServerAuthBean auth = result.getData();
        assertEquals(AppInfo.host, "http://" + auth.getHost() + ":" + auth.getPort() + "/");
        assertEquals(MD5.getMD5("ACCF23A1B2C3:10001"), auth.getDeviceKey());
    }
}
