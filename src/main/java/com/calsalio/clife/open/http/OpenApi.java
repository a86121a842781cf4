/*
 * Fetches device protocol definitions and SDK bind configuration from the cloud and feeds loaded
 * protocols into ProtocolManager. loadProtocol calls getProtocol; when the envelope succeeds it
 * registers the device, loads the model and notifies the callback held by ClifeOpenSDK, and
 * request errors go to that same callback. Both request methods send a signed, time-stamped form
 * POST to AppInfo.host and decode the reply through HttpApi. Each request gets a freshly built
 * HttpApi from getHttpApi, so no client state is shared between calls.
 */
package com.calsalio.clife.open.http;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.calsalio.clife.open.AppInfo;
import com.calsalio.clife.open.ClifeOpenSDK;
import com.calsalio.clife.open.callback.OnProtocolLoadCallback;
import com.calsalio.clife.open.http.core.ApiResult;
import com.calsalio.clife.open.http.core.HttpApi;
import com.calsalio.clife.open.http.core.ParamsMerge;
import com.calsalio.clife.open.http.ssl.HttpsUtils;
import com.calsalio.jni.open.bean.DevDataBean;
import com.calsalio.jni.open.bean.ServerAuthBean;
import com.calsalio.xml.protocol.ProtocolManager;
import com.calsalio.xml.protocol.model.DeviceProBean;
import com.calsalio.xml.protocol.model.ProtocolBean;
import com.calsalio.xml.protocol.model.ProtocolDataModel;
import com.calsalio.xml.protocol.utils.Logc;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import rx.Observable;
import rx.functions.Action1;

public class OpenApi {

    /**
     * Lazily created single instance, set only inside getInstance under the class lock.
     */
    private static OpenApi instance = null;

    private OpenApi() {
    }

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test keeps two threads that both passed the outer test from each creating one.
     */
    public static OpenApi getInstance() {
        if (instance == null) {
            synchronized (OpenApi.class) {
                if (instance == null) {
                    instance = new OpenApi();
                }
            }
        }

        return instance;
    }


    /**
     * Results come back only through the ClifeOpenSDK protocol callback. bean is dereferenced for
     * its device code and app id, so it must not be null, even though the log line accepts null.
     */
    public void loadProtocol(final Context context, final DevDataBean bean) {
        Logc.e("uu#loadProtocol:" + (bean == null ? "" : bean.toString()));
        getProtocol(bean.getDeviceCode(), bean.getAppId())
                .subscribe(new Action1<ApiResult<ProtocolDataModel>>() {
                    @Override
                    public void call(ApiResult<ProtocolDataModel> s) {
                        Logc.e("uu#loadProtocol#请求http:" + s.getCode());

                        // Only code 0 with a data model counts as success; any other code, or null
                        // data, ends here with no registration and no callback.
                        if (s.getCode() == 0 && s.getData() != null) {
                            // 加入设备
                            addDevice(s.getData(), bean);

                            // The device is registered with ProtocolManager before the model is
                            // loaded, and listeners are told only after both steps.
                            ProtocolManager.getInstance().loadFromBean(context, s.getData());

                            OnProtocolLoadCallback callback = ClifeOpenSDK.getInstance().getOnProtocolLoadCallback();
                            if (callback != null) {
                                callback.onProtocolLoadSucess(s.getData());
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A null throwable is dropped without notifying the callback.
                        if (throwable == null)
                            return;

                        throwable.printStackTrace();
                        Logc.i("uu##loadProtocol请求http失败:" + throwable.getMessage());

                        OnProtocolLoadCallback callback = ClifeOpenSDK.getInstance().getOnProtocolLoadCallback();
                        if (callback != null) {
                            callback.onProtocolLoadFailed(throwable);
                        }
                    }
                });

    }

    /**
     * 加入设备
     */
    private void addDevice(ProtocolDataModel model, DevDataBean dev) {
        // Only the first protocol entry supplies the product id, while the MAC address, type and
        // subtype come from the device bean. A null or empty list, or a null first entry,
        // registers nothing.
        List<ProtocolBean> list = model.getList();
        if (list != null && !list.isEmpty()) {
            ProtocolBean item = list.get(0);
            if (item != null) {
                int productId = item.getProductId();
                DeviceProBean devProBean = new DeviceProBean();
                devProBean.setMacAddress(dev.getDeviceMac());
                devProBean.setProductId(productId);
                devProBean.setDeviceSubtypeId(dev.getDeviceSubType());
                devProBean.setDeviceTypeId(dev.getDeviceType());
                ProtocolManager.getInstance().addDevice(devProBean);
            }
        }
    }

    /**
     * Posts deviceCode and appId to the protocol path. ApiResult<ProtocolDataModel> is
     * parameterized with raw type ApiResult, so HttpApi.decode parses the whole body, envelope
     * included, with Gson.
     */
    public Observable<ApiResult<ProtocolDataModel>> getProtocol(String devCode, String appId) {
        String host = AppInfo.host;
        String path = AppInfo.getProtocolPath();

        Type type = new TypeToken<ApiResult<ProtocolDataModel>>() {
        }.getType();

        // The form map comes from a ParamsMerge on the same host and path, with isHttps, sign and
        // timeStamp set true and needAppId and accessToken set false.
        return getHttpApi()
                .post(host, path, new ParamsMerge(host)
                        .add("deviceCode", devCode)
                        .add("appId", appId)
                        .setPath(path)
                        .isHttps(true)
                        .sign(true)
                        .needAppId(false)
                        .accessToken(false)
                        .timeStamp(true)
                        .getParams(), type);
    }


    /**
     * Same request shape as getProtocol, adding moduleType as decimal text and the MAC. The
     * parameterized ApiResult<ServerAuthBean> type makes decode parse the full envelope.
     */
    public Observable<ApiResult<ServerAuthBean>> getSDKBindConfig(int moduleType, String mac, String devCode,
                                                                  String appId) {
        String host = AppInfo.host;
        String path = AppInfo.getSDKBindConfigPath();

        Type type = new TypeToken<ApiResult<ServerAuthBean>>() {
        }.getType();

        return getHttpApi()
                .post(host, path, new ParamsMerge(host)
                        .add("moduleType", String.valueOf(moduleType))
                        .add("mac", mac)
                        .add("deviceCode", devCode)
                        .add("appId", appId)
                        .setPath(path)
                        .isHttps(true)
                        .sign(true)
                        .needAppId(false)
                        .accessToken(false)
                        .timeStamp(true)
                        .getParams(), type);
    }


    /**
     * Builds a new HttpApi per call. It uses the HttpsUtils socket factory for the given
     * certificate streams (the callers here pass none), the default hostname verifier of
     * HttpsURLConnection, and a logging interceptor tagged clife.uu.
     */
    private HttpApi getHttpApi(InputStream... cer) {
        SSLSocketFactory sslSocketFactory = HttpsUtils.getSslSocketFactory(cer, null, null);
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpApi httpApi = new HttpApi();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("clife.uu");
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
        loggingInterceptor.setColorLevel(Level.INFO);

        httpApi.setUserInterceptor(loggingInterceptor);
        httpApi.setHostnameVerifier(hostnameVerifier);
        httpApi.setSslSocketFactory(sslSocketFactory);
        return httpApi;
    }
}
