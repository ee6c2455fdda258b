/*
 * Splits incoming serial bytes into lines ended by '\n' and turns each line holding a JSON object
 * with a cmd into a CommonData frame. Bytes after the last newline stay in a buffer that belongs
 * to this parser, so a line split over several reads is joined on a later call. Each parse call
 * returns only the frames completed during that call, and an empty list when none were.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads reply lines {"cmd":..,"params":..,"keyValue":N}, each ending in '\n', into CommonData. A
 * line that is no such object gives nothing; an unfinished line waits for the rest.
 */
public class PassiveParser implements IParser {

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    @Override
    public List<SerialData> parse(byte[] bytes) {
        List<SerialData> result = new ArrayList<>();
        for (byte b : bytes) {
            if (b != '\n') {
                pending.write(b);
                continue;
            }
            CommonData<?> data = toCommonData(pending.toByteArray());
            // The buffer is cleared even when the line is rejected, so one bad line cannot spoil
            // the next.
            pending.reset();
            if (data != null) {
                result.add(data);
            }
        }
        return result;
    }

    /**
     * For example {"cmd":"report","keyValue":5} gives cmd "report", null params and key value 5,
     * and {"cmd":"info","params":{"a":1}} gives a map a → "1".
     */
    private static CommonData<?> toCommonData(byte[] line) {
        try {
            JsonElement element = JsonParser.parseString(new String(line, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject frame = element.getAsJsonObject();
            JsonElement cmd = frame.get("cmd");
            // A number or boolean cmd is accepted and kept as its text.
            if (cmd == null || !cmd.isJsonPrimitive()) {
                return null;
            }
            JsonElement keyValue = frame.get("keyValue");
            return new CommonData<>(line, cmd.getAsString(), params(frame.get("params")),
                    keyValue == null || keyValue.isJsonNull() ? null : keyValue.getAsInt());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * An array becomes a list of strings, an object a string map, and a single value its text; a
     * missing or null params gives null.
     */
    private static Object params(JsonElement params) {
        if (params == null || params.isJsonNull()) {
            return null;
        }
        if (params.isJsonArray()) {
            ArrayList<String> list = new ArrayList<>();
            for (JsonElement item : params.getAsJsonArray()) {
                list.add(text(item));
            }
            return list;
        }
        if (params.isJsonObject()) {
            HashMap<String, String> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : params.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), text(entry.getValue()));
            }
            return map;
        }
        return params.getAsString();
    }

    private static String text(JsonElement element) {
        // Strings lose their quotes, numbers and booleans become text, JSON null stays null, and
        // nested arrays or objects become their JSON, so ["T1",{"a":1}] gives ["T1", "{\"a\":1}"].
        return element.isJsonPrimitive() ? element.getAsString() : element.isJsonNull() ? null : element.toString();
    }
}
