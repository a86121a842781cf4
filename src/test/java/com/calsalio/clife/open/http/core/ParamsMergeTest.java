/*
 * Pins how ParamsMerge builds the parameter map. The sign is the MD5 of: the method, the scheme
 * chosen by isHttps, the host and path, the parameters sorted by key and joined as k=v with '&',
 * and finally the app secret after one more '&' when there are parameters. appId is added unless
 * turned off. timestamp and sign are added only when asked for, and setTimestamp decides whether
 * the timestamp is server time or device time.
 */
package com.calsalio.clife.open.http.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsalio.clife.open.util.MD5;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamsMergeTest {

    @Test
    public void signCoversMethodHttpsUrlSortedParamsAndSecret() {
        ParamsMerge merge = new ParamsMerge("http://127.0.0.1:8080/");
        // One hour ahead of the device clock, so the assertion shows the timestamp is the server
        // time that was set.
        long serverTime = System.currentTimeMillis() + 3600000L;
        merge.setTimestamp(serverTime);
        Map<String, String> params = merge.add("b", "2").add("a", "1").setPath("v1/x")
                .isHttps(true).sign(true).timeStamp(true).getParams();

        assertEquals(String.valueOf(serverTime), params.get("timestamp"));
        // The keys sort as a, appId, b, timestamp; isHttps(true) turns the http host into https in
        // the signed text, and sign itself is not part of it.
        assertEquals(MD5.getMD5("POSThttps://127.0.0.1:8080/v1/xa=1&appId=YOUR_APP_ID&b=2&timestamp="
                + serverTime + "&YOUR_APP_SECRET"), params.get("sign"));
    }

    @Test
    public void optionsOffLeaveOnlyTheGivenParams() {
        Map<String, String> params = new ParamsMerge("127.0.0.1/").add("a", "1").needAppId(false).getParams();
        // With appId turned off, and sign and timestamp off by default, only a=1 remains.
        assertEquals("{a=1}", params.toString());
    }

    @Test
    public void httpAndGetChangeTheSignedText() {
        Map<String, String> params = new ParamsMerge("https://127.0.0.1/").add("a", "1").setPath("p")
                .isHttps(false).needAppId(false).signget(true).getParams();
        // isHttps(false) makes the signed scheme http even for an https host, and signget signs
        // with GET as the method.
        assertEquals(MD5.getMD5("GEThttp://127.0.0.1/pa=1&YOUR_APP_SECRET"), params.get("sign"));
    }

    @Test
    public void pathAfterTheNoArgumentConstructorIsTheWholeUrl() {
        // The no-argument constructor has no host, so the path alone is the URL, with https as the
        // default scheme. With no parameters, the secret follows the path with no '&'.
        Map<String, String> params = new ParamsMerge().setPath("127.0.0.1/p").needAppId(false).sign(true).getParams();
        assertEquals(MD5.getMD5("POSThttps://127.0.0.1/pYOUR_APP_SECRET"), params.get("sign"));
    }

    @Test
    public void timestampWithoutServerTimeIsTheDeviceTime() {
        ParamsMerge merge = new ParamsMerge();
        long before = System.currentTimeMillis();
        // A null server time falls back to the device clock, so the timestamp must lie between the
        // two clock readings taken around the call.
        merge.setTimestamp(null);
        long timestamp = merge.getTimestamp();
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
    }
}
