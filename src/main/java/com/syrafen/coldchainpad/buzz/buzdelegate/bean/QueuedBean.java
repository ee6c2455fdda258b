package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

/**
 * A step of a run: the command, how many sends are left, how long to wait for the reply (ms) and
 * how long to wait before each send (ms).
 */
public class QueuedBean {

    private final String cmd;
    private int retryCount;
    private final int timeout;
    private int delay;

    public QueuedBean(String cmd, int retryCount, int timeout) {
        this(cmd, retryCount, timeout, 0);
    }

    public QueuedBean(String cmd, int retryCount, int timeout, int delay) {
        this.cmd = cmd;
        this.retryCount = retryCount;
        this.timeout = timeout;
        this.delay = delay;
    }

    public String getCmd() {
        return cmd;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
