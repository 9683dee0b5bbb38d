/*
 * Callback reporting a dialog cancel together with the pressed button's index.
 */
package com.belnevo.skynetx.linked.listeners;

public interface OnDialogEventListener
{
   void onCancel(int buttonIndex);
}
