/*
 * Keeps one process-wide registry, made lazily with double-checked locking, with two in-memory
 * HashMaps: devices keyed by mac address and protocols keyed by product id. addDevice and
 * loadFromBean only put entries; nothing here reads or removes them.
 */
package com.calsalio.xml.protocol;

import android.content.Context;

import com.calsalio.xml.protocol.model.DeviceProBean;
import com.calsalio.xml.protocol.model.ProtocolBean;
import com.calsalio.xml.protocol.model.ProtocolDataModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, in memory, the devices added (by mac address) and the protocols loaded (by product id).
 */
public class ProtocolManager {

    private static ProtocolManager instance = null;

    private final Map<String, DeviceProBean> devices = new HashMap<String, DeviceProBean>();
    private final Map<Integer, ProtocolBean> protocols = new HashMap<Integer, ProtocolBean>();

    private ProtocolManager() {
    }

    public static ProtocolManager getInstance() {
        if (instance == null) {
            synchronized (ProtocolManager.class) {
                if (instance == null) {
                    instance = new ProtocolManager();
                }
            }
        }

        return instance;
    }

    public void addDevice(DeviceProBean device) {
        // A second device with the same mac replaces the first. A null mac is allowed as a HashMap
        // key, but a null device throws NullPointerException.
        devices.put(device.getMacAddress(), device);
    }

    /**
     * context is not used here. A null list returns with nothing loaded, and null entries are
     * skipped. A later protocol with the same product id replaces an earlier one, so for ids 7, 9,
     * 7 the map holds two entries, with the last 7 kept.
     */
    public void loadFromBean(Context context, ProtocolDataModel model) {
        if (model.getList() == null)
            return;
        for (ProtocolBean protocol : model.getList()) {
            if (protocol != null) {
                protocols.put(protocol.getProductId(), protocol);
            }
        }
    }
}
