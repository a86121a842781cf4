package com.calsalio.jni.open.bean;

/**
 * A packet for the device, as an OnServerReceiver makes it from server data.
 */
public class PacketData {
}
