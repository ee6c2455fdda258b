/*
 * Runs a scripted serial test against one device and uploads the values it collects. parse pushes
 * decoded CommonData frames onto serialDataQueue, and a WorkTask on a one-thread executor consumes
 * them. manualResult("passive_start") starts that task, which sends syn, uart, cfset, monitor and
 * info in order, checks each reply against the current step and resends on timeout or mismatch.
 * Reply fields are merged into datasMap, which starts from the init params, and are then posted as
 * "dtuResultUp2". A BLE scan started alongside supplies the signal strength for the device's
 * Bluetooth address, and passiveShow keeps the host's view state in step.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.QueuedBean;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialDexDelegateImpl extends AbsSerialDexDelegate {


    /**
     * Values to upload: reset to the init params at the start of each pass, then extended with
     * every HashMap reply and with the derived MAC, VERSION and Bluetooth_Rssi keys.
     */
    private final HashMap<String, String> datasMap = new HashMap<>();
    /**
     * A single thread, so a new WorkTask can only run after the previous one has left run().
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private Future future;
    // future.isDone() is true as soon as it is cancelled; this is true until the worker has ended.
    private volatile boolean working;
    private final Gson gson = new Gson();
    /**
     * Monitor used to pause the worker after the first monitor reply;
     * manualResult("passive_continue") calls notifyAll on it to resume.
     */
    private final Object ackLock = new Object();
    /**
     * Index into the senders and managers arrays and the UI slot passed to every callback; the
     * methods below that take a pos parameter are always called with this value.
     */
    private final int pos = 3;
    /**
     * Steps of the current pass; the head is the step in progress and is removed with take() only
     * once a matching reply is accepted.
     */
    private final LinkedBlockingQueue<QueuedBean> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Filled by parse and drained by the worker; the worker reads only the newest frame (pollLast)
     * and clears the rest after each reply, so stale frames never answer a later command.
     */
    private final LinkedBlockingDeque<CommonData> serialDataQueue = new LinkedBlockingDeque<>();
    /**
     * Colon-free MAC mapped to (name, strongest RSSI seen); synchronized because the scan callback
     * writes it while the worker reads it.
     */
    private Map<String, Pair<String, Integer>> bleDevices = Collections.synchronizedMap(new HashMap<>());

    public IParser provideParser() {
        return new PassiveParser();
    }

    public ISendable provideSender() {
        return new PassiveSender();
    }

    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("intelligenttooling init");
        super.init(params);
        Logger.d(params);
    }

    /**
     * Wraps msg and type into the nested Pair shape delieveUiValue expects, with an empty second
     * element and this delegate's slot; nothing is sent when no UI callback is set.
     */
    public void showUi(String msg, int type) {
        if (uiValueCallback != null) {
            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(msg, type), ""), pos);
        }
    }

    /**
     * Compares as sets with a size check only: each item of list1 must occur somewhere in list2.
     * Duplicates are not counted, so ["a","a"] against ["a","b"] returns true, while ["a"] against
     * ["a","b"] returns false on size.
     */
    public static boolean areListsConsistent(ArrayList<String> list1, ArrayList<String> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }
        for (String item : list1) {
            if (!list2.contains(item)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Only CommonData frames reach the worker; any other SerialData is dropped, and an interrupt
     * while queueing loses that frame.
     */
    protected void parse(SerialData serialData, int index, SerialConnectionManager manager, ISendable sender) {
        if (serialData instanceof CommonData) {
            try {
                serialDataQueue.put((CommonData) serialData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "passive_start"：从头开始执行任务 "passive_continue"：继续下一步，
     */
    public void manualResult(Pair<String, String> value, Integer pos) {

        // Restart: cancels any running pass, then polls the working flag every 100 ms until the
        // old worker has fully exited. Only then is a new task submitted, so two passes never
        // share the queues, and the BLE scan is restarted.
        if ("passive_start".equals(value.first)) {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            while (working) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            future = pool.submit(new WorkTask());
            startScan();
        }
        // Wakes the worker blocked in ackLock.wait() after the first monitor reply; it has no
        // effect if nothing is waiting.
        if ("passive_continue".equals(value.first)) {
            synchronized (ackLock) {
                ackLock.notifyAll();
            }
        }
        // value.second is a JSON object of strings and is handed to the sender as UART settings
        // for the uart step.
        if ("uart".equals(value.first)) {
            TypeToken<HashMap<String, String>> type = new TypeToken<HashMap<String, String>>() {
            };
            HashMap<String, String> uartData = gson.fromJson(value.second, type.getType());
            ((PassiveSender) senders[pos]).initUartData(uartData);
        }
        // value.second is a JSON string array of expected check points; an empty list makes the
        // cfset comparison pass without checking.
        if ("checkPoint".equals(value.first)) {
            TypeToken<ArrayList<String>> type = new TypeToken<ArrayList<String>>() {
            };
            ArrayList<String> checkPoints = gson.fromJson(value.second, type.getType());
            Logger.d(checkPoints);
            ((PassiveSender) senders[pos]).initCheckPointData(checkPoints);
        }
    }

    /**
     * 解析数据,并且通知ui展示
     */
    private void parseDataAndDelieveUiValue(HashMap<String, String> mapData, int pos) {
        // Each field is shown as "label:value", where the label is the init-param value stored
        // under that key if there is one and the raw key otherwise. For example, with params
        // {"Mcu_Ver":"Firmware"}, the reply field Mcu_Ver=1.2 shows "Firmware:1.2".
        for (Map.Entry<String, String> mapDatum : mapData.entrySet()) {
            if (params.get(mapDatum.getKey()) != null) {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(params.get(mapDatum.getKey()) + ":" + mapDatum.getValue(), 1), ""), pos);
                }
            } else {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(mapDatum.getKey() + ":" + mapDatum.getValue(), 1), ""), pos);
                }
            }
        }
        // Merged after display, so reply values overwrite seeded params with the same key.
        datasMap.putAll(mapData);
    }

    /**
     * @param isShow 0，未结束，界面显示 1，结束，界面不显示 2，等待继续
     */
    public void passiveShow(int isShow, int pos) {
        HashMap<String, String> passiveDatas = new HashMap<>();
        passiveDatas.put("isShow", String.valueOf(isShow));
        // The isShow code is sent to the host through the net callback under the "passive" action;
        // this method has no null check on netCallback.
        netCallback.net("passive", passiveDatas, pos, null);
    }

    public void resetDatasMap() {
        // Clearing before copying the params drops every value from the previous pass.
        datasMap.clear();
        datasMap.putAll(params);
    }

    @Override
    public void close() {
        super.close();
        // Same cancel-then-wait sequence as passive_start, so the worker has stopped before future
        // is dropped and the BLE results are cleared.
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        while (working) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        future = null;
        bleDevices.clear();
    }

    @Override
    public void open() {
        super.open();
        // Code 1 asks the host to start with the test view hidden.
        passiveShow(1, pos);
    }

    private void startScan() {
        // If a scan is already running, its callback keeps filling bleDevices, so a second one is
        // not started.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            return;
        }
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder()
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(10000)              // 扫描超时时间
                .build());
        BleManager.getInstance().scan(new BleScanCallback() {
            public void onScanStarted(boolean success) {

            }

            public void onScanning(BleDevice bleDevice) {
                // Devices with no name, or named "NULL", are never recorded.
                if (bleDevice == null){
                    return;
                }

                if (bleDevice.getName() == null){
                    return;
                }

                if (bleDevice.getName().equals("NULL")){
                    return;
                }

                // 以去掉冒号的MAC为键，只保留信号最强的记录
                String mac = bleDevice.getMac().replace(":", "");
                // Only a stronger reading replaces a stored one. For example, with -70 stored, -65
                // replaces it, while -70 or -80 is ignored.
                if (bleDevices.get(mac) != null) {
                    Integer rssi = bleDevices.get(mac).second;
                    if (rssi >= bleDevice.getRssi()) {
                        return;
                    }
                }
                bleDevices.put(mac, new Pair<>(bleDevice.getName(), bleDevice.getRssi()));
            }

            public void onScanFinished(List<BleDevice> scanResultList) {


            }
        });
    }


    /**
     * One full pass per run. Every normal or failed ending throws InterruptedException, which
     * re-sets the interrupt flag and exits the loop; only other Throwables, such as a
     * ClassCastException on a reply, restart the sequence from syn.
     */
    public class WorkTask implements Runnable {

        @Override
        public void run() {
            working = true;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    PassiveSender sender = (PassiveSender) senders[pos];
                    sender.resetMsgId();
                    SerialConnectionManager manager = managers[pos];
                    resetDatasMap();
                    passiveShow(0, pos);
                    if (statusCallback != null) {
                        statusCallback.start(pos);
                    }
                    // Cleared so that steps left over from a cancelled pass are not run.
                    taskQueue.clear();
                    taskQueue.put(new QueuedBean("syn", 20, 300));
                    taskQueue.put(new QueuedBean("uart", 5, 300));
                    taskQueue.put(new QueuedBean("cfset", 5, 300));
                    // The 20 here is the monitor step's retry budget, which the == 19 test below
                    // depends on.
                    taskQueue.put(new QueuedBean("monitor", 20, 300, 1000));
                    taskQueue.put(new QueuedBean("info", 16, 300, 1000));
                    while (!taskQueue.isEmpty()) {
                        QueuedBean currentTaskBean = taskQueue.peek();
                        // The budget is checked before sending. A step given 5 can therefore be
                        // sent five times, and the sixth time it reaches the head the pass fails.
                        if (currentTaskBean != null && currentTaskBean.getRetryCount() <= 0) {
                            showUi("重试多次均失败,请检查装置和连线", 2);
                            passiveShow(1, pos);
                            if (statusCallback != null) {
                                statusCallback.end(false, pos);
                            }
                            throw new InterruptedException();
                        }
                        // The delay is applied before every send of the step, including retries;
                        // the info step can raise it to 3000 ms below.
                        if (currentTaskBean != null && currentTaskBean.getDelay() != 0) {
                            Thread.sleep(currentTaskBean.getDelay());
                        }
                        showUi("发送指令:" + currentTaskBean.getCmd(), 2);
                        String info = sender.getCmdInfo(currentTaskBean.getCmd());
                        if (info != null) {
                            showUi("指令信息:" + info, 2);
                        }
                        manager.send(sender.getCmdInstance(currentTaskBean.getCmd()));
                        // Decremented on every send, whatever the reply, so timeouts, mismatches,
                        // NC and NF all use up retries.
                        currentTaskBean.setRetryCount(currentTaskBean.getRetryCount() - 1);
                        CommonData<?> serialData;
                        try {
                            // Waits up to the step's timeout for the newest frame; a timeout
                            // becomes an exception, which clears the queue and resends the same
                            // step.
                            serialData = serialDataQueue.pollLast(currentTaskBean.getTimeout(), TimeUnit.MILLISECONDS);
                            if (serialData == null) {
                                throw new Exception("serialData null");
                            }
                            Logger.d(new String(serialData.getRawData()));
                        } catch (InterruptedException e) {
                            // An interrupt from cancellation must escape so the pass ends instead
                            // of being treated as a timeout.
                            throw e;
                        } catch (Exception e) {
                            e.printStackTrace();
                            serialDataQueue.clear();
                            continue;
                        }
                        Logger.d("serialCmd:" + serialData.getCmd() + ",,,currentCmd:" + currentTaskBean.getCmd());
                        // syn is answered by "ack" rather than by its own name, so it is handled
                        // before the name match below.
                        if ("ack".equals(serialData.getCmd()) && "syn".equals(currentTaskBean.getCmd())) {
                            showUi("串口通信正常", 1);
                            taskQueue.take();
                            continue;
                        }
                        // A retry count of 19 means this is the first send of monitor. The pass
                        // tells the host to wait (code 2) and blocks until passive_continue; an
                        // interrupt during wait ends the pass.
                        if ("monitor".equals(serialData.getCmd())
                                && "monitor".equals(currentTaskBean.getCmd())
                                && currentTaskBean.getRetryCount() == 19) {
                            synchronized (ackLock) {
                                passiveShow(2, pos);
                                ackLock.wait();
                            }
                        }
                        // A reply named differently from the current step is discarded and the
                        // step is resent.
                        if (serialData.getCmd() != null && serialData.getCmd().equals(currentTaskBean.getCmd())) {
                            // String params "NC" and "NF" are negative answers; the step stays at
                            // the head and is resent.
                            if (serialData.getParams() instanceof String && "NC".equals(serialData.getParams())) {
                                showUi("设备未连接,尝试重新发送指令", 2);
                                serialDataQueue.clear();
                                continue;
                            }
                            if (serialData.getParams() instanceof String && "NF".equals(serialData.getParams())) {
                                showUi("设备未完成指令,尝试重新发送指令", 2);
                                serialDataQueue.clear();
                                continue;
                            }
                            if ("cfset".equals(serialData.getCmd())) {
                                try {
                                    boolean result = false;
                                    // Compares the check points reported by the device with those
                                    // set through manualResult("checkPoint"). A mismatch or any
                                    // error ends the pass as failed via InterruptedException.
                                    if (sender.getCheckPoints().size() == 0) {
                                        result = true;
                                    } else {
                                        result = areListsConsistent((ArrayList<String>) serialData.getParams(), sender.getCheckPoints());
                                    }

                                    if (!result) {
                                        showUi("cfset检测点列表存在错误,返回:" + gson.toJson(serialData.getParams()), 1);
                                        passiveShow(1, pos);
                                        if (statusCallback != null) {
                                            statusCallback.end(false, pos);
                                        }
                                        throw new InterruptedException();
                                    } else {
                                        showUi("cfset检测点列表一致:" + gson.toJson(sender.getCheckPoints()), 1);
                                    }
                                } catch (InterruptedException e) {
                                    throw e;
                                } catch (Exception e) {
                                    showUi("cfset检测点检测报错,错误信息:" + (e.getMessage() == null ? "null" : e.getMessage()), 1);
                                    passiveShow(1, pos);
                                    if (statusCallback != null) {
                                        statusCallback.end(false, pos);
                                    }
                                    throw new InterruptedException();
                                }
                            }
                            if ("info".equals(serialData.getCmd())) {
                                if (serialData.getParams() instanceof HashMap) {
                                    // This local params shadows the inherited init params inside
                                    // this block.
                                    HashMap<String, String> params = (HashMap) serialData.getParams();
                                    // "connecting" for Socket or Com_Port means the device is not
                                    // ready, so the step is resent; for Com_Port the step's delay
                                    // also becomes 3000 ms for every later retry.
                                    if (params.containsKey("Socket") && "connecting".equals(params.get("Socket"))) {
                                        showUi("Socket正在连接中,尝试重新发送指令", 2);
                                        serialDataQueue.clear();
                                        continue;
                                    } else if (params.containsKey("Com_Port") && "connecting".equals(params.get("Com_Port"))) {
                                        showUi("Com_Port正在连接中，尝试重新发送指令", 2);
                                        currentTaskBean.setDelay(3000);
                                        serialDataQueue.clear();
                                        continue;
                                    }
                                }
                            }
                            if ("query".equals(serialData.getCmd())) {

                            }
                            if (serialData.getParams() instanceof HashMap) {
                                parseDataAndDelieveUiValue((HashMap) serialData.getParams(), pos);
                            }
                            // Gsm_Imei is checked after Wifi_Mac, so when both are present MAC
                            // takes the Gsm_Imei value.
                            if (datasMap.get("Wifi_Mac") != null) {
                                datasMap.put("MAC", datasMap.get("Wifi_Mac"));
                            }
                            if (datasMap.get("Gsm_Imei") != null) {
                                datasMap.put("MAC", datasMap.get("Gsm_Imei"));
                            }
                            if (datasMap.get("Mcu_Ver") != null) {
                                datasMap.put("VERSION", datasMap.get("Mcu_Ver"));
                            }
                            // Only a reply that itself carries Wifi_Mac triggers this broadcast;
                            // its imei field is read from the merged datasMap.
                            if (netCallback != null && serialData.getParams() instanceof HashMap && ((HashMap) serialData.getParams()).containsKey("Wifi_Mac")) {
                                HashMap<String, String> maps = new HashMap<>();
                                maps.put("imei", datasMap.get("Wifi_Mac") == null ? "" : datasMap.get("Wifi_Mac"));
                                maps.put("kaili_2tag", "1");
                                maps.put("broadcast_action", "com.syrafen.coldchain.selfdevelopedtc.print");
                                netCallback.net("broadcast", maps, pos, null);
                            }

                            // The step is complete, so it is removed and leftover frames are
                            // dropped before the next step is sent.
                            taskQueue.take();
                            serialDataQueue.clear();
                        } else {
                            serialDataQueue.clear();
                            continue;
                        }
                    }

                    // bleDevices keys are MACs with the colons removed, so this only matches when
                    // the reported Bluetooth_Mac is in that same form.
                    if (datasMap.containsKey("Bluetooth_Mac") && bleDevices.containsKey(datasMap.get("Bluetooth_Mac"))) {
                        datasMap.put("Bluetooth_Rssi", bleDevices.get(datasMap.get("Bluetooth_Mac")).second.toString());
                    }

                    showUi("开始上报服务器", 2);
                    // The upload listener, not this worker, reports the final end status and hides
                    // the view. The worker does not wait for it and ends the pass right after the
                    // call returns.
                    netCallback.net("dtuResultUp2", datasMap, pos, new ISerialDexNetListener() {
                        public void netSuccess(Object data, Integer pos) {
                            DtuResult dr = (DtuResult) data;
                            if (dr.getResult()) {
                                showUi("上报成功", 1);
                                if (statusCallback != null) {
                                    statusCallback.end(true, pos);
                                }
                            } else {
                                StringBuilder builder = new StringBuilder();
                                // On a rejected upload, the names of every failed check are joined
                                // with two spaces to give the reason shown.
                                for (CheckList cl : dr.getCheckList()) {
                                    if (!cl.getCheckResult()) {
                                        builder.append(cl.getName()).append("  ");
                                    }
                                }
                                showUi("上报失败", 1);
                                showUi("失败原因:" + builder.toString(), 1);
                                if (statusCallback != null) {
                                    statusCallback.end(false, pos);
                                }
                            }
                            passiveShow(1, pos);
                        }

                        public void netError(Throwable e, Integer pos) {
                            if (e instanceof UnknownHostException) {
                                showUi("上报失败,网络连接故障", 2);
                            } else {
                                showUi("上报失败 " + e.getMessage(), 2);
                            }
                            if (statusCallback != null) {
                                statusCallback.end(false, pos);
                            }
                            passiveShow(1, pos);
                        }
                    });
                    throw new InterruptedException();
                } catch (InterruptedException e) {
                    // Re-setting the flag makes the while condition false, so the worker leaves
                    // the loop and clears working.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            working = false;
        }
    }
}
