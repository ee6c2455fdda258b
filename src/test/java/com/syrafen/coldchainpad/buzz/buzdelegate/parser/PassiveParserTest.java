/*
 * PassiveParser turns newline-ended JSON text from the serial port into CommonData frames, as
 * these tests check. A line counts only once its newline arrives, and an unfinished tail waits in
 * the same parser instance for the next parse call. Each object with a cmd string becomes one
 * frame: params may be a string, an ArrayList or a HashMap, number values come back as strings,
 * and keyValue is an Integer. Any other line is dropped without error.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bugull.okstream.pojo.SerialData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PassiveParserTest {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void linesBecomeCommonDataWithAStringAListOrAMap() {
        List<SerialData> data = new PassiveParser().parse(bytes("{\"cmd\":\"uart\",\"params\":\"NC\"}\n"
                + "{\"cmd\":\"cfset\",\"params\":[\"T1\",2]}\n"
                + "{\"cmd\":\"info\",\"params\":{\"Mcu_Ver\":\"1.0\",\"Csq\":25}}\n"
                + "{\"cmd\":\"report\",\"keyValue\":3}\n"));
        assertEquals(4, data.size());
        CommonData<?> uart = (CommonData<?>) data.get(0);
        assertEquals("uart", uart.getCmd());
        assertEquals("NC", uart.getParams());
        // The raw bytes are the line without its trailing newline.
        assertArrayEquals(bytes("{\"cmd\":\"uart\",\"params\":\"NC\"}"), uart.getRawData());
        // The number 2 in the JSON list comes back as the string "2".
        assertEquals(new ArrayList<>(List.of("T1", "2")), ((CommonData<?>) data.get(1)).getParams());
        assertTrue(((CommonData<?>) data.get(1)).getParams() instanceof ArrayList);
        Object info = ((CommonData<?>) data.get(2)).getParams();
        assertTrue(info instanceof HashMap);
        // Csq is 25 in the JSON but reads back as "25".
        assertEquals("25", ((HashMap<?, ?>) info).get("Csq"));
        CommonData<?> report = (CommonData<?>) data.get(3);
        assertEquals(Integer.valueOf(3), report.getKeyValue());
        // A line with no params key gives null params rather than an empty value.
        assertNull(report.getParams());
    }

    @Test
    public void aLineSplitOverTwoReadsIsParsedWhenComplete() {
        PassiveParser parser = new PassiveParser();
        // The first piece has no newline, so nothing is returned yet; the next call on this same
        // parser completes the cmd as "ack".
        assertTrue(parser.parse(bytes("{\"cmd\":\"a")).isEmpty());
        List<SerialData> data = parser.parse(bytes("ck\"}\n"));
        assertEquals("ack", ((CommonData<?>) data.get(0)).getCmd());
    }

    @Test
    public void aLineThatIsNoFrameGivesNothing() {
        // Five lines are dropped: text that is not JSON, a JSON array, an object with no cmd, a
        // non-numeric keyValue, and a cut-off object whose next line starts a new frame. Only the
        // last line yields a frame.
        List<SerialData> data = new PassiveParser().parse(bytes("garbage\n[1,2]\n{\"params\":\"x\"}\n{\"cmd\":\"ack\",\"keyValue\":\"x\"}\n{\"cmd\":"
                + "\n{\"cmd\":\"ack\"}\n"));
        assertEquals(1, data.size());
        assertEquals("ack", ((CommonData<?>) data.get(0)).getCmd());
    }
}
