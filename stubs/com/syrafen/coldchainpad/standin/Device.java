/*
 * Stand-in for the device under test: the DTU on its tooling board, at the far end of the serial
 * line. It opens the device end of a socat pty pair and answers each request line with the reply
 * lines that a JSON profile lists for the request's cmd (stubs/device-impl.json, device-old.json).
 * Run: mvn -q exec:java -Dexec.mainClass=com.syrafen.coldchainpad.standin.Device -Dexec.args="PATH PROFILE"
 */
package com.syrafen.coldchainpad.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Device implements Runnable {

    private final String path;
    private final JsonObject profile;

    public Device(String path, JsonObject profile) {
        this.path = path;
        this.profile = profile;
    }

    public static void main(String[] args) throws IOException {
        String profile = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        new Device(args[0], JsonParser.parseString(profile).getAsJsonObject()).run();
    }

    @Override
    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
             OutputStream out = new FileOutputStream(path)) {
            System.out.println("device on " + path);
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("<- " + line);
                JsonElement replies = profile.get(JsonParser.parseString(line).getAsJsonObject().get("cmd").getAsString());
                if (replies == null) {
                    continue;
                }
                for (JsonElement reply : replies.getAsJsonArray()) {
                    System.out.println("-> " + reply);
                    out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("device closed: " + e.getMessage());
        }
    }
}
