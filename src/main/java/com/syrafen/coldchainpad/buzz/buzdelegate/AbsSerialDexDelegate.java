/*
 * Base of a serial test delegate with four channels, each indexed 0 to 3. Callers call init, the
 * three callback setters and setSerialPaths, then open, and later close. open gives every channel
 * a sender and, for each non-empty path, a connection manager with its own new parser whose frames
 * are passed to parse with that channel's index, manager and sender. Subclasses supply the parser,
 * the sender, frame handling and manualResult.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;

/**
 * A test-station delegate: up to 4 channels (index 0 to 3), each a serial port with its own
 * sender. Replies are parsed by the subclass's parser and handed to {@link #parse}.
 */
public abstract class AbsSerialDexDelegate {

    /**
     * init replaces this map with the caller's own map.
     */
    protected HashMap<String, String> params = new HashMap<>();
    protected ISerialDexUiValueCallback uiValueCallback;
    protected ISerialDexNetCallback netCallback;
    protected ISerialDexStatusCallback statusCallback;
    /**
     * Indexed by channel; an entry is null where no port was opened, and every entry is null after
     * close.
     */
    protected final SerialConnectionManager[] managers = new SerialConnectionManager[4];
    protected final ISendable[] senders = new ISendable[4];
    /**
     * Empty until set, so calling open first opens no port.
     */
    private String[] serialPaths = new String[0];

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    protected abstract void parse(SerialData data, int index, SerialConnectionManager manager, ISendable sender);

    public abstract void manualResult(Pair<String, String> value, Integer pos);

    public void init(HashMap<String, String> params) {
        this.params = params;
    }

    public void setUiValueCallback(ISerialDexUiValueCallback uiValueCallback) {
        this.uiValueCallback = uiValueCallback;
    }

    public void setNetCallback(ISerialDexNetCallback netCallback) {
        this.netCallback = netCallback;
    }

    public void setStatusCallback(ISerialDexStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    /**
     * The channels' serial paths in channel order; an empty or missing one leaves its channel
     * closed.
     */
    public void setSerialPaths(String... serialPaths) {
        this.serialPaths = serialPaths;
    }

    public void open() {
        for (int i = 0; i < senders.length; i++) {
            // Made before the path check, so senders[i] is non-null for every channel after open,
            // whether or not its port is open.
            senders[i] = provideSender();
            if (i >= serialPaths.length || serialPaths[i].isEmpty()) {
                continue;
            }
            final int index = i;
            // provideParser is called once per channel so that each port gets its own parser; a
            // parser that buffers partial lines, such as PassiveParser, would otherwise mix bytes
            // from different ports.
            managers[i] = new SerialConnectionManager(serialPaths[i], provideParser(),
                    data -> parse(data, index, managers[index], senders[index]));
            try {
                managers[i].open();
            } catch (IOException e) {
                // A port that fails to open is only logged; its manager stays in the array, so
                // close still closes it.
                Logger.e(e, "open " + serialPaths[i]);
            }
        }
    }

    public void close() {
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] != null) {
                managers[i].close();
                // Clearing the entry makes a second close do nothing.
                managers[i] = null;
            }
        }
    }
}
