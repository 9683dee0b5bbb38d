/*
 * Lets the signed-in user edit the profile name, status and picture, then pushes the changes to
 * the server. The user is read from PrefsHelper on the first resume and filled into the views. A
 * new picture passes through a chain of activity results: camera or gallery, then a square crop,
 * then a resize, ending in mCurrentPhotoURI. Saving copies the edited fields into mCurrentUser and
 * runs UpdateUserTask; on success it stores the returned user and switches the host activity back
 * to the account view. The phone number is changed through ValidationActivity instead, and each
 * later resume re-reads it from prefs.
 */
package com.belnevo.skynetx.linked.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.UpdateUserTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.validation.ValidationActivity;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditAccountFragment extends Fragment implements View.OnClickListener {
    /**
     * Permission request codes, passed to requestPermissions and matched in
     * onRequestPermissionsResult; they are kept apart from the activity request codes below.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1001;
    private static final int MY_PERMISSIONS_PICK_PICTURE = 1002;
    /**
     * Activity request codes for the camera and gallery; the crop step uses Crop.REQUEST_CROP
     * instead.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_CHOOSE = 2;
    /**
     * Cropped and resized photo waiting to be saved; when non-null, the next save sets the user's
     * image to this file's path. It is set only when a crop succeeds and is cleared by the
     * remove-picture option.
     */
    public Uri mCurrentPhotoURI;
    private ViewAndEditActivity mActivity;
    private View mView;
    private MenuItem mNextButton;
    /**
     * Destination file for the current capture or crop, set by createImageFile and promoted to
     * mCurrentPhotoURI when the crop succeeds.
     */
    private Uri mTempPhotoURI;
    /**
     * In-memory copy of the user being edited; it is loaded once, changed field by field, and sent
     * as the update payload.
     */
    private User mCurrentUser;
    /**
     * Marks that an update request is needed; the remove-picture option and
     * verifyChangesAndUpdateUser set it, and it is reset only when the view is first built.
     */
    private boolean hasChanged;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the check button never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and cached, so returning from the back stack reuses the same
        // views, listeners and unsaved text instead of inflating new ones.
        if (mView == null) {
            mActivity = (ViewAndEditActivity) getActivity();
            mView = inflater.inflate(R.layout.fragment_edit_account, container, false);
            hasChanged = false;
            Toolbar innerToolbar = mView.findViewById(R.id.inner_toolbar);
            // The fragment's own toolbar becomes the activity's action bar, so the close icon
            // arrives as android.R.id.home in onOptionsItemSelected.
            mActivity.setSupportActionBar(innerToolbar);
            mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            innerToolbar.setTitle(getString(R.string.edit_profile_title));
            innerToolbar.setTitleTextColor(ContextCompat.getColor(mActivity, R.color.black));
            innerToolbar.setNavigationIcon(R.drawable.ic_close);

            mView.findViewById(R.id.profile_change_picture_button).setOnClickListener(this);
            mView.findViewById(R.id.profile_phone).setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user is loaded from prefs on the first resume. Later resumes (back from the camera,
        // gallery, crop or validation screens) keep the unsaved edits and take only the phone
        // number from prefs, so a number changed through the validation flow shows up on return.
        if (mCurrentUser == null) {
            mCurrentUser = PrefsHelper.getUser(mActivity);
            if (mCurrentUser != null) {
                setUpUserInfo();
            }
        } else {
            // Assumes prefs still hold a user here; only the phone is copied back, and the other
            // fields keep their edits.
            mCurrentUser.phone = PrefsHelper.getUser(mActivity).phone;
            ((TextView) mView.findViewById(R.id.profile_phone)).setText(PhoneNumberUtils.formatNumber(mCurrentUser.phone, Locale.getDefault().getCountry()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_check, menu);
        mNextButton = menu.findItem(R.id.action_check);

        // Tints the check icon with the accent colour; checkNextEnable then shows or hides the
        // button as the name changes.
        colorMenuItem(mNextButton);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Close leaves without saving, so edits that exist only in the views are dropped; a
            // removed picture, however, has already set mCurrentUser.image to the empty string in
            // memory.
            case android.R.id.home:
                mActivity.attachViewAccountFragment();
                break;
            // Saving runs the compare-and-update flow; the switch back to the account view happens
            // inside it.
            case R.id.action_check:
                verifyChangesAndUpdateUser();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_change_picture_button:
                showPictureChooserDialog();
                break;
            case R.id.profile_phone:
                showEditPhoneDialog();
                break;
        }
    }

    private void setUpUserInfo() {
        // Both null and the empty string count as no image; the remove-picture option stores the
        // empty string.
        if(mCurrentUser.image != null && !mCurrentUser.image.equals("")) {
            SharedMethods.setImage(mActivity, mCurrentUser.image, (ImageView) mView.findViewById(R.id.profile_picture_circular),
                    R.drawable.circle_shape);
            // The large background view gets a 100x100 centre-cropped, low-resolution load of the
            // same image.
            ImageView blurImageView = mView.findViewById(R.id.profile_picture);
            RequestOptions options = new RequestOptions().
                    centerCrop().
                    override(100, 100);

            Glide.with(mActivity)
                    .load(mCurrentUser.image)
                    .apply(options)
                    .into(blurImageView);
        }

        EditText name = mView.findViewById(R.id.profile_user_name);
        // The watcher is added before the name is set, so the setText below fires it and, once the
        // menu exists, the check button's visibility matches the loaded name.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses the trimmed length, so a name of only spaces, e.g. "   " giving 0, hides
                // the check button.
                checkNextEnable(editable.toString().trim().length());
            }
        });

        if (mCurrentUser.name != null) {
            name.setText(mCurrentUser.name);
        }
        if (mCurrentUser.status != null) {
            ((EditText) mView.findViewById(R.id.profile_status)).setText(mCurrentUser.status);
        }

        if (mCurrentUser.phone != null) {
            String formattedNumber = PhoneNumberUtils.formatNumber(mCurrentUser.phone, Locale.getDefault().getCountry());
            ((TextView) mView.findViewById(R.id.profile_phone)).setText(formattedNumber);
        }
    }

    private void checkNextEnable(int nameSize){
        // The menu may not exist yet when setText first fires the watcher; in that case the call
        // does nothing.
        if(mNextButton != null){
            if (nameSize > 0) {
                mNextButton.setVisible(true);
            } else {
                mNextButton.setVisible(false);
            }
        }
    }

    private void verifyChangesAndUpdateUser() {
        EditText userName = mView.findViewById(R.id.profile_user_name);
        EditText userStatus = mView.findViewById(R.id.profile_status);

        // A blank or whitespace-only name makes the save do nothing: no update and no navigation.
        // The emptiness test trims, but the name that is compared and stored is the untrimmed
        // text.
        if (!userName.getText().toString().trim().equals("")) {
            if (mCurrentUser.name == null || !mCurrentUser.name.equals(userName.getText().toString())) {
                hasChanged = true;
                mCurrentUser.name = userName.getText().toString();
            }

            // Status may be empty; any difference from the stored value counts as a change,
            // including a null stored value against an empty field.
            if (mCurrentUser.status == null || !mCurrentUser.status.equals(userStatus.getText().toString())) {
                hasChanged = true;
                mCurrentUser.status = userStatus.getText().toString();
            }

            // A cropped photo replaces the image with the local file path of the cropped file.
            if(mCurrentPhotoURI != null){
                hasChanged = true;
                mCurrentUser.image = mCurrentPhotoURI.getPath();
            }

            // Any non-empty stored token is copied in and also marks the user as changed, so while
            // a token is present every save sends an update, even if no field was edited.
            String token = PrefsHelper.getToken(mActivity);
            if (!token.equals("")) {
                hasChanged = true;
                mCurrentUser.token = token;
            }

            if (hasChanged) {
                // On success, the user returned by the server replaces the copy in prefs before
                // the screen switches back to the account view.
                new UpdateUserTask(mActivity, new OnTaskListener() {
                    @Override
                    public void onSuccess(AsyncTask task, Object result) {
                        PrefsHelper.putUser(mActivity, (User) result);
                        mActivity.attachViewAccountFragment();
                    }

                    @Override
                    public void onFailure(AsyncTask task, Object error) {

                    }
                }, false).execute((mCurrentUser));
            } else {
                mActivity.attachViewAccountFragment();
            }
        }
    }

    private void showPictureChooserDialog() {
        // A plain Dialog with no title bar hosts the choices from dialog_picture_source.
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_picture_source);

        dialog.findViewById(R.id.take_picture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Only the camera permission is checked, but both camera and storage are
                // requested; onRequestPermissionsResult then looks only at the first result, which
                // is the camera.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);

                } else {
                    dispatchTakePictureIntent();
                }
            }
        });

        dialog.findViewById(R.id.choose_picture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The gallery path needs storage permission; once it is granted,
                // onRequestPermissionsResult opens the picker.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_PICK_PICTURE);

                } else {
                    pickPicture();
                }
            }
        });

        View removePictureButton = dialog.findViewById(R.id.remove_picture_button);
        // Remove is offered only when there is something to remove: a pending cropped photo or a
        // non-empty stored image.
        if(mCurrentPhotoURI != null || (mCurrentUser.image != null && !mCurrentUser.image.equals(""))) {
            removePictureButton.setVisibility(View.VISIBLE);
            removePictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    mCurrentPhotoURI = null;
                    // Stores the empty string rather than null; setUpUserInfo and the check above
                    // both read it as no image. Setting hasChanged means the next save sends the
                    // update even if nothing else was edited.
                    mCurrentUser.image = "";
                    hasChanged = true;
                    setCurrentPhoto();
                }
            });

        } else{
            removePictureButton.setVisibility(View.GONE);
        }

        dialog.show();
    }

    private void pickPicture(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        // Any image MIME type is accepted here; GIFs are filtered by file name when the result
        // returns.
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_IMAGE_CHOOSE);
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Nothing happens if no app can handle the capture intent.
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(mActivity,
                        "com.belnevo.skynetx.linked.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = new File(storageDir.getPath() + File.separator +"I_" + timeStamp + "." + "jpg");
        // Callers rely on this side effect: each call points mTempPhotoURI at the new file, which
        // becomes the crop destination.
        mTempPhotoURI = Uri.fromFile(image);

        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful capture or gallery pick leads to a crop that writes into mTempPhotoURI, and
        // a successful crop result then becomes mCurrentPhotoURI.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    try {
                        // Source and destination are the same file, so the captured image is
                        // sampled and rotated in place before the crop reads it; if this throws,
                        // the crop still runs on the unprocessed file.
                        SharedMethods.handleSamplingAndRotationBitmap(mActivity, mTempPhotoURI, mTempPhotoURI);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Passing this fragment brings the crop result back to this method as
                    // Crop.REQUEST_CROP; the cropped square overwrites the same temp file.
                    Crop.of(mTempPhotoURI, mTempPhotoURI).asSquare().start(mActivity, this);

                    break;
                case REQUEST_IMAGE_CHOOSE:
                    try {
                        // check if is GIF
                        String fileName = SharedMethods.getFileName(mActivity, data.getData());

                        // The check is on the name only and ignores case, e.g. "Anim.GIF" is
                        // rejected; a null name lets the image through.
                        if ((fileName != null && fileName.toLowerCase().endsWith(".gif"))) {
                            Snackbar.make(mActivity.findViewById(R.id.coordinatorLayout),
                                    getString(R.string.invalid_file_type), Snackbar.LENGTH_LONG).show();
                            mTempPhotoURI = null;
                            return;
                        }

                        // Called for its side effect of setting mTempPhotoURI, so the crop writes
                        // into a file in the app's folder and leaves the picked source untouched.
                        createImageFile();
                        Crop.of(data.getData(), mTempPhotoURI).asSquare().start(mActivity, this);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                case Crop.REQUEST_CROP:
                    try {
                        // Only now does the pending photo change; a cancelled crop leaves any
                        // earlier mCurrentPhotoURI in place.
                        mCurrentPhotoURI = mTempPhotoURI;
                        // The cropped file is resized in place; if this fails, the unresized crop
                        // is still shown and later saved.
                        SharedMethods.resizeBitmap(mActivity, mCurrentPhotoURI, mCurrentPhotoURI);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    setCurrentPhoto();
                    break;
            }

        } else {
            switch (requestCode) {
                case Crop.REQUEST_CROP:
                    // A cancelled or failed crop drops the temp file reference; cancelled capture
                    // or gallery results change nothing.
                    mTempPhotoURI = null;
                    break;
            }

        }
    }

    /**
     * Shows mCurrentPhotoURI in both image views, or clears both when it is null, as happens after
     * the remove-picture option.
     */
    public void setCurrentPhoto() {
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>> " + mCurrentPhotoURI);

        ImageView profilePicture = mView.findViewById(R.id.profile_picture_circular);
        ImageView blurImageView = mView.findViewById(R.id.profile_picture);

        if (mCurrentPhotoURI != null) {
            SharedMethods.setImage(mActivity, mCurrentPhotoURI.getPath(), profilePicture);

            // The background gets an 18x18 load, much smaller than the 100x100 used in
            // setUpUserInfo, so it shows only a coarse version of the photo.
            RequestOptions options = new RequestOptions().
                    centerCrop().
                    override(18, 18);

            Glide.with(mActivity)
                    .load(mCurrentPhotoURI.getPath())
                    .apply(options)
                    .into(blurImageView);

        }else{
            profilePicture.setImageDrawable(null);
            blurImageView.setImageDrawable(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch(requestCode) {
            // A denial or cancellation does nothing; the user has to open the picture dialog
            // again.
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    dispatchTakePictureIntent();
                }
                break;
            case MY_PERMISSIONS_PICK_PICTURE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    pickPicture();
                }
                break;
        }
    }

    private void showEditPhoneDialog() {
        // The number cannot be typed here; confirming opens ValidationActivity with the edit flag,
        // and onResume copies the new number back from prefs on return. ReviewInfoActivity reads
        // the same extra key from its own intent.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(mActivity, ValidationActivity.class);
                        intent.putExtra("user_edit_phone_number", true);
                        startActivity(intent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getString(R.string.review_info_edit_phone))
                .setPositiveButton(getString(R.string.review_info_edit), dialogClickListener)
                .setNegativeButton(getString(R.string.settings_cancel), dialogClickListener).show();
    }

    public void colorMenuItem(MenuItem menuItem){
        Drawable drawable = menuItem.getIcon();
        if(drawable != null) {
            // mutate gives this icon its own drawable state, so the tint does not spread to other
            // uses of the same resource.
            drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
