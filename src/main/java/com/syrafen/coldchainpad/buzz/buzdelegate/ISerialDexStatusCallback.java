/*
 * Tells, by channel index, when a run starts and how it ends.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

public interface ISerialDexStatusCallback {

    void start(int pos);

    void end(boolean passed, int pos);
}
