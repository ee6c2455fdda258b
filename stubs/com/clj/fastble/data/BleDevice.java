/*
 * Stand-in for the BLE library's device (com.clj.fastble), which no registry here serves: one
 * scan result, with the MAC as AA:BB:...
 */
package com.clj.fastble.data;

public class BleDevice {

    private final String name;
    private final String mac;
    private final int rssi;

    public BleDevice(String name, String mac, int rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }
}
