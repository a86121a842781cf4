/*
 * Tests HttpApi's sync, Call and Rx request methods against a MockWebServer, checking each
 * request's method, path and body and how each response is decoded. setUp queues six identical
 * envelope responses, and describe turns each recorded request into "METHOD path body" for exact
 * comparison. Rx results are awaited through MainLooper because they arrive on the main looper.
 */
package com.calsalio.clife.open.http.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calsalio.clife.open.MainLooper;
import com.calsalio.xml.protocol.model.ProtocolBean;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    /**
     * An envelope with code 0 and a data object whose productId is 7; the tests decode it as raw
     * text, as an ApiResult and as the data object alone.
     */
    private static final String BODY = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"productId\":7}}";

    private final MockWebServer server = new MockWebServer();
    private final HttpApi httpApi = new HttpApi();
    private String host;

    @Before
    public void setUp() throws Exception {
        server.start();
        host = server.url("/").toString();
        // Six responses are more than any one test sends (at most five); a request beyond the
        // queue would block waiting for a response.
        for (int i = 0; i < 6; i++) {
            server.enqueue(new MockResponse().setBody(BODY));
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * One parameter, a=1. Form posts send it as the body a=1, and GETs send it as the query ?a=1.
     */
    private static TreeMap<String, String> params() {
        return new TreeMap<>(Collections.singletonMap("a", "1"));
    }

    @Test
    public void syncFormPostAndGet() throws Exception {
        // host ends in '/', so the path is given without a leading slash; the server records
        // /v1/form.
        assertEquals(BODY, httpApi.doPostSync(host, "v1/form", params()).body().string());
        assertEquals("POST /v1/form a=1", describe(server.takeRequest()));
        httpApi.doPostUrlSync(host + "v1/url", params());
        assertEquals("POST /v1/url a=1", describe(server.takeRequest()));
        httpApi.doGetSync(host, "v1/get", params());
        assertEquals("GET /v1/get?a=1 ", describe(server.takeRequest()));
        // doGetUrlSync takes a whole URL and keeps its own query, b=2.
        httpApi.doGetUrlSync(host + "v1/url?b=2");
        assertEquals("GET /v1/url?b=2 ", describe(server.takeRequest()));
        // doGetUrlCall returns a Call that sends nothing until execute runs it on this thread.
        assertEquals(BODY, httpApi.doGetUrlCall(host + "v1/call").execute().body().string());
        assertEquals("GET /v1/call ", describe(server.takeRequest()));
    }

    @Test
    public void rxCallsDecodeByTheGivenType() throws Exception {
        // With String.class, the whole response text comes back undecoded.
        assertEquals(BODY, MainLooper.await(httpApi.post(host, "v1/form", params(), String.class)));
        assertEquals("POST /v1/form a=1", describe(server.takeRequest()));

        // With the raw ApiResult.class, the envelope fields are filled and data comes back as its
        // JSON text, not an object.
        ApiResult<String> raw = MainLooper.await(httpApi.postUrl(host + "v1/url", params(), ApiResult.class));
        assertEquals("ok", raw.getMsg());
        assertEquals("{\"productId\":7}", raw.getData());
        assertEquals("POST /v1/url a=1", describe(server.takeRequest()));

        // With a non-envelope class, the data object is decoded into it, so productId 7 comes from
        // data; the top level has no productId.
        ProtocolBean fromData = MainLooper.await(httpApi.get(host, "v1/get", params(), ProtocolBean.class));
        assertEquals(7, fromData.getProductId());
        assertEquals("GET /v1/get?a=1 ", describe(server.takeRequest()));

        // Passing a Type instead of a class lets the nested ApiResult<ProtocolBean> decode data as
        // a ProtocolBean.
        ApiResult<ProtocolBean> typed = MainLooper.await(httpApi.getUrl(host + "v1/url",
                new TypeToken<ApiResult<ProtocolBean>>() {
                }.getType()));
        assertEquals(7, typed.getData().getProductId());

        // A new dispatcher with one malformed body makes the next request fail to parse.
        QueueDispatcher malformed = new QueueDispatcher();
        malformed.enqueueResponse(new MockResponse().setBody("not json"));
        server.setDispatcher(malformed);
        AssertionError error = assertThrows(AssertionError.class,
                () -> MainLooper.await(httpApi.get(host, "v1/get", params(), ProtocolBean.class)));
        // The JSONException sits two levels down: await's AssertionError wraps the observable's
        // error, which wraps the parse failure.
        assertTrue(error.getCause().getCause() instanceof JSONException);
    }

    @Test
    public void jsonPost() throws Exception {
        assertEquals(BODY, httpApi.doPostJsonSync(host, "v1/json", "{\"a\":1}").body().string());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /v1/json {\"a\":1}", describe(request));
        // The JSON text is sent unchanged; startsWith allows a charset suffix on the content type.
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));

        String decoded = MainLooper.await(httpApi.postJson(host, "v1/json", "{\"b\":2}", String.class));
        assertEquals(BODY, decoded);
        assertEquals("POST /v1/json {\"b\":2}", describe(server.takeRequest()));
    }

    @Test
    public void multipartUploadsCarryFileAndParams() throws Exception {
        File file = File.createTempFile("device", ".txt");
        // The CRLF line checks that the file's bytes reach the multipart body unchanged.
        Files.write(file.toPath(), "line 1\r\n".getBytes());

        assertEquals(200, httpApi.uploadFileAndParams(host, "v1/upload", "log", file, params()).code());
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/upload", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"log\"; filename=\"" + file.getName() + "\""));
        assertTrue(body.contains("line 1\r\n"));
        // Each plain parameter becomes its own part, here with Content-Length 1 and the value 1.
        assertTrue(body.contains("name=\"a\"\r\nContent-Length: 1\r\n\r\n1"));

        // With sign and timeStamp on, buildParts adds appId, timestamp and sign parts beside the
        // given b and photo; the loop checks each by part name.
        ParamsMerge merge = new ParamsMerge(host).setPath("upload").addPart("b", "2").sign(true).timeStamp(true);
        httpApi.doPostFile(host, "upload", merge.addBytes("photo", new byte[]{1, 2}).buildParts());
        body = server.takeRequest().getBody().readUtf8();
        for (String name : new String[]{"b", "photo", "appId", "timestamp", "sign"}) {
            assertTrue(name, body.contains("name=\"" + name + "\""));
        }
    }

    private static String describe(RecordedRequest request) {
        // The body is read as UTF-8. A GET has an empty body, which is why the expected GET
        // strings end in a space.
        return request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8();
    }
}
