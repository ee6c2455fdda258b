/*
 * Runs a passive test flow on four serial channels, numbered 0 to 3. Each channel has its own data
 * map, handler, key-check task, tick counter and query flag. A "nak" frame resets its channel and
 * then either requests device info at once or starts a once-per-second key check. That check
 * passes when "report" frames have marked every key. The "info" reply is shown, merged into the
 * channel map and broadcast, and a query command follows. The first "query" reply after a reset is
 * uploaded through netCallback, and each upload outcome shows the passive control again through
 * passiveShow.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SerialDexDelegateImplOld extends AbsSerialDexDelegate {

    @Override
    public IParser provideParser() {
        return new PassiveParser();
    }

    @Override
    public ISendable provideSender() {
        return new PassiveSender();
    }

    /**
     * One map per channel. On "nak" it is reset to a copy of params, then filled by
     * parseDataAndDelieveUiValue and the MAC/VERSION aliases. It is the payload of the upload.
     */
    private HashMap<String, String>[] datasMap = new HashMap[]{new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>()};
    /**
     * Handlers run on the main looper, so KeyCheckTask runs on the main thread. With one handler
     * per channel, clearing one channel on "nak" leaves the other channels' timers running.
     */
    private final Handler[] handlers = new Handler[]{new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper())};
    /**
     * One Runnable instance per channel, so the same object that is posted can later be removed or
     * reposted.
     */
    private final KeyCheckTask[] keyTasks = new KeyCheckTask[]{new KeyCheckTask(0), new KeyCheckTask(1), new KeyCheckTask(2), new KeyCheckTask(3)};

    /**
     * Key-check ticks per channel. Reset to 0 on "nak", on a passing check, and when the count
     * reaches ALLCOUNT.
     */
    private final int[] currentIndexes = new int[]{0, 0, 0, 0};
    // number of one-second key checks before giving up
    private final int ALLCOUNT = 30;
    /**
     * keys[channel][k] becomes true once a "report" frame with key value k+1 has arrived since the
     * last reset.
     */
    private boolean[][] keys;
    private int keyCount = 0;
    /**
     * Lets each channel upload only one "query" reply. Set by the first reply, and cleared by open
     * and by "nak".
     */
    private final boolean[] hasQuery = new boolean[]{false, false, false, false};

    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("intelligenttooling init");
        super.init(params);
        String key = params.get("KEY_COUNT");
        // A missing KEY_COUNT defaults to 4 keys. A value such as "2" gives four rows of two
        // flags, and "0" turns the key check off. A non-numeric value makes parseInt throw
        // NumberFormatException.
        keyCount = key == null ? 4 : Integer.parseInt(key);
        // Must be built before any parse or KeyCheckTask run, since both index into it.
        keys = new boolean[4][keyCount];
        Logger.d(params);
    }

    @Override
    public void open() {
        super.open();
        // Clearing the flags lets every channel upload its next "query" reply again.
        Arrays.fill(hasQuery, false);
        passiveShow(true, true, -1);
    }

    /**
     * Sends a "passive" net request whose isShow entry is "true" when show is set and null
     * otherwise. It goes to all four channels when isAll is set, in which case i is ignored, or
     * only to channel i.
     */
    public void passiveShow(boolean show, boolean isAll, int i) {

        HashMap<String, String> datas = new HashMap<>();
        datas.put("isShow", show ? "true" : null);
        if (isAll) {

            netCallback.net("passive", datas, 0, null);
            netCallback.net("passive", datas, 1, null);
            netCallback.net("passive", datas, 2, null);
            netCallback.net("passive", datas, 3, null);
        } else {
            netCallback.net("passive", datas, i, null);
        }


    }

    @Override
    public void close() {
        super.close();
        for (Handler handler : handlers) {
            // Drops pending KeyCheckTask posts so no key check fires on a closed connection.
            handler.removeCallbacksAndMessages(null);

        }
    }

    /**
     * Clears the channel's whole row, since each row was built with keyCount entries.
     */
    private void resetKeys(int index) {
        for (int i = 0; i < keyCount; i++) {
            keys[index][i] = false;
        }
    }

    /**
     * True only when every flag in the row is set, so an empty row (keyCount 0) counts as all
     * pressed.
     */
    private boolean allKeysPressed(int i) {
        boolean result = true;
        for (boolean b : keys[i]) {
            if (!b) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Handles frames by their command string, checking each known command in turn. Frames that are
     * not CommonData are dropped.
     */
    @Override
    protected void parse(SerialData data, int index, SerialConnectionManager manager, ISendable sender) {
        Logger.d(data);
        // The cast relies on this delegate's sender being a PassiveSender, which provideSender
        // supplies.
        PassiveSender passiveSender = (PassiveSender) sender;
        if (!(data instanceof CommonData)) {
            return;
        }
        CommonData<HashMap<String, String>> commonData = (CommonData) data;
        // "nak" fully resets the channel: hide its control, zero its ticks and keys, cancel
        // timers, and reseed its data map.
        if (commonData.getCmd().equals("nak")) {
            hasQuery[index] = false;
            passiveShow(false, false, index);
            currentIndexes[index] = 0;
            resetKeys(index);
            // Cancels any pending key check before a new one is posted below, so only one check
            // chain runs per channel.
            handlers[index].removeCallbacksAndMessages(null);
            datasMap[index].clear();
            // Seeding with params means the uploaded map holds the configuration entries plus
            // whatever the device reports later.
            datasMap[index].putAll(params);

            passiveSender.resetMsgId();
            if (statusCallback != null) {
                statusCallback.start(index);
            }
            if (uiValueCallback != null) {
                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("串口通信正常", 1), ""), index);
            }
            // With no keys configured, the key check is skipped and the info command is sent
            // straight away.
            if (keyCount == 0) {
                managers[index].send(((PassiveSender) (senders[index])).sendGetInfoCmd());
            } else {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取按键信息,请依次按下按键", 2), ""), index);
                }
                // The first check runs after 1 s; KeyCheckTask then reposts itself once per second.
                handlers[index].postDelayed(keyTasks[index], 1000);
            }
        }
        if (commonData.getCmd().equals("info")) {
            parseDataAndDelieveUiValue(commonData.getParams(), index);
            // Copies device fields under the MAC and VERSION keys, so the upload carries them
            // under those names too.
            if (datasMap[index].get("Gsm_Imei") != null) {
                datasMap[index].put("MAC", datasMap[index].get("Gsm_Imei"));
            }
            if (datasMap[index].get("Mcu_Ver") != null) {
                datasMap[index].put("VERSION", datasMap[index].get("Mcu_Ver"));
            }

            if (netCallback != null) {
                HashMap<String, String> mparams = new HashMap<>();
                // The broadcast's imei entry comes from Bluetooth_Mac, or is an empty string when
                // that field is absent.
                mparams.put("imei", datasMap[index].get("Bluetooth_Mac") == null ? "" : datasMap[index].get("Bluetooth_Mac"));
                mparams.put("broadcast_action", "com.syrafen.coldchain.selfdevelopedtc.print");
                netCallback.net("broadcast", mparams, index, null);
            }
            // Answering "info" with a query command is what later produces the "query" frame that
            // gets uploaded.
            manager.send(passiveSender.sendQueryCmd());

        }

        if (commonData.getCmd().equals("report")) {

            if (commonData.getKeyValue() != null) {
                // Key value k marks flag k-1, and values beyond keyCount are ignored. For example,
                // with keyCount 4 a value of 5 gives 4 < 4, which is false, so it is dropped.
                if (commonData.getKeyValue() - 1 < keys[index].length) {
                    keys[index][commonData.getKeyValue() - 1] = true;
                }
            }

        }
        if (commonData.getCmd().equals("query")) {
            // Repeated "query" replies are ignored until open or "nak" clears the flag.
            if (hasQuery[index]) {
                return;
            } else {
                hasQuery[index] = true;
            }
            parseDataAndDelieveUiValue(commonData.getParams(), index);
            if (uiValueCallback != null) {
                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("开始上报服务器", 2), ""), index);
            }
            // Uploads the channel's whole data map. The listener receives the channel number back
            // as i and reports to that channel.
            netCallback.net("dtuResultUp2", datasMap[index], index, new ISerialDexNetListener() {
                @Override
                public void netSuccess(Object result, Integer i) {
                    DtuResult dtuResult = (DtuResult) result;
                    if (dtuResult.getResult()) {
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报成功", 1), ""), i);
                        }
                        if (statusCallback != null) {
                            statusCallback.end(true, i);
                        }
                    } else {
                        // Collects the names of failed check items, each followed by two spaces,
                        // into the failure-reason message.
                        StringBuilder builder = new StringBuilder();
                        for (CheckList checkList : dtuResult.getCheckList()) {
                            if (!checkList.getCheckResult()) {
                                builder.append(checkList.getName() + "  ");
                            }
                        }
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败", 1), ""), i);
                        }
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("失败原因:" + builder.toString(), 1), ""), i);
                        }
                        if (statusCallback != null) {
                            statusCallback.end(false, i);
                        }
                    }
                    passiveShow(true, false, i);
                }

                @Override
                public void netError(Throwable throwable, Integer i) {
                    // An UnknownHostException gets a fixed network-failure message. Any other
                    // error shows the exception's own message.
                    if (throwable instanceof UnknownHostException) {
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败,网络连接故障", 2), ""), i);
                        }
                    } else {
                        if (uiValueCallback != null) {
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败 " + throwable.getMessage(), 2), ""), i);
                        }
                    }
                    if (statusCallback != null) {
                        statusCallback.end(false, i);
                    }
                    passiveShow(true, false, i);


                }
            });

        }
        if (commonData.getCmd().equals("set")) {

        }

    }

    @Override
    public void manualResult(Pair<String, String> result, Integer i) {
        // Only the "passive_start" result acts here, sending the connect command on channel i.
        // Other results are ignored.
        if ("passive_start".equals(result.first)) {
            managers[i].send(((PassiveSender) (senders[i])).sendConnectCmd());
        }
    }


    /**
     * Shows each entry as label:value, where the label is params' value for that key if there is
     * one and the key itself otherwise. Merging afterwards overwrites earlier values that share a
     * key.
     */
    private void parseDataAndDelieveUiValue(HashMap<String, String> result, int index) {
        for (Map.Entry<String, String> entry : result.entrySet()) {
            if (params.get(entry.getKey()) != null) {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(params.get(entry.getKey()) + ":" + entry.getValue(), 1), ""), index);
                }
            } else {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(entry.getKey() + ":" + entry.getValue(), 1), ""), index);
                }
            }
        }
        datasMap[index].putAll(result);
    }

    /**
     * Polls one channel's key flags. The first run is 1 s after "nak", and the task reposts itself
     * every second until the keys pass or the count reaches ALLCOUNT, which is about 30 s.
     */
    public class KeyCheckTask implements Runnable {

        private final int i;

        public KeyCheckTask(int i) {
            this.i = i;
        }

        @Override
        public void run() {
            // Trace: ticks 1 to 29 with any key missing repost the task. If all keys are set, it
            // sends info and resets. At tick 30 it passes or fails and then stops.
            currentIndexes[i]++;
            boolean key = allKeysPressed(i);
            if (currentIndexes[i] == ALLCOUNT) {
                if (key) {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过", 1), ""), i);
                    }
                    managers[i].send(((PassiveSender) (senders[i])).sendGetInfoCmd());
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息", 2), ""), i);
                    }
                } else {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验失败", 0), ""), i);
                    }
                    // On failure the channel's passive control is shown again.
                    passiveShow(true, false, i);
                }
                // No repost follows here, so the check chain ends.
                currentIndexes[i] = 0;
            } else {
                if (key) {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过", 1), ""), i);
                    }
                    managers[i].send(((PassiveSender) (senders[i])).sendGetInfoCmd());
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息", 2), ""), i);
                    }
                    currentIndexes[i] = 0;
                } else {
                    // Retries one second later with the same task instance, which close or "nak"
                    // can cancel.
                    handlers[i].postDelayed(this, 1000);
                }
            }
        }
    }
}
