package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * The answer to a request made through {@link ISerialDexNetCallback#net}: data is the server's
 * reply (a DtuResult for "dtuResultUp2"), pos the channel.
 */
public interface ISerialDexNetListener {

    void netSuccess(Object data, Integer pos);

    void netError(Throwable e, Integer pos);
}
