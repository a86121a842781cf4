/*
 * A plain bean for the device an app describes before asking for its protocol: device code, app
 * id, mac address, and numeric type and subtype. The tests set only the code, app id and mac, and
 * pass those same three to getSDKBindConfig.
 */
package com.calsalio.jni.open.bean;

/**
 * The device an app asks a protocol for.
 */
public class DevDataBean {

    private String deviceCode;
    private String appId;
    private String deviceMac;
    /**
     * Stays 0 when not set, as does the subtype; the tests never set either.
     */
    private int deviceType;
    private int deviceSubType;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceSubType() {
        return deviceSubType;
    }

    public void setDeviceSubType(int deviceSubType) {
        this.deviceSubType = deviceSubType;
    }

    @Override
    public String toString() {
        // String fields are printed in single quotes, so device code 10001 shows as
        // deviceCode='10001' and an unset one as deviceCode='null'.
        return "DevDataBean{" +
                "deviceCode='" + deviceCode + '\'' +
                ", appId='" + appId + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", deviceType=" + deviceType +
                ", deviceSubType=" + deviceSubType +
                '}';
    }
}
