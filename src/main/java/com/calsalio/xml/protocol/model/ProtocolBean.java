/*
 * Holds a protocol's product id, the key ProtocolManager stores it under; it is 0 if never set.
 */
package com.calsalio.xml.protocol.model;

public class ProtocolBean {

    private int productId;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
