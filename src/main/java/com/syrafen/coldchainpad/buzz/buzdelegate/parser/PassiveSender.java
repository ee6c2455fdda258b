package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A channel's sender. Each command becomes one line {"msgId":N,"cmd":..,"params":..}; msgId counts
 * 1, 2, ... until {@link #resetMsgId()}. The frame made last is what this sendable sends.
 */
public class PassiveSender implements ISendable {

    private final Gson gson = new Gson();
    private int msgId;
    private HashMap<String, String> uartData;
    private ArrayList<String> checkPoints = new ArrayList<>();
    private byte[] frame = new byte[0];

    public void resetMsgId() {
        msgId = 0;
    }

    public void initUartData(HashMap<String, String> uartData) {
        this.uartData = uartData;
    }

    public void initCheckPointData(ArrayList<String> checkPoints) {
        this.checkPoints = checkPoints;
    }

    public ArrayList<String> getCheckPoints() {
        return checkPoints;
    }

    /**
     * The payload that cmd carries: the uart map for "uart", the check points for "cfset".
     */
    private Object payload(String cmd) {
        if ("uart".equals(cmd)) {
            return uartData;
        }
        if ("cfset".equals(cmd)) {
            return checkPoints;
        }
        return null;
    }

    /**
     * The payload of cmd as JSON, or null when it carries none.
     */
    public String getCmdInfo(String cmd) {
        Object payload = payload(cmd);
        return payload == null ? null : gson.toJson(payload);
    }

    public ISendable getCmdInstance(String cmd) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("msgId", ++msgId);
        map.put("cmd", cmd);
        map.put("params", payload(cmd));
        frame = (gson.toJson(map) + "\n").getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public ISendable sendConnectCmd() {
        return getCmdInstance("syn");
    }

    public ISendable sendGetInfoCmd() {
        return getCmdInstance("info");
    }

    public ISendable sendQueryCmd() {
        return getCmdInstance("query");
    }

    @Override
    public byte[] getBytes() {
        return frame;
    }
}
