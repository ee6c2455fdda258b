/*
 * Stand-in for the serial library's connection (com.bugull.okserial), which no registry here
 * serves. It opens a serial path as a file (/dev/ttyS* on the pad, one end of a socat pty pair
 * here), writes each ISendable's bytes, reads on its own thread, feeds the IParser and hands each
 * SerialData on.
 */
package com.bugull.okserial;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;

public class SerialConnectionManager {

    private final String path;
    private final IParser parser;
    private final Consumer<SerialData> receiver;
    private FileInputStream in;
    private FileOutputStream out;
    private volatile boolean running;
    private Thread reader;

    public SerialConnectionManager(String path, IParser parser, Consumer<SerialData> receiver) {
        this.path = path;
        this.parser = parser;
        this.receiver = receiver;
    }

    public void open() throws IOException {
        in = new FileInputStream(path);
        out = new FileOutputStream(path);
        running = true;
        reader = new Thread(this::read, "serial " + path);
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(ISendable sendable) {
        if (out == null) {
            System.err.println(path + " is not open");
            return;
        }
        try {
            out.write(sendable.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Polls, so that close() can end the thread: a read blocked on a tty does not end on close. */
    private void read() {
        byte[] buffer = new byte[1024];
        try {
            while (running) {
                if (in.available() <= 0) {
                    Thread.sleep(10);
                    continue;
                }
                int n = in.read(buffer);
                for (SerialData data : parser.parse(Arrays.copyOf(buffer, n))) {
                    receiver.accept(data);
                }
            }
        } catch (Exception e) {
            if (running) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        running = false;
        try {
            if (reader != null) {
                reader.join(1000);
            }
            if (in != null) {
                in.close();
                out.close();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
