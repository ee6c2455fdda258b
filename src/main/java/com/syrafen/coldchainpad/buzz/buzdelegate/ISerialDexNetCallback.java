package com.syrafen.coldchainpad.buzz.buzdelegate;

import java.util.HashMap;

public interface ISerialDexNetCallback {

    /**
     * "passive" drives the channel's button, "broadcast" asks the label printer, any other name
     * is a request to the report server, answered through listener.
     */
    void net(String name, HashMap<String, String> data, int pos, ISerialDexNetListener listener);
}
