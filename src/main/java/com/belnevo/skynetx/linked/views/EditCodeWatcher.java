/*
 * Single-method callback interface; implementers receive a code string through onCodeChanged.
 */
package com.belnevo.skynetx.linked.views;

public interface EditCodeWatcher {
    void onCodeChanged(String code);
}
