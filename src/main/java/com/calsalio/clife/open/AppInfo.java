/*
 * Gives the platform's base URL and the request paths for the protocol, bind-config and log-upload
 * calls; a full request URL is host followed by one of these paths.
 */
package com.calsalio.clife.open;

/**
 * Where the cloud open platform is reached. host is a setting: an app (or a test) points it at
 * its server, as a base URL ending in '/'; the paths are relative to it.
 */
public class AppInfo {

    public static String host = "http://localhost:8080/";

    public static String getProtocolPath() {
        return "v1/open/protocol/get";
    }

    public static String getSDKBindConfigPath() {
        return "v1/open/module/bindConfig";
    }

    public static String getLogUploadPath() {
        return "v1/open/log/upload";
    }
}
