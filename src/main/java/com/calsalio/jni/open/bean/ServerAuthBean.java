package com.calsalio.jni.open.bean;

/**
 * A module's bind configuration: the server it reaches and the key it authenticates with.
 */
public class ServerAuthBean {

    private String host;
    private int port;
    /**
     * In the tests, for mac ACCF23A1B2C3 and code 10001, this is expected to equal the MD5 of
     * ACCF23A1B2C3:10001.
     */
    private String deviceKey;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    @Override
    public String toString() {
        return "ServerAuthBean{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", deviceKey='" + deviceKey + '\'' +
                '}';
    }
}
