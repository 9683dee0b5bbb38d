/*
 * Pairs an updatable fragment with three flags: whether to add it to the back stack, and whether
 * the up button and the tab bar are shown.
 */
package com.belnevo.skynetx.linked.entities;

public class FragmentBackStack
{
    public boolean addToStack;
    public UpdatableFragment fragment;
    public boolean showUpButton;
    public boolean showTabBar;

    public FragmentBackStack(UpdatableFragment fragment, boolean showUpButton, boolean showTabBar, boolean addToStack)
    {
        this.fragment = fragment;
        this.showUpButton = showUpButton;
        this.showTabBar = showTabBar;
        this.addToStack = addToStack;
    }
}
