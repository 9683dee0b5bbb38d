/*
 * Callback reporting a completed action with an untyped data payload.
 */
package com.belnevo.skynetx.linked.listeners;

public interface OnGenericActionListener
{
	void onActionDone(Object data);
}
