/*
 * Stand-in for the serial library's data type (com.bugull.okstream), which no registry here
 * serves: one frame read from a port, with its bytes.
 */
package com.bugull.okstream.pojo;

public class SerialData {

    private final byte[] rawData;

    public SerialData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
