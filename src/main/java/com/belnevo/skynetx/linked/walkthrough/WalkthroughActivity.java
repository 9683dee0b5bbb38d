/*
 * Shows a short run of pages, each a title over a text, in a ViewPager with a circle indicator and
 * one button that either turns to the next page or, on the last page, ends the walkthrough.
 * onCreate reads the page table once from getPages into mPages; the adapter, the click handler and
 * the button label all index that one table. Subclasses change the content by overriding getPages
 * and the ending by overriding onWalkthroughDone. onPageSelected keeps the button label in step
 * with the shown page.
 */
package com.belnevo.skynetx.linked.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.main.MainActivity;

import me.relex.circleindicator.CircleIndicator;

/**
 * A few pages that explain the app. The button turns the page; on the last page it opens
 * MainActivity and this screen finishes.
 */
public class WalkthroughActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    /**
     * Each row is {title string id, text string id}, and the row count is the page count.
     */
    private int[][] mPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        // Read before the adapter is attached, so getCount and instantiateItem never meet a null
        // table.
        mPages = getPages();
        mPager = (ViewPager) findViewById(R.id.walkthrough_view_pager);
        mPager.setAdapter(new PagesAdapter());
        mPager.addOnPageChangeListener(this);
        ((CircleIndicator) findViewById(R.id.indicator)).setViewPager(mPager);

        findViewById(R.id.walkthrough_next_button).setOnClickListener(this);
        // Sets the label for the first page, since no page change has happened yet; with one page
        // this is already the done label.
        onPageSelected(0);
    }

    /**
     * Title and text string ids, one pair per page.
     */
    protected int[][] getPages() {
        // Index 0 of each pair is the title and index 1 the text, the order instantiateItem reads
        // them in.
        return new int[][]{
                {R.string.walkthrough_events_title, R.string.walkthrough_events_text},
                {R.string.walkthrough_groups_title, R.string.walkthrough_groups_text},
                {R.string.walkthrough_location_title, R.string.walkthrough_location_text}};
    }

    protected void onWalkthroughDone() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so going back from MainActivity
        // doesn't return to the walkthrough.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.walkthrough_next_button:
                // With three pages, items 0 and 1 advance and item 2 (length - 1) ends the
                // walkthrough; an empty table ends it on the first press, as 0 < -1 is false.
                if (mPager.getCurrentItem() < mPages.length - 1) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                } else {
                    onWalkthroughDone();
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        ((Button) findViewById(R.id.walkthrough_next_button)).setText(
                position < mPages.length - 1 ? R.string.walkthrough_next : R.string.walkthrough_done);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching and then added by hand; returning the same view lets
            // isViewFromObject match it by identity.
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.walkthrough_page, container, false);
            ((TextView) page.findViewById(R.id.walkthrough_page_title)).setText(mPages[position][0]);
            ((TextView) page.findViewById(R.id.walkthrough_page_text)).setText(mPages[position][1]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
