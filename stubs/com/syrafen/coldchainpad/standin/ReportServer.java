/*
 * Stand-in for the report server: loopback HTTP. POST /dtuResultUp2 with the JSON map answers
 * {"result":..,"checkList":[{"name":F,"checkResult":..}]}, one check a field named at the start,
 * passed when the map holds it non-empty; result is true when all pass.
 * Run: mvn -q exec:java -Dexec.mainClass=com.syrafen.coldchainpad.standin.ReportServer -Dexec.args="PORT FIELD..."
 */
package com.syrafen.coldchainpad.standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ReportServer {

    /** Starts on the loopback port (0: any free one) and hands each uploaded map to onReport. */
    public static HttpServer start(int port, List<String> fields, Consumer<Map<String, String>> onReport) throws IOException {
        Gson gson = new Gson();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dtuResultUp2", exchange -> {
            Map<String, String> values = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                    new TypeToken<HashMap<String, String>>() {
                    }.getType());
            onReport.accept(values);
            boolean passed = true;
            List<Map<String, Object>> checks = new ArrayList<>();
            for (String field : fields) {
                String value = values.get(field);
                boolean checkResult = value != null && !value.isEmpty();
                passed &= checkResult;
                Map<String, Object> check = new LinkedHashMap<>();
                check.put("name", field);
                check.put("checkResult", checkResult);
                checks.add(check);
            }
            Map<String, Object> verdict = new LinkedHashMap<>();
            verdict.put("result", passed);
            verdict.put("checkList", checks);
            byte[] reply = gson.toJson(verdict).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        List<String> fields = Arrays.asList(args).subList(1, args.length);
        HttpServer server = start(Integer.parseInt(args[0]), fields, values -> System.out.println("dtuResultUp2 " + values));
        System.out.println("report server on http://127.0.0.1:" + server.getAddress().getPort() + ", checks " + fields);
    }
}
