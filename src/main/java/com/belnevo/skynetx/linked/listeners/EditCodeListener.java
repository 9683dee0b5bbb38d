/*
 * Callback pair reporting whether an entered code is complete, passing the code when it is.
 */
package com.belnevo.skynetx.linked.listeners;

public interface EditCodeListener
{
	void onCodeReady(String code);
	void onCodeNotReady();
}
