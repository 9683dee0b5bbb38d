/*
 * Full-screen slider over a list of images passed as JSON extras, opening on the image that was
 * tapped. onCreate moves that image to the front of the list and backs a ViewPager with an
 * ImagesSliderAdapter over it. The delete menu item shows only for pages whose image belongs to
 * the user stored in PrefsHelper; this is rechecked when the menu is built, when a page is
 * selected and after each delete. A delete has the adapter remove the current page, drops the
 * image from the local list and records it in the static removed-image containers of
 * TrackingActivity and EventAttendeesMapFragment. It then rebuilds the pager, or finishes the
 * activity when no images remain.
 */
package com.belnevo.skynetx.linked.events;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.ImagesSliderAdapter;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.entities.ImagesContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.location.TrackingActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;

import me.relex.circleindicator.CircleIndicator;

public class ImagesActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private ImagesSliderAdapter mPagerAdapter;
    /**
     * Backs the pager: its order is the page order, with the tapped image at index 0.
     */
    private ImagesContainer mImages;
    private Image mCurrentImage;
    private User mCurrentUser;
    private MenuItem mDeleteMenuItem;
    private ImagesContainer mDeletedImages;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_images);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mImages = ImagesContainer.getFromJson(extras.getString("current_images"));
            mCurrentImage = Image.getFromJson(extras.getString("current_image"));
        }

        mCurrentUser = PrefsHelper.getUser(this);

        // Without both extras, the pager and adapter stay null and the delete action does nothing.
        if (mImages != null && mCurrentImage != null) {
            // Instantiate a ViewPager and a PagerAdapter.
            mPager = (ViewPager) findViewById(R.id.image_slider_view_pager);

            // Removing and then inserting at index 0 puts the tapped image on page 0, where the
            // pager starts.
            mImages.remove(mCurrentImage);
            mImages.add(0, mCurrentImage);
            // Instantiate pager adapter
            mPagerAdapter = new ImagesSliderAdapter(getSupportFragmentManager(), mImages, this);
            mPager.setAdapter(mPagerAdapter);
            mPager.addOnPageChangeListener(this);

            CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(mPager);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_images, menu);
        // Kept so its visibility can be changed later, on page changes and after deletes.
        mDeleteMenuItem = menu.findItem(R.id.action_delete);
        // Sets the delete item's visibility for whatever page is showing when the menu is built.
        // Without both extras there is no pager.
        if (mPager != null) {
            handleDeleteVisibility(mPager.getCurrentItem());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed in the
                // action bar.
                onBackPressed();
                break;
            case R.id.action_delete:
                if (mPagerAdapter != null) {
                    // The adapter removes the current page and calls back with the removed Image;
                    // all follow-up work happens in this callback.
                    mPagerAdapter.deleteImage(mPager.getCurrentItem(), new OnGenericActionListener() {
                        @Override
                        public void onActionDone(Object result) {
                            if (mDeletedImages == null) {
                                mDeletedImages = new ImagesContainer();
                                mDeletedImages.add((Image) result);
                            }

                            // Keeps the activity's list in step with the adapter, since the next
                            // adapter is built from this list.
                            mImages.remove((Image) result);

                            // Both containers are static and are created on first use, so the
                            // removed image stays recorded after this activity finishes.
                            if (TrackingActivity.mRemovedImages == null) {
                                TrackingActivity.mRemovedImages = new ImagesContainer();
                                TrackingActivity.mRemovedImages.add((Image) result);
                            } else {
                                TrackingActivity.mRemovedImages.add((Image) result);
                            }

                            if (EventAttendeesMapFragment.mRemovedImages == null) {
                                EventAttendeesMapFragment.mRemovedImages = new ImagesContainer();
                                EventAttendeesMapFragment.mRemovedImages.add((Image) result);
                            } else {
                                EventAttendeesMapFragment.mRemovedImages.add((Image) result);
                            }

                            // The pager gets a fresh adapter built from the shrunk list, and the
                            // indicator is rebound to it; once the last image is deleted, the
                            // activity closes.
                            if (mImages.size() > 0) {
                                // Instantiate pager adapter
                                mPagerAdapter = new ImagesSliderAdapter(getSupportFragmentManager(), mImages, ImagesActivity.this);
                                mPager.setAdapter(mPagerAdapter);

                                CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
                                indicator.setViewPager(mPager);

                                handleDeleteVisibility(mPager.getCurrentItem());
                            } else {
                                finish();
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }

        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Each newly selected page rechecks who owns its image.
        handleDeleteVisibility(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Shows delete only when the page's image has a user.id equal to the current user's id.
     * getCount guards against an empty adapter, and nothing happens before the menu exists.
     */
    private void handleDeleteVisibility(int pos) {
        if (mDeleteMenuItem != null) {
            if (mPagerAdapter.getCount() > 0 && mPagerAdapter.getImage(pos).user.id.equals(mCurrentUser.id)) {
                mDeleteMenuItem.setVisible(true);
            } else {
                mDeleteMenuItem.setVisible(false);
            }
        }
    }
}
