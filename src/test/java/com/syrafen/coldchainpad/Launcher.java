package com.syrafen.coldchainpad;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/*
 * Stands in for the pad and its operator; not a test, and left out of the default run (surefire
 * runs *Test classes only). It starts MainActivity under Robolectric with the settings given as -D
 * properties (delegate, ports, server, params, uart, checkPoint), advertises the BLE devices of
 * -Dble (MAC/name/rssi;...), presses start on -Dchannel (3), pumps the main looper with real time,
 * presses continue when it shows, prints each new line, status and broadcast, and stops when the
 * run has ended or -Dseconds (60) have passed. README gives the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent();
        for (String key : new String[]{"delegate", "ports", "server", "params", "uart", "checkPoint"}) {
            if (System.getProperty(key) != null) {
                intent.putExtra(key, System.getProperty(key));
            }
        }
        advertise(System.getProperty("ble", "").split(";"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        run(controller.get(), Integer.getInteger("channel", 3), Long.getLong("seconds", 60) * 1000, 1, System.out::println);
        controller.destroy();
    }

    /** Switches the radio on and puts each "MAC/name/rssi" reading on it. */
    static void advertise(String... readings) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        for (String reading : readings) {
            if (reading.isEmpty()) {
                continue;
            }
            String[] parts = reading.split("/");
            BluetoothDevice device = adapter.getRemoteDevice(parts[0]);
            shadowOf(device).setName(parts[1]);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, Integer.parseInt(parts[2]), 0));
        }
    }

    /**
     * Presses start on the channel, then pumps the main looper, its clock moved on by the real time
     * passed times speed, presses continue when it shows and tells out each new line, status and
     * broadcast. Returns when the start button shows again, or after limit ms.
     */
    static void run(MainActivity activity, int channel, long limit, int speed, Consumer<String> out) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Button button = activity.buttons[channel];
        LinearLayout lines = activity.lineViews[channel];
        int linesShown = 0;
        int broadcastsShown = broadcasts.size();
        String status = "";
        press(button, out);
        long last = System.currentTimeMillis();
        long end = last + limit;
        while (last < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis((now - last) * speed));
            last = now;
            for (; linesShown < lines.getChildCount(); linesShown++) {
                out.accept("line " + ((TextView) lines.getChildAt(linesShown)).getText());
            }
            if (!status.contentEquals(activity.statusViews[channel].getText())) {
                status = activity.statusViews[channel].getText().toString();
                out.accept("status " + status);
            }
            for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
                out.accept("broadcast " + broadcasts.get(broadcastsShown).getAction() + " " + broadcasts.get(broadcastsShown).getExtras());
            }
            if (button.getVisibility() == View.VISIBLE && "passive_start".equals(button.getTag())) {
                return;
            }
            if (button.getVisibility() == View.VISIBLE && "passive_continue".equals(button.getTag())) {
                press(button, out);
            }
        }
        out.accept("time limit");
    }

    /** A press clears the button's tag, so that the run's next show of it is seen. */
    private static void press(Button button, Consumer<String> out) {
        out.accept("press " + button.getText());
        button.performClick();
        button.setTag(null);
    }
}
