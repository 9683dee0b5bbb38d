/*
 * Shows one Image in the view it inflates, centre-cropped, with the avatar drawable as a
 * placeholder. setImage must be called before onCreateView runs; otherwise the ImageView is left
 * without a loaded image.
 */
package com.belnevo.skynetx.linked.events;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Image;

public class ImageFragment extends Fragment {

    private View mView;
    /**
     * Not saved to any Bundle, so only an instance that had setImage called on it knows its image.
     */
    private Image mCurrentImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_image, container, false);

        if (mCurrentImage != null) {
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_avatar);

            Glide.with(this).load(mCurrentImage.image).apply(requestOptions).into((ImageView) mView.findViewById(R.id.image));
        }

        return mView;
    }

    public void setImage(Image image) {
        mCurrentImage = image;
    }
}
