/*
 * Builds Retrofit services over OkHttp and wraps them in blocking, Call-returning and RxJava
 * methods for form posts, JSON posts, gets and multipart uploads. Each request calls newApi, which
 * builds a fresh OkHttpClient from the timeouts and from the header, user interceptor, hostname
 * verifier and SSL factory fields inherited from BaseHttp. It then builds a Retrofit whose service
 * methods return a raw ResponseBody. Blocking methods execute the Call and return the Response.
 * Observable methods pass each body through transformer, where decode turns the text into the
 * requested type, and then compose RxSchedulers.io_main.
 */
package com.calsalio.clife.open.http.core;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class HttpApi extends BaseHttp {

    /**
     * Holds the Retrofit built by the latest newApi call; each request replaces it.
     */
    protected Retrofit retrofit;

    /**
     * Uses the READ_TIMEOUT, WRITE_TIMEOUT and CONNECT_TIMEOUT defaults inherited from BaseHttp;
     * newOkHttpBuilder applies them as milliseconds.
     */
    public HttpApi() {
        this(READ_TIMEOUT, WRITE_TIMEOUT, CONNECT_TIMEOUT);
    }

    public HttpApi(long readTimeOut, long writeTimeOut, long connectTimeOut) {
        super(readTimeOut, writeTimeOut, connectTimeOut);
    }


    public List<MultipartBody.Part> addFiles(String key, File file) {

        ArrayList<MultipartBody.Part> mParts = new ArrayList<MultipartBody.Part>();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/*"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData(key, file.getName(), requestBody);
        mParts.add(part);
        return mParts;
    }

    /**
     * Builds the same file part, then adds one plain form field per map entry. Keys and values
     * become text through toString, so neither may be null; a null or empty map adds no fields.
     */
    public List<MultipartBody.Part> addFiles(String key, File files, Map params) {
        ArrayList<MultipartBody.Part> mParts = new ArrayList<MultipartBody.Part>();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/*"), files);
        MultipartBody.Part part = MultipartBody.Part.createFormData(key,
                files.getName(), requestBody);
        mParts.add(part);
        if (params != null && params.size() > 0) {
            for (Iterator<Map.Entry<Object, Object>> it = params.entrySet().iterator(); it
                    .hasNext(); ) {
                Map.Entry<Object, Object> entry = it.next();

                MultipartBody.Part item = MultipartBody.Part.createFormData(entry.getKey().toString(),
                        entry.getValue().toString());
                mParts.add(item);
            }
        }
        return mParts;
    }

    /**
     * 上传文件
     */
    public Response<ResponseBody> uploadFile(String newHost, String url, File files) throws IOException {
        // The part name is fixed to avatar. The call blocks until the response arrives, and
        // network failures surface as IOException.
        List<MultipartBody.Part> parts = addFiles("avatar", files);
        return newApi(newHost).uploadFilesWithParts(url, parts).execute();
    }

    /**
     * Blocking variant that lets the caller name the file part.
     */
    public Response<ResponseBody> uploadFile(String newHost, String url, String filename, File files) throws IOException {
        List<MultipartBody.Part> parts = addFiles(filename, files);
        return newApi(newHost).uploadFilesWithParts(url, parts).execute();
    }

    /**
     * Asynchronous upload that emits the raw ResponseBody without decoding it.
     */
    public Observable<ResponseBody> uploadFileAsync(String newHost, String url, String filename, File files) {
        List<MultipartBody.Part> parts = addFiles(filename, files);
        return newApi(newHost).uploadFilesWithPartsAsync(url, parts).compose(RxSchedulers.<ResponseBody>io_main());
    }

    public Observable<ResponseBody> uploadFileAndParamsAsync(String newHost, String url, String filename, File files, Map params) {
        List<MultipartBody.Part> parts = addFiles(filename, files, params);
        return newApi(newHost).uploadFilesWithPartsAsync(url, parts).compose(RxSchedulers.<ResponseBody>io_main());
    }

    public Response<ResponseBody> uploadFileAndParams(String newHost, String url, String filename, File files, Map params) throws IOException {
        List<MultipartBody.Part> parts = addFiles(filename, files, params);
        return newApi(newHost).uploadFilesWithParts(url, parts).execute();
    }


    /**
     * POST multipart
     */
    public Observable<ResponseBody> doPostFileAsync(String newHost, String url, final List<MultipartBody.Part> param) {
        // Posts the caller-built parts as they are, with no decoding of the reply.
        return newApi(newHost).uploadFilesWithPartsAsync(url, param).compose(RxSchedulers.<ResponseBody>io_main());
    }

    public Response<ResponseBody> doPostFile(String newHost, String url, final List<MultipartBody.Part> params) throws IOException {
        return newApi(newHost).uploadFilesWithParts(url, params).execute();
    }

    /**
     * Post 同步请求方式
     */
    public Response<ResponseBody> doPostSync(String host, String url, Map params) throws IOException {

        // Form-encoded POST to path url relative to host; it blocks on execute.
        return newApi(host).doPostSync(url, params).execute();
    }

    /**
     * Post 同步请求方式
     */
    public Response<ResponseBody> doPostUrlSync(String url, Map params) throws IOException {
        // The base URL comes from getHost(url), while the @Url parameter sends the request to url
        // itself.
        return newApi(getHost(url)).doPostUrlSync(url, params).execute();

    }

    public Response<ResponseBody> doPostJsonSync(String host, String url, String json) throws IOException {
        // The body carries its own JSON media type, and the service method also declares a
        // Content-Type header.
        return newApi(host).doPostJsonSync(url,
                RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), json)).execute();

    }

    /**
     * Get 同步请求方式
     */
    public Response<ResponseBody> doGetUrlSync(String url) throws IOException {
        return newApi(getHost(url)).doGetUrlSync(url).execute();
    }

    /**
     * Get Call  请求方式
     */
    public Call<ResponseBody> doGetUrlCall(String url)  {
        // Returns the unexecuted Call, so the caller chooses whether to execute or enqueue it and
        // may cancel it.
        return newApi(getHost(url)).doGetUrlSync(url);
    }

    /**
     * Get 请求方式
     */
    public Response<ResponseBody> doGetSync(String host, String url, Map param) throws IOException {
        // Query parameters go out marked as encoded, so their values must already be URL-encoded.
        return newApi(host).doGetSync(url, param).execute();
    }


    /**
     * POST JSON
     */
    public <T> Observable<T> postJson(String host, String url, String json, Type type) {
        Observable<T> resp = (Observable<T>) newApi(host).doPostJson(url,
                RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), json)).compose(transformer(type));
        return resp.compose(RxSchedulers.<T>io_main());
    }

    /**
     * 异步请求方式
     */
    public <T> Observable<T> post(String host, String url, final Map param, final Type type) {
        // Form POST whose body is decoded by decode's rules for type; OpenApi passes
        // ApiResult<ProtocolDataModel>, which parses the whole envelope.
        Observable<T> resp = (Observable<T>) newApi(host).doPost(url, param).compose(transformer(type));
        return resp.compose(RxSchedulers.<T>io_main());
    }

    public <T> Observable<T> postUrl(String url, final Map param, final Type type) {
        // Like post, but the request targets the full url, and getHost(url) serves only as
        // Retrofit's base URL.
        Observable<T> resp = (Observable<T>) newApi(getHost(url)).doPostUrl(url, param).compose(transformer(type));
        return resp.compose(RxSchedulers.<T>io_main());
    }

    public <T> Observable<T> get(String host, String url, Map param, final Type type) {
        return ((Observable<T>) newApi(host).doGet(url, param).compose(transformer(type))).compose(
                RxSchedulers.<T>io_main());
    }


    /**
     * Get @Url
     */
    public <T> Observable<T> getUrl(String url, final Type type) {
        Observable<T> resp = (Observable<T>) newApi(getHost(url)).doGetUrl(url).compose(transformer(type));
        return resp.compose(RxSchedulers.<T>io_main());
    }

    @Override
    public OkHttpClient.Builder newOkHttpBuilder() {
        // Creates a new builder each time, so changing the fields between requests affects only
        // later requests.
        OkHttpClient.Builder okBuilder =
                new OkHttpClient.Builder().readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                        .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
                        .connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS);

        if (header != null) {
            // header is added before userInterceptor, so OkHttp runs it first and the user
            // interceptor sees the request after its changes.
            okBuilder.addInterceptor(header);
        }

        if (userInterceptor != null) {
            okBuilder.addInterceptor(userInterceptor);
        }

        // An unset verifier or SSL factory leaves OkHttp's defaults in place.
        if (hostnameVerifier != null) {
            okBuilder.hostnameVerifier(hostnameVerifier);
        }

        if (sslSocketFactory != null) {
            okBuilder.sslSocketFactory(sslSocketFactory);
        }
        return okBuilder;
    }

    @Override
    public Retrofit.Builder newRetrofitBuilder(String host, OkHttpClient client) {
        // Registers only the RxJava adapter and no converter, so service methods can return only
        // ResponseBody and JSON is handled by decode. Retrofit rejects a host whose URL path does
        // not end in a slash.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(host);
        builder.client(client);
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
        return builder;
    }

    protected HttpService newApi(String host) {
        // Every call builds a new OkHttpClient and, through the three-argument newApi, a new
        // Retrofit.
        return newApi(host, HttpService.class, newOkHttpBuilder().build());
    }

    @Override
    public <T> T newApi(String host, Class<T> clasz) {
        return newApi(host, clasz, newOkHttpBuilder().build());
    }

    @Override
    public <T> T newApi(String host, Class<T> clasz, OkHttpClient client) {
        // Stores the built Retrofit in the retrofit field before creating the service proxy.
        Retrofit.Builder builder = newRetrofitBuilder(host, client);
        retrofit = builder.build();
        return retrofit.create(clasz);
    }

    /**
     * Decodes the response body into the given type.
     */
    public <T> Observable.Transformer<? super ResponseBody, ?> transformer(final Type type) {
        // Each emitted ResponseBody is mapped through Decode, so an exception thrown while
        // decoding ends the stream with onError.
        return new Observable.Transformer<ResponseBody, T>() {
            @Override
            public Observable<T> call(Observable<ResponseBody> response) {
                response.subscribeOn(Schedulers.io());
                response.observeOn(AndroidSchedulers.mainThread());
                return response.map(new Decode<T>(type));
            }
        };
    }

    /**
     * Func1 adapter so that Observable.map can call decode with a fixed Type.
     */
    class Decode<T> implements Func1<ResponseBody, T> {

        private Type type;

        public Decode(Type type) {
            this.type = type;
        }

        @Override
        public T call(ResponseBody responseBody) {
            return decode(responseBody, type);
        }
    }

    /**
     * Rules: a null body gives null. String.class gives the raw text. ApiResult.class gives the
     * envelope with data as text. Any other Class is parsed from the data field. A parameterized
     * ApiResult type is parsed from the whole body; other parameterized types are parsed from
     * data. An IOException or JSONException becomes the error of the call. Example: body
     * {"code":0,"data":{"id":1}} with Foo.class parses {"id":1}.
     */
    private <T> T decode(ResponseBody responseBody, Type type) {
        String string = "";
        try {
            if (responseBody == null)
                return null;

            // string() reads the whole body into memory and closes it, so the body can be read
            // only once.
            string = responseBody.string();
            Gson gson = newGson();
            if (type instanceof Class) {     //String
                if (type.equals(String.class)) {
                    return (T) string;
                } else if (type.equals(ApiResult.class)) {
                    return (T) parseApiResult(string);
                } else {
                    // The data text from parseApiResult is parsed a second time, now with Gson.
                    // With no data field, getData() is null and toString throws a
                    // NullPointerException, which map delivers as an error.
                    ApiResult result = parseApiResult(string);
                    return gson.fromJson(result.getData().toString(), type);
                }
            } else if (type instanceof Type) {
                // Parameterized types such as ApiResult<ProtocolDataModel> or List<Foo> are split
                // by their raw type.
                Type rawType = ((ParameterizedType) type).getRawType();
                if (rawType.equals(ApiResult.class)) {
                    return gson.fromJson(string, type);
                } else {
                    ApiResult result = parseApiResult(string);
                    return gson.fromJson(result.getData().toString(), type);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Exceptions.propagate wraps the checked exception in a RuntimeException so it can
            // leave Func1.call and reach onError.
            throw Exceptions.propagate(e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw Exceptions.propagate(e);
        }

        // Reached only when type is null, since any non-null Type takes one of the branches above.
        return null;
    }

    /**
     * Reads code, data and msg only when each is present. Android's org.json getString turns a
     * nested object into its JSON text, so {"code":0,"data":{"id":1},"msg":"ok"} gives code 0,
     * data {"id":1} as a String, and msg ok. A null or empty string gives null, and malformed JSON
     * or a non-numeric code throws JSONException.
     */
    private ApiResult parseApiResult(String json) throws JSONException {
        if (TextUtils.isEmpty(json))
            return null;

        JSONObject jsonObject = new JSONObject(json);
        ApiResult<Object> apiResult = new ApiResult<Object>();
        if (jsonObject.has("code")) {
            apiResult.setCode(jsonObject.getInt("code"));
        }

        if (jsonObject.has("data")) {
            apiResult.setData(jsonObject.getString("data"));
        }

        if (jsonObject.has("msg")) {
            apiResult.setMsg(jsonObject.getString("msg"));
        }

        return apiResult;
    }

    public void test() {
        HttpApi httpApi = new HttpApi();
    }

}
