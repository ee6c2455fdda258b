/*
 * Stand-in for the BLE library's scan rule (com.clj.fastble), which no registry here serves.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private long scanTimeOut = 10000;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        /** Applies to connecting, which this stand-in does not do. */
        public Builder setAutoConnect(boolean autoConnect) {
            return this;
        }

        public Builder setScanTimeOut(long scanTimeOut) {
            config.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
