package com.syrafen.coldchainpad.model.po;

import java.util.List;

/**
 * The report server's verdict on an uploaded DTU: passed when every check passed.
 */
public class DtuResult {

    private boolean result;
    private List<CheckList> checkList;

    public boolean getResult() {
        return result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }
}
