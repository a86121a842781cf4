/*
 * Wraps the list of protocols a load returns. The list may be null, which ProtocolManager treats
 * as nothing to load.
 */
package com.calsalio.xml.protocol.model;

import java.util.List;

public class ProtocolDataModel {

    private List<ProtocolBean> list;

    public List<ProtocolBean> getList() {
        return list;
    }

    public void setList(List<ProtocolBean> list) {
        this.list = list;
    }
}
