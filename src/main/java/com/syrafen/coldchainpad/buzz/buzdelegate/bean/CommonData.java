package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;

/**
 * One reply frame: its cmd, its params (a String, an ArrayList&lt;String&gt; or a
 * HashMap&lt;String, String&gt;) and the key value of a "report".
 */
public class CommonData<T> extends SerialData {

    private final String cmd;
    private final T params;
    private final Integer keyValue;

    public CommonData(byte[] rawData, String cmd, T params, Integer keyValue) {
        super(rawData);
        this.cmd = cmd;
        this.params = params;
        this.keyValue = keyValue;
    }

    public String getCmd() {
        return cmd;
    }

    public T getParams() {
        return params;
    }

    public Integer getKeyValue() {
        return keyValue;
    }
}
