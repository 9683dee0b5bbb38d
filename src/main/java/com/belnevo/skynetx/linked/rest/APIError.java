package com.belnevo.skynetx.linked.rest;

/**
 * A failed request: the HTTP status code (or 555 for a thrown exception) and its description.
 */
public class APIError {

    private int mCode;
    private String mDescription;

    public APIError(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
