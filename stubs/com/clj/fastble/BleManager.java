/*
 * Stand-in for the BLE library's manager (com.clj.fastble), which no registry here serves. It scans
 * with Android's BluetoothLeScanner: onScanning for each result, onScanFinished with all of them
 * after the rule's timeout; STATE_SCANNING meanwhile. No Bluetooth on: onScanStarted(false).
 */
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;

public class BleManager {

    private static final BleManager INSTANCE = new BleManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private volatile BleScanState scanState = BleScanState.STATE_IDLE;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void initScanRule(BleScanRuleConfig scanRule) {
        this.scanRule = scanRule;
    }

    public void scan(BleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        List<BleDevice> found = new ArrayList<>();
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice().getName(), result.getDevice().getAddress(), result.getRssi());
                // Every result is added and passed on, so one device can appear many times,
                // whereas FastBle reports each device once per scan.
                found.add(device);
                callback.onScanning(device);
            }
        };
        // Nothing here checks for a scan already running, whereas FastBle answers
        // onScanStarted(false) then.
        scanState = BleScanState.STATE_SCANNING;
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        handler.postDelayed(() -> {
            scanner.stopScan(scanCallback);
            scanState = BleScanState.STATE_IDLE;
            callback.onScanFinished(found);
        }, scanRule.getScanTimeOut());
    }
}
