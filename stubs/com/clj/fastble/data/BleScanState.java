/*
 * Stand-in for the BLE library's scan state (com.clj.fastble), which no registry here serves.
 */
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
