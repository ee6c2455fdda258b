/*
 * PassiveSender builds the frames sent to the device: one JSON object per line with msgId, cmd and
 * sometimes params. One counter per sender numbers every frame from 1, whichever method builds it,
 * and resetMsgId starts it again at 1. initUartData and initCheckPointData supply the params of
 * the uart and cfset frames, and getCmdInfo shows them as JSON.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bugull.okstream.iocore.ISendable;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PassiveSenderTest {

    private static String frame(ISendable sendable) {
        return new String(sendable.getBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void framesCountMsgIdFromOneAgainAfterResetAndCarryTheirPayloads() {
        PassiveSender sender = new PassiveSender();
        HashMap<String, String> uart = new HashMap<>();
        uart.put("baudrate", "9600");
        sender.initUartData(uart);
        sender.initCheckPointData(new ArrayList<>(List.of("T1", "T2")));
        // The syn frame has no params key at all.
        assertEquals("{\"msgId\":1,\"cmd\":\"syn\"}\n", frame(sender.sendConnectCmd()));
        assertEquals("{\"msgId\":2,\"cmd\":\"uart\",\"params\":{\"baudrate\":\"9600\"}}\n", frame(sender.getCmdInstance("uart")));
        // This is msgId 3 because the frames built by getCmdInstance advance the same counter.
        assertEquals("{\"msgId\":3,\"cmd\":\"cfset\",\"params\":[\"T1\",\"T2\"]}\n", frame(sender.getCmdInstance("cfset")));
        sender.resetMsgId();
        // After the reset, the next frame gets msgId 1 again.
        assertEquals("{\"msgId\":1,\"cmd\":\"info\"}\n", frame(sender.sendGetInfoCmd()));
        assertEquals("{\"msgId\":2,\"cmd\":\"query\"}\n", frame(sender.sendQueryCmd()));
    }

    @Test
    public void cmdInfoIsThePayloadAsJsonOrNull() {
        PassiveSender sender = new PassiveSender();
        // Before initUartData, uart has no payload, so the result is null. cfset already gives an
        // empty list, and a cmd without a payload, such as monitor, gives null.
        assertNull(sender.getCmdInfo("uart"));
        assertEquals("[]", sender.getCmdInfo("cfset"));
        assertNull(sender.getCmdInfo("monitor"));
        sender.initCheckPointData(new ArrayList<>(List.of("T1")));
        assertEquals("[\"T1\"]", sender.getCmdInfo("cfset"));
    }
}
