/*
 * Builds the query or multipart parameters for a signed HTTP request. Callers set a URL and path,
 * add entries or file parts, pick flags through the chained setters, and then call getParams or
 * buildParts. Those run mergeParams or mergeParts, which add appId, a timestamp and a sign entry
 * as the flags ask. The sign is an MD5 of the method, the normalised URL, the sorted mParams
 * entries and APP_SECRET. urlToUri rewrites mUrl in place, so the scheme follows the latest
 * isHttps value.
 */
package com.calsalio.clife.open.http.core;

import android.net.Uri;

import com.calsalio.clife.open.util.MD5;
import com.calsalio.xml.protocol.utils.Logc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ParamsMerge {

    /**
     * Held as a TreeMap, so keys iterate in ascending String order in both sign and getRequest.
     */
    private TreeMap<String, String> mParams = new TreeMap<>();

    /**
     * Multipart parts sent by buildParts; sign reads only mParams, so these parts are never in the
     * signed string.
     */
    private List<MultipartBody.Part> mParts = new ArrayList<>();
    private String mUrl = null;

    private boolean isHttps = true;

    private boolean accessToken = false;

    /**
     * Defaults: appId is added unless turned off, while timestamp and sign must be turned on.
     */
    private boolean needAppId = true;
    private boolean needTimeStamp = false;
    private boolean needSign = false;

    private String path = null;

    /**
     * Written first into the signed string; only signget changes it, to GET.
     */
    private String method = "POST";

    public ParamsMerge() {
    }

    public ParamsMerge(String mUrl) {
        this.mUrl = mUrl;
    }

    public String sign() {
        StringBuilder result = new StringBuilder(method);

        // urlToUri also rewrites mUrl, so the scheme fixed here stays for later requests.
        result.append(urlToUri());
        mParams = (TreeMap<String, String>) MapKeyComparator.sortMapByKey(mParams);

        for (String key : mParams.keySet()) {
            String value = mParams.get(key);
            result.append(key).append("=").append(value).append("&");
        }
        // logged before the secret is appended so it never reaches the log
        Logc.e("uuok.sign:" + result.toString());
        result.append(APP_SECRET);
        return MD5.getMD5(result.toString());
    }

    private String urlToUri() {
        if (!mUrl.contains("://")) {
            if (isHttps) {
                mUrl = "https://" + mUrl;
            } else {
                mUrl = "http://" + mUrl;
            }
        }


        if (!isHttps) {
            if (mUrl.contains("://")) {
                // String.replace changes every occurrence in the URL, not only the leading scheme.
                mUrl = mUrl.replace("https://", "http://");
            }
        } else {
            if (mUrl.contains("://")) {
                mUrl = mUrl.replace("http://", "https://");
            }
        }


        // The parsed and rebuilt Uri is what sign hashes; mUrl itself keeps the rewritten text.
        return Uri.parse(mUrl).buildUpon().build().toString();
    }

    /**
     * Rewrites mUrl at once, so the URL must be set through the constructor or setPath before this
     * call.
     */
    public ParamsMerge isHttps(boolean isHttps) {
        this.isHttps = isHttps;
        urlToUri();
        return this;
    }

    public ParamsMerge timeStamp(boolean needTimeStamp) {
        this.needTimeStamp = needTimeStamp;
        return this;
    }

    public ParamsMerge sign(boolean needSign) {
        this.needSign = needSign;
        return this;
    }

    /**
     * Like sign(boolean), but also makes GET the method in the signed string; sign(boolean) never
     * sets it back to POST.
     */
    public ParamsMerge signget(boolean needSign) {
        this.needSign = needSign;
        this.method = "GET";
        return this;
    }

    public ParamsMerge forceHttp() {
        // isHttps turns false too, so sign keeps the http URL.
        isHttps = false;
        if (mUrl.contains("://")) {
            mUrl = mUrl.replace("https://", "http://");
        }
        return this;
    }


    public ParamsMerge needAppId(boolean b) {

        needAppId = b;
        return this;
    }

    public ParamsMerge accessToken(boolean b) {
        accessToken = b;
        return this;
    }

    /**
     * Adding a key again replaces its value; when those flags are on, the merge step later
     * overwrites appId, timestamp and sign with its own values.
     */
    public ParamsMerge add(String key, String value) {
        if (mParams == null) {
            mParams = new TreeMap<>();
        }
        mParams.put(key, value);
        return this;
    }

    public ParamsMerge addMap(TreeMap map) {
        if (mParams == null) {
            mParams = new TreeMap<>();
        }
        mParams.putAll(map);
        return this;
    }


    private void addJson(String key, String json){

        RequestBody body =  RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), json);
    }

    public ParamsMerge addBytes(String key, byte[] rawBytes) {
        if (mParts == null) {
            mParts = new ArrayList<>();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), rawBytes);
        MultipartBody.Part body = MultipartBody.Part.createFormData(key, "streamfile.png", requestBody);
        mParts.add(body);
        return this;
    }

    public ParamsMerge addBytes(String mediaType, String filename, String key, byte[] rawBytes) {
        if (mParts == null) {
            mParts = new ArrayList<>();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), rawBytes);
        MultipartBody.Part body = MultipartBody.Part.createFormData(key, filename, requestBody);
        mParts.add(body);
        return this;
    }

    public ParamsMerge setPath(String path) {
        this.path = path;
        // Each call appends to mUrl again, so two calls add the path twice. With no URL yet, the
        // path becomes the URL.
        mUrl = mUrl == null ? this.path : mUrl + this.path;
        return this;
    }


    /**
     * Merges the extra entries into mParams and logs them as url?k=v&...; the returned map is the
     * live mParams, not a copy.
     */
    public TreeMap getParams() {
        mergeParams();

        String request = getRequest(mUrl, mParams);

        Logc.i("uuokhttp:" + request);
        return mParams;
    }

    /**
     * With no params the result ends in a bare ?, and no & follows the last pair.
     */
    private String getRequest(String apiUrl, Map<String, String> params) {
        StringBuilder request = new StringBuilder();
        request.append(apiUrl);
        request.append("?");
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            request.append(key).append("=").append(params.get(key));
            if (iterator.hasNext()) {
                request.append("&");
            }
        }

        return request.toString();
    }


    private ParamsMerge mergeParams() {
        if (mParams == null) {
            mParams = new TreeMap<>();
        }
        // appId is put in before the sign is made, so it is part of the signed string; the same
        // holds for the timestamp.
        if (needAppId) {
            if (mParams.containsKey(Common.APPID)) {
                mParams.remove(Common.APPID);
            }
            mParams.put(Common.APPID, APPID);

        }

        if (needTimeStamp) {
            if (mParams.containsKey(Common.TIMESTAMP)) {
                mParams.remove(Common.TIMESTAMP);
            }

            mParams.put(Common.TIMESTAMP, String.valueOf(getTimestamp()));
        }

        if (needSign) {
            // Removing an old sign first keeps it out of the string that sign() hashes.
            if (mParams.containsKey(Common.SIGN)) {
                mParams.remove(Common.SIGN);
            }
            // sign() replaces mParams with a sorted copy, so it runs before the put.
            String sign = this.sign();
            mParams.put(Common.SIGN, sign);
        }

        return this;
    }

    public List<MultipartBody.Part> buildParts() {
        mergeParts();
        return mParts;
    }

    public ParamsMerge addPart(String key, String value) {

        if (mParts == null) {
            mParts = new ArrayList<>();
        }
        mParts.add(MultipartBody.Part.createFormData(key, value));
        return this;
    }

    private ParamsMerge mergeParts() {
        if (mParts == null) {
            mParts = new ArrayList<>();
        }
        if (needAppId) {
            if (mParts.contains(Common.APPID)) {
                mParts.remove(Common.APPID);
            }
            mParts.add(MultipartBody.Part.createFormData(Common.APPID, APPID));
        }

        if (needTimeStamp) {
            if (mParts.contains(Common.TIMESTAMP)) {
                mParts.remove(Common.TIMESTAMP);
            }

            mParts.add(MultipartBody.Part.createFormData(Common.TIMESTAMP, String.valueOf(getTimestamp())));
        }

        if (needSign) {
            if (mParts.contains(Common.SIGN)) {
                mParts.remove(Common.SIGN);
            }
            // sign() hashes mParams here too, so the signature covers only entries given to add or
            // addMap, not the parts.
            mParts.add(MultipartBody.Part.createFormData(Common.SIGN, sign()));
        }

        return this;
    }

    /**
     * Field names used as parameter keys in both mParams and the multipart parts.
     */
    public static final class Common {

        public static final String APPID = "appId";

        public static final String ACCESSTOKEN = "accessToken";

        public static final String TIMESTAMP = "timestamp";

        public static final String REFRESH_TOKEN = "refreshToken";

        public static final String SIGN = "sign";
    }


    /**
     * Static, so every instance shares them; sign and the merge steps read them at call time.
     */
    public static String APPID = "YOUR_APP_ID";
    public static String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * 校准时间戳
     */
    public Long getTimestamp() {
        // Returns the stored timestamp until the offset-corrected clock is at least aging past it,
        // and then moves it to that clock. Example with offset 0 and a stored value of 1,000,000:
        // at 1,300,000 the gap is 300,000, below 540,000, so 1,000,000 is returned; at 1,600,000
        // the gap is 600,000, so the value becomes 1,600,000.
        Long t = System.currentTimeMillis();
        t = t + offset;
        Long v = t - timestamp;
        if (v >= aging) {
            timestamp += v;
        }
        return timestamp;
    }

    /**
     * 通过服务器时间戳，对系统时间进行校准
     */
    public void setTimestamp(Long timestamp) {
        // A null falls back to the device clock, which makes offset about zero.
        if (timestamp == null) {
            timestamp = System.currentTimeMillis();
        }
        this.timestamp = timestamp;
        // offset is the server clock minus the device clock. Server 2000 against device 1500 gives
        // 500, which is added in getTimestamp.
        offset = timestamp - System.currentTimeMillis();
    }

    /**
     * The last timestamp handed out or set from the server; it starts at construction time.
     */
    private Long timestamp = System.currentTimeMillis();

    private Long offset = 0L;

    /**
     * 9 minutes, that is 540,000 ms.
     */
    private Long aging = 9 * 60 * 1000L;
}
