/*
 * Builds a scrolling screen of four channel rows (a status text, a hidden button and a column of
 * result lines), loads a delegate class by reflection from the launching intent, and registers
 * itself as the delegate's UI, network and status callback before opening the serial ports and
 * giving the uart and checkPoint settings to every channel. Delegate callbacks can come from other
 * threads, so each view change is posted with runOnUiThread. Server requests run one at a time on
 * a single background thread and are answered through the listener the delegate passed in.
 * onDestroy closes the delegate's ports and then stops the request thread.
 */
package com.syrafen.coldchainpad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.AbsSerialDexDelegate;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The test station's screen. Settings come from the launching intent: delegate (class name),
 * ports (4 serial paths, comma-separated, channel order), server (report server base URL),
 * params (JSON map), uart (JSON map) and checkPoint (JSON list).
 */
public class MainActivity extends Activity implements ISerialDexUiValueCallback, ISerialDexNetCallback, ISerialDexStatusCallback {

    // by line type: 0 failed, 1 passed, 2 progress
    private static final int[] LINE_COLORS = {Color.RED, 0xFF2E7D32, Color.DKGRAY};
    /**
     * One instance reads the params map and server replies and writes request bodies; Gson
     * instances may be shared across threads, so the request thread can use it too.
     */
    private final Gson gson = new Gson();
    /**
     * A single thread sends server requests one at a time, in the order net queued them; shutdown
     * in onDestroy lets already queued requests finish but accepts no new ones.
     */
    private final ExecutorService netPool = Executors.newSingleThreadExecutor();
    private AbsSerialDexDelegate delegate;
    private String server;
    /**
     * Indexed by channel 0 to 3; these three arrays are package-visible, and Launcher and
     * MainActivityTest read them directly.
     */
    final TextView[] statusViews = new TextView[4];
    final Button[] buttons = new Button[4];
    final LinearLayout[] lineViews = new LinearLayout[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 4; i++) {
            final int channel = i;
            LinearLayout row = new LinearLayout(this);
            statusViews[i] = new TextView(this);
            // setStatus reads statusViews[i], so the text view must be created first.
            setStatus(i, "待测试");
            buttons[i] = new Button(this);
            buttons[i].setVisibility(View.GONE);
            // The tag that showButton set (passive_start or passive_continue) becomes the manual
            // result's key, with an empty value; delegate is read at click time, so it is already
            // assigned by the end of onCreate.
            buttons[i].setOnClickListener(v -> delegate.manualResult(new Pair<>((String) v.getTag(), ""), channel));
            lineViews[i] = new LinearLayout(this);
            lineViews[i].setOrientation(LinearLayout.VERTICAL);
            row.addView(statusViews[i]);
            row.addView(buttons[i]);
            row.addView(lineViews[i]);
            root.addView(row);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);

        Intent intent = getIntent();
        server = intent.getStringExtra("server");
        String name = intent.getStringExtra("delegate");
        try {
            // The name is resolved in the delegate's own package, so "SerialDexDelegateImplOld"
            // loads com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImplOld; with no
            // extra, SerialDexDelegateImpl is used, and the class needs a no-argument constructor.
            delegate = (AbsSerialDexDelegate) Class.forName(AbsSerialDexDelegate.class.getPackage().getName() + "."
                    + (name == null ? "SerialDexDelegateImpl" : name)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing constructor or a constructor that throws all end onCreate
            // here, with the requested name in the message.
            throw new IllegalArgumentException("delegate " + name, e);
        }
        String params = intent.getStringExtra("params");
        // The params extra must be a JSON object; without it the delegate gets an empty map.
        delegate.init(gson.fromJson(params == null ? "{}" : params, new TypeToken<HashMap<String, String>>() {
        }.getType()));
        delegate.setUiValueCallback(this);
        delegate.setNetCallback(this);
        delegate.setStatusCallback(this);
        String ports = intent.getStringExtra("ports");
        // A limit of -1 keeps trailing empty entries: ",,,/dev/x" yields four paths with only
        // channel 3 set, and ",,/dev/x," still yields four; with no extra, no channel is opened.
        delegate.setSerialPaths(ports == null ? new String[0] : ports.split(",", -1));
        delegate.open();
        // Each setting reaches all four channels as a manual result keyed by the setting's name
        // and carrying its raw JSON, after open; a missing setting is skipped.
        for (String key : new String[]{"uart", "checkPoint"}) {
            String value = intent.getStringExtra(key);
            for (int i = 0; value != null && i < 4; i++) {
                delegate.manualResult(new Pair<>(key, value), i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Ports are closed first, so no new frames come in while the request thread is shut down.
        delegate.close();
        netPool.shutdown();
        super.onDestroy();
    }

    /**
     * The channel index is shown as it is, counting from 0.
     */
    private void setStatus(int pos, String status) {
        statusViews[pos].setText("通道" + pos + ": " + status);
    }

    @Override
    public void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos) {
        runOnUiThread(() -> {
            TextView line = new TextView(this);
            line.setText(value.first.first);
            // The line type picks the colour: 0 red, 1 green, 2 dark grey; any other type throws
            // on the UI thread.
            line.setTextColor(LINE_COLORS[value.first.second]);
            lineViews[pos].addView(line);
        });
    }

    @Override
    public void start(int pos) {
        runOnUiThread(() -> setStatus(pos, "测试中"));
    }

    @Override
    public void end(boolean passed, int pos) {
        runOnUiThread(() -> setStatus(pos, passed ? "通过" : "失败"));
    }

    @Override
    public void net(String name, HashMap<String, String> data, int pos, ISerialDexNetListener listener) {
        if ("passive".equals(name)) {
            // The value is read now, on the calling thread; only the view change is posted.
            String isShow = data.get("isShow");
            runOnUiThread(() -> showButton(pos, isShow));
        } else if ("broadcast".equals(name)) {
            // For example {broadcast_action: A, imei: X} gives an intent with action A and a
            // string extra imei = X; every other entry becomes an extra the same way.
            Intent intent = new Intent(data.get("broadcast_action"));
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (!"broadcast_action".equals(entry.getKey())) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            runOnUiThread(() -> sendBroadcast(intent));
        } else {
            // The delegate goes on changing its map, so it is written out now.
            String body = gson.toJson(data);
            // The listener is then called on the request thread, not on the UI thread.
            netPool.execute(() -> post(name, body, pos, listener));
        }
    }

    /**
     * "true" or "1" shows the channel's button as start, "2" as continue, anything else hides it.
     */
    private void showButton(int pos, String isShow) {
        Button button = buttons[pos];
        boolean start = "true".equals(isShow) || "1".equals(isShow);
        if (start || "2".equals(isShow)) {
            button.setText(start ? "开始" : "继续");
            button.setTag(start ? "passive_start" : "passive_continue");
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void post(String name, String body, int pos, ISerialDexNetListener listener) {
        DtuResult result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + name).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for an HTTP error status, so such a reply also ends in
            // netError.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                result = gson.fromJson(reader, DtuResult.class);
            }
        } catch (Exception e) {
            // Any failure (refused connection, error status, reply that is not JSON) goes to
            // netError, and the return keeps netSuccess from also being called.
            listener.netError(e, pos);
            return;
        }
        // This call is outside the try, so an exception thrown by the listener is not reported
        // back to it as netError.
        listener.netSuccess(result, pos);
    }
}
