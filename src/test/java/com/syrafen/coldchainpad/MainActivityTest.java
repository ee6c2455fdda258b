/*
 * Drives MainActivity end to end under Robolectric. Each test makes a socat pseudo-terminal pair,
 * runs a Device thread on its dtu end with a JSON profile from the stubs directory, starts
 * ReportServer on a free loopback port that adds each received report to reports, and launches the
 * activity with its pad end among the port settings. Launcher.run then presses a channel's button
 * and collects lines, presses, status changes and broadcasts as strings for the assertions.
 * tearDown destroys the activity, advances the main looper, and stops the server and every socat
 * process; socat must be on the path.
 */
package com.syrafen.coldchainpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.syrafen.coldchainpad.standin.Device;
import com.syrafen.coldchainpad.standin.ReportServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whole runs through MainActivity, on a socat pty pair with the device stand-in at its far end and
 * the report server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The action that the label print broadcast is expected to carry.
     */
    private static final String PRINT = "com.syrafen.coldchain.selfdevelopedtc.print";
    private final List<Process> ptys = new ArrayList<>();
    /**
     * Written by the HTTP server's thread while the test thread reads it, hence a concurrent list.
     */
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Null when start never ran, or when a test already destroyed the activity and cleared the
        // field itself.
        if (controller != null) {
            controller.destroy();
        }
        // A BLE scan's end is posted 10 s on; the scan state outlives the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        if (server != null) {
            server.stop(0);
        }
        // Killing socat removes both pseudo-terminals and their links.
        ptys.forEach(Process::destroy);
    }

    private static JsonObject profile(String name) throws Exception {
        // Profiles are read relative to the working directory, from stubs/<name>.
        return JsonParser.parseString(Files.readString(Path.of("stubs", name))).getAsJsonObject();
    }

    /** A pty pair whose far end the device stand-in answers from profile; the pad's end. */
    private String device(JsonObject profile) throws Exception {
        Path dir = Files.createTempDirectory("tty");
        // raw and echo=0 pass bytes through unchanged and echo nothing back; the links give both
        // ends fixed paths inside the temporary directory.
        ptys.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/dtu", "pty,raw,echo=0,link=" + dir + "/pad").start());
        // Waits up to 100 × 50 ms = 5 s for both links to appear, then goes on either way.
        for (int i = 0; i < 100 && !(Files.exists(dir.resolve("dtu")) && Files.exists(dir.resolve("pad"))); i++) {
            Thread.sleep(50);
        }
        Thread device = new Thread(new Device(dir + "/dtu", profile));
        // A daemon thread, so the device loop cannot keep the JVM running after the tests.
        device.setDaemon(true);
        device.start();
        return dir + "/pad";
    }

    private String serve(String... fields) throws Exception {
        // Port 0 lets the system pick a free port; the fields are passed to ReportServer
        // unchanged.
        server = ReportServer.start(0, Arrays.asList(fields), reports::add);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private MainActivity start(String... settings) {
        Intent intent = new Intent();
        // Settings come as key and value pairs; an odd count throws on the last key.
        for (int i = 0; i < settings.length; i += 2) {
            intent.putExtra(settings[i], settings[i + 1]);
        }
        // setup runs onCreate, so the ports are opened and the settings sent here.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private List<String> run(int channel, int speed) throws InterruptedException {
        List<String> events = new ArrayList<>();
        // 20000 ms is the longest a run may take; speed multiplies how far the looper clock moves
        // per real millisecond.
        Launcher.run(controller.get(), channel, 20000, speed, events::add);
        return events;
    }

    private List<String> runImpl(JsonObject profile, String checkPoints, String... fields) throws Exception {
        // ",,," puts the device on channel 3 only; Wifi_Mac, the uart baud rate and the check
        // point list reach the delegate as params and manual results.
        start("ports", ",,," + device(profile), "server", serve(fields), "params", "{\"Wifi_Mac\":\"WiFi地址\"}",
                "uart", "{\"baudrate\":\"9600\"}", "checkPoint", checkPoints);
        return run(3, 1);
    }

    private String status(int channel) {
        return controller.get().statusViews[channel].getText().toString();
    }

    @Test
    public void implRunPassesPrintsTheLabelAndReportsTheStrongestRssi() throws Exception {
        // The same MAC is heard at -70 and -60 next to a device with another name; the report is
        // expected to carry -60, the stronger reading.
        Launcher.advertise("A4:CF:12:34:56:7A/DTU/-70", "A4:CF:12:34:56:7A/DTU/-60", "A4:CF:12:34:56:7B/other/-40");
        List<String> events = runImpl(profile("device-impl.json"), "[\"T2\",\"T1\"]", "MAC", "VERSION", "Bluetooth_Rssi");
        assertTrue(events.toString(), events.containsAll(List.of("line 串口通信正常", "line 指令信息:{\"baudrate\":\"9600\"}",
                "press 继续", "line T1:4.5", "line WiFi地址:A4CF12345678", "line 上报成功")));
        assertEquals("通道3: 通过", status(3));
        // The first broadcast of the run is expected to be the label print.
        Intent print = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(PRINT, print.getAction());
        assertEquals("A4CF12345678", print.getStringExtra("imei"));
        assertEquals("1", print.getStringExtra("kaili_2tag"));
        Map<String, String> report = reports.get(0);
        assertEquals("-60", report.get("Bluetooth_Rssi"));
        assertEquals("A4CF12345678", report.get("MAC"));
        assertEquals("1.0.3", report.get("VERSION"));
    }

    @Test
    public void implRunFailsWhenCfsetDiffersFromTheCheckPoints() throws Exception {
        // The device is expected to answer cfset with T1, T2, which differs from T1, T3, so the
        // run fails before monitor is sent and nothing is reported.
        List<String> events = runImpl(profile("device-impl.json"), "[\"T1\",\"T3\"]", "MAC");
        assertTrue(events.toString(), events.contains("line cfset检测点列表存在错误,返回:[\"T1\",\"T2\"]"));
        assertEquals("通道3: 失败", status(3));
        assertFalse(events.contains("line 发送指令:monitor"));
        assertTrue(reports.isEmpty());
    }

    @Test
    public void implRunFailsWhenTheDeviceNeverAnswers() throws Exception {
        // An empty profile gives the device nothing to answer with, and 20 syn sends are expected
        // before the give-up line.
        List<String> events = runImpl(new JsonObject(), "[]", "MAC");
        assertTrue(events.toString(), events.contains("line 重试多次均失败,请检查装置和连线"));
        assertEquals(20, events.stream().filter("line 发送指令:syn"::equals).count());
        assertEquals("通道3: 失败", status(3));
    }

    @Test
    public void implRunShowsTheChecksThatTheServerFailed() throws Exception {
        // Asking the server to check Nb_Imei and Sim_Iccid is expected to fail the upload and to
        // list both fields as reasons.
        List<String> events = runImpl(profile("device-impl.json"), "[\"T1\",\"T2\"]", "MAC", "Nb_Imei", "Sim_Iccid");
        assertTrue(events.toString(), events.containsAll(List.of("line 上报失败", "line 失败原因:Nb_Imei  Sim_Iccid  ")));
        assertEquals("通道3: 失败", status(3));
    }

    @Test
    public void startPressedTwiceRunsOnce() throws Exception {
        // No params, uart or checkPoint extras are given here, so none of those manual results are
        // sent.
        start("ports", ",,," + device(new JsonObject()), "server", serve("MAC"));
        // The second press comes while the first run waits for its first syn's reply.
        controller.get().buttons[3].performClick();
        Thread.sleep(200);
        List<String> events = run(3, 1);
        // A single give-up line shows that the two presses led to only one finished run.
        assertEquals(events.toString(), 21, events.stream().filter("line 发送指令:syn"::equals).count());
        assertEquals(1, events.stream().filter("line 重试多次均失败,请检查装置和连线"::equals).count());
    }

    @Test
    public void closeDuringARunStopsIt() throws Exception {
        start("ports", ",,," + device(profile("device-impl.json")), "server", serve("MAC"));
        List<String> events = new ArrayList<>();
        // 500 ms is enough to reach cfset but ends the run before the device is done.
        Launcher.run(controller.get(), 3, 500, 1, events::add);
        assertTrue(events.toString(), events.contains("line 发送指令:cfset"));
        // Destroying closes the ports and shuts down the request thread in the middle of the run.
        controller.destroy();
        LinearLayout lines = controller.get().lineViews[3];
        // Cleared so that tearDown does not destroy the activity a second time.
        controller = null;
        // After 2 s of real time, any UI work that was still posted is drained; no line may
        // mention monitor and nothing may be reported.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < lines.getChildCount(); i++) {
            assertFalse(((TextView) lines.getChildAt(i)).getText().toString().contains("monitor"));
        }
        assertTrue(reports.isEmpty());
    }

    @Test
    public void closeWhileWaitingForAReplyStopsTheRun() throws Exception {
        start("ports", ",,," + device(new JsonObject()), "server", serve("MAC"));
        // The device never answers, so the run is waiting for a reply when the activity is
        // destroyed.
        Launcher.run(controller.get(), 3, 500, 1, event -> { });
        controller.destroy();
        LinearLayout lines = controller.get().lineViews[3];
        controller = null;
        // Work posted before the close is drained first, so the count taken next is the baseline;
        // it must not grow in the following second.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = lines.getChildCount();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, lines.getChildCount());
    }

    @Test
    public void oldRunChecksTheKeysAndReports() throws Exception {
        // The old delegate with a single path, so the device sits on channel 0.
        start("delegate", "SerialDexDelegateImplOld", "ports", device(profile("device-old.json")),
                "server", serve("MAC", "VERSION"), "params", "{\"KEY_COUNT\":\"4\"}");
        List<String> events = run(0, 1);
        assertTrue(events.toString(), events.containsAll(List.of("line 正在获取按键信息,请依次按下按键", "line 按键校验通过",
                "line Csq:25", "line 上报成功")));
        assertEquals("通道0: 通过", status(0));
        // The label broadcast and the report are expected to carry different identifiers from the
        // old profile.
        assertEquals("A4CF1234567B", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getStringExtra("imei"));
        assertEquals("860000000000001", reports.get(0).get("MAC"));
        assertEquals("4", reports.get(0).get("KEY_COUNT"));
    }

    @Test
    public void oldRunFailsTheKeyCheckWhenAKeyIsNeverPressed() throws Exception {
        JsonObject profile = profile("device-old.json");
        JsonArray syn = profile.getAsJsonArray("syn");
        // The fifth syn reply is removed and a report with key value 5 is appended, so the
        // key-check test can expect the check to fail.
        syn.remove(4);
        syn.add(JsonParser.parseString("{\"cmd\":\"report\",\"keyValue\":5}"));
        start("delegate", "SerialDexDelegateImplOld", "ports", device(profile), "server", serve("MAC"));
        // Speed 30 moves the looper clock 30 times faster than real time, so timed waits in the
        // key check run out quickly.
        List<String> events = run(0, 30);
        assertTrue(events.toString(), events.contains("line 按键校验失败"));
        assertFalse(events.contains("line 按键校验通过"));
        assertTrue(reports.isEmpty());
    }

    @Test
    public void oldRunWithoutKeysReportsThatTheServerIsUnreachable() throws Exception {
        // The path lands on channel 2, and the trailing comma keeps an empty fourth entry;
        // KEY_COUNT 0 is expected to skip the key prompt.
        start("delegate", "SerialDexDelegateImplOld", "ports", ",," + device(profile("device-old.json")) + ",",
                "server", "http://127.0.0.1:1", "params", "{\"KEY_COUNT\":\"0\"}");
        List<String> events = run(2, 1);
        assertFalse(events.contains("line 正在获取按键信息,请依次按下按键"));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("line 上报失败 ")));
        assertEquals("通道2: 失败", status(2));
    }
}
