/*
 * Stand-in for the serial library's parser type (com.bugull.okstream), which no registry here
 * serves: turns the bytes read from a port into data.
 */
package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

import java.util.List;

public interface IParser {

    /** The data that these bytes complete; bytes of an unfinished frame are kept for the next call. */
    List<SerialData> parse(byte[] bytes);
}
