package com.syrafen.coldchainpad.model.po;

/**
 * One check of the report server's verdict: the field it checked and whether it passed.
 */
public class CheckList {

    private String name;
    private boolean checkResult;

    public String getName() {
        return name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }
}
