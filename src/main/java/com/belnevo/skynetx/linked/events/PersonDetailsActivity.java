/*
 * Shows one user's image and name, taken from the JSON extra current_user. The name becomes the
 * activity title, and the image is loaded by Glide as a centre-cropped bitmap into the layout's
 * ImageView, with the avatar drawable as a placeholder.
 */
package com.belnevo.skynetx.linked.events;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.entities.User;

public class PersonDetailsActivity extends AppCompatActivity {

    private User mCurrentPerson;
    private Image mCurrentImage;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_person_details);

        // With no extras, no title is set and no image is loaded.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCurrentPerson = User.getFromJson(extras.getString("current_user"));

            String image = "";

            // When getFromJson gives null, the title is left unchanged.
            if (mCurrentPerson != null) {
                image = mCurrentPerson.image;
                setTitle(mCurrentPerson.name);
            } else if (mCurrentImage != null) {
                image = mCurrentImage.image;
            }

            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_avatar);

            // asBitmap with a BitmapImageViewTarget decodes the image as a Bitmap and sets it on
            // the ImageView.
            Glide.with(this)
                    .asBitmap()
                    .load(image)
                    .apply(requestOptions)
                    .into(new BitmapImageViewTarget((ImageView) findViewById(R.id.image)));
        }
    }
}
