package com.belnevo.skynetx.linked.walkthrough;

import com.belnevo.skynetx.linked.R;

/**
 * Explains events in a few pages, then returns to the screen that opened it.
 */
public class EventWalkthroughActivity extends WalkthroughActivity {

    @Override
    protected int[][] getPages() {
        return new int[][]{
                {R.string.walkthrough_event_place_title, R.string.walkthrough_event_place_text},
                {R.string.walkthrough_event_duration_title, R.string.walkthrough_event_duration_text},
                {R.string.walkthrough_event_tracking_title, R.string.walkthrough_event_tracking_text}};
    }

    @Override
    protected void onWalkthroughDone() {
        finish();
    }
}
