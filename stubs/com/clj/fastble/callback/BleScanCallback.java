/*
 * Stand-in for the BLE library's scan callback (com.clj.fastble), which no registry here serves.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public interface BleScanCallback {

    void onScanStarted(boolean success);

    void onScanning(BleDevice bleDevice);

    void onScanFinished(List<BleDevice> scanResultList);
}
