/*
 * Stand-in for the serial library's sendable type (com.bugull.okstream), which no registry here
 * serves: what a connection writes to its port.
 */
package com.bugull.okstream.iocore;

public interface ISendable {

    byte[] getBytes();
}
