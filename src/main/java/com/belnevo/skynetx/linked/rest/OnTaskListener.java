/*
 * Callbacks through which the rest tasks hand back their result or failure.
 */
package com.belnevo.skynetx.linked.rest;

import android.os.AsyncTask;

public interface OnTaskListener {

    void onSuccess(AsyncTask task, Object result) throws IllegalStateException;
    void onFailure(AsyncTask task, Object error) throws IllegalStateException;
}
