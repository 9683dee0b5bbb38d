/*
 * Pages through a list of images, one ImageFragment per page, and asks for confirmation before
 * deleting the image at a given position. The list is the caller's container, held by reference,
 * and getCount and getItem read it directly. deleteImage never removes anything from that list; it
 * reports a successful deletion to the listener, passing the deleted image.
 */
package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AlertDialog;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.entities.ImagesContainer;
import com.belnevo.skynetx.linked.events.ImageFragment;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.DeleteImageTask;

/**
 * Adapter that will show all the images
 */
public class ImagesSliderAdapter extends FragmentStatePagerAdapter {

    ImagesContainer mImages;
    Activity mActivity;

    public ImagesSliderAdapter(FragmentManager fm, ImagesContainer images, Activity activity) {
        super(fm);

        mImages = images;
        mActivity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each request; FragmentStatePagerAdapter decides when to ask
        // again and keeps only the saved state of pages that are off screen.
        ImageFragment imageFragment = new ImageFragment();
        imageFragment.setImage(mImages.get(position));

        return imageFragment;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    public Image getImage(int position) {
        Image image = null;
        // With no images left, the hosting activity is closed and null is returned, so callers
        // must handle a null result.
        if (mImages.size() == 0) {
            mActivity.finish();
        }
        else {
            image = mImages.get(position);
        }

        return image;
    }

    public void deleteImage(int position, final OnGenericActionListener listener) {
        // The image is read when the dialog is built, not when the button is pressed, so the
        // chosen image is the one deleted even if the list shifts while the dialog is open.
        final Image image = mImages.get(position);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only the positive button starts the deletion. The listener is called
                        // only on success, and a failed task shows nothing.
                        new DeleteImageTask(mActivity, new OnTaskListener() {
                            @Override
                            public void onSuccess(AsyncTask task, Object result) {
                                listener.onActionDone(image);
                            }

                            @Override
                            public void onFailure(AsyncTask task, Object error) {
                            }
                        }).execute(image);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mActivity.getString(R.string.image_remove_text)).setPositiveButton(mActivity.getString(R.string.image_remove_positive_text), dialogClickListener)
                .setNegativeButton(mActivity.getString(R.string.image_remove_negative_text), dialogClickListener).show();
    }
}
