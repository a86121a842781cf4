/*
 * Serializable value object that pairs an integer command type with a JSON text payload. Either
 * constructor or the setters can set both fields, and toString prints both for logging.
 */
package com.calsalio.clife.open.bean;

import java.io.Serializable;

public class CloudData implements Serializable{

    private int dataCmdType;
    private String json;

    public CloudData() {
    }

    public CloudData(int dataCmdType, String json) {
        this.dataCmdType = dataCmdType;
        this.json = json;
    }

    public int getDataCmdType() {
        return dataCmdType;
    }

    public void setDataCmdType(int dataCmdType) {
        this.dataCmdType = dataCmdType;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "CloudData{" +
                "dataCmdType=" + dataCmdType +
                ", json='" + json + '\'' +
                '}';
    }
}
