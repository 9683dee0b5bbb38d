/*
 * Callback fired once a filtering pass has finished its work.
 */
package com.belnevo.skynetx.linked.listeners;

public interface OnFilterListener
{
	void onFilterDone();
}
