/*
 * Support-library fragment that every subclass must give an update method.
 */
package com.belnevo.skynetx.linked.entities;

import android.support.v4.app.Fragment;

public abstract class UpdatableFragment extends Fragment
{
    public abstract void update();
}
