/*
 * Callback delivering a chosen duration split into hours and minutes.
 */
package com.belnevo.skynetx.linked.listeners;

public interface OnDurationSetListener
{
	void onDurationSet(int hours, int minutes);
}
