package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

public interface ISerialDexUiValueCallback {

    /**
     * @param value ((text, type), extra); type 0 failed, 1 passed, 2 progress
     * @param pos   the channel, 0 to 3
     */
    void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos);
}
