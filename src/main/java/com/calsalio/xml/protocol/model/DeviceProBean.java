/*
 * A plain bean for an added device: the mac address ProtocolManager keys it by, plus product, type
 * and subtype ids that stay 0 until set.
 */
package com.calsalio.xml.protocol.model;

public class DeviceProBean {

    /**
     * This is the registry key, so changing it after addDevice leaves the entry under the old mac.
     */
    private String macAddress;
    private int productId;
    private int deviceTypeId;
    private int deviceSubtypeId;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public int getDeviceSubtypeId() {
        return deviceSubtypeId;
    }

    public void setDeviceSubtypeId(int deviceSubtypeId) {
        this.deviceSubtypeId = deviceSubtypeId;
    }
}
