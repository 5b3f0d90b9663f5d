package com.bridetra.platform.netresponse;

/**
 * A server reply; the error string carries the reply text.
 */
public class BaseResult {
    private String mErrorString;

    /**
     * Null until setErrorString is called; for an upload this holds the whole reply text.
     */
    public String getErrorString() {
        return mErrorString;
    }

    public void setErrorString(String errorString) {
        mErrorString = errorString;
    }
}
