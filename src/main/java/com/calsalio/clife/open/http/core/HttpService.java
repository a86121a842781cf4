/*
 * Retrofit interface used by HttpApi: six request shapes, each declared as a Call method and as an
 * Observable twin adapted by RxJavaCallAdapterFactory, and all return a raw ResponseBody.
 */
package com.calsalio.clife.open.http.core;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

public interface HttpService {

    /**
     * The path is substituted with encoded = true, so slashes and escapes in it reach the URL
     * unchanged, relative to the Retrofit base URL.
     */
    @Multipart
    @POST("{path}")
    Call<ResponseBody> uploadFilesWithParts(@Path(value = "path", encoded = true) String path, @Part List<MultipartBody.Part> parts);


    @Multipart
    @POST("{path}")
    Observable<ResponseBody> uploadFilesWithPartsAsync(@Path(value = "path", encoded = true) String path, @Part List<MultipartBody.Part> parts);


    @FormUrlEncoded
    @POST("{path}")
    Call<ResponseBody> doPostSync(@Path(value = "path", encoded = true) String path, @FieldMap Map<String, String> params);


    @FormUrlEncoded
    @POST
    Call<ResponseBody> doPostUrlSync(@Url String url, @FieldMap Map<String, String> params);


    /**
     * Content-Type is set both by this header and by the RequestBody's own media type.
     */
    @Headers({"Content-Type: application/json"})
    @POST("{path}")
    Call<ResponseBody> doPostJsonSync(@Path(value = "path", encoded = true) String path, @Body RequestBody body);


    @GET
    Call<ResponseBody> doGetUrlSync(@Url String url);

    /**
     * encoded = true sends query keys and values as given, without escaping them again.
     */
    @GET("{path}")
    Call<ResponseBody> doGetSync(@Path(value = "path", encoded = true) String path, @QueryMap(encoded = true) Map<String, String> params);


    @FormUrlEncoded
    @POST("{path}")
    Observable<ResponseBody> doPost(@Path(value = "path", encoded = true) String path, @FieldMap Map<String, String> params);


    @FormUrlEncoded
    @POST
    Observable<ResponseBody> doPostUrl(@Url String url, @FieldMap Map<String, String> params);


    @GET("{path}")
    Observable<ResponseBody> doGet(@Path(value = "path", encoded = true) String path, @QueryMap(encoded = true) Map<String, String> params);


    /**
     * The Observable twin of doGetUrlSync; the full url passed here replaces the base URL.
     */
    @GET
    Observable<ResponseBody> doGetUrl(@Url String url);


    @Headers({"Content-Type: application/json"})
    @POST("{path}")
    Observable<ResponseBody> doPostJson(@Path(value = "path", encoded = true) String path, @Body RequestBody body);

}
